/*
 * Stand-in server, no part of the app: one local HTTPS server answering for DeepL, Gemini and the
 * update endpoint, which cannot be reached here. Runs and tests resolve those hosts to 127.0.0.1
 * (stubs/hosts via -Djdk.net.hosts.file) and trust its self-signed certificate, read as PKCS12
 * with the password "changeit" from the file the system property "stub.keystore" names.
 * - POST /v2/translate: DeepL's JSON reply; it cannot translate, so it marks the text with
 *   target_lang, e.g. "[DeepL→EN] hallo".
 * - POST /v1beta/models/<model>:generateContent: Gemini's JSON reply, the user text marked, e.g.
 *   "[Gemini→English] hallo".
 * - GET of any other path: that file from the updates folder (latest.json, the APK it names).
 */
package com.alvodex.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private var server: HttpsServer? = null

    /**
     * Starts listening on port 443 of the address that the stood-in hosts resolve to (127.0.0.1 in
     * stubs/hosts; another hosts file lets two runs on one machine use two addresses); updatesDir
     * holds the files served for updates.
     */
    @Synchronized
    fun start(updatesDir: File?) {
        stop()
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("api-free.deepl.com"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                try {
                    handle(exchange, updatesDir)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, updatesDir: File?) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST") {
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            when {
                path == "/v2/translate" -> {
                    if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("DeepL-Auth-Key ") != true) {
                        return reply(exchange, 403, """{"message":"Forbidden"}""")
                    }
                    val target = body.getString("target_lang")
                    val texts = body.getJSONArray("text")
                    val translations = JSONArray()
                    for (i in 0 until texts.length()) {
                        translations.put(JSONObject().put("text", "[DeepL→$target] ${texts.getString(i)}"))
                    }
                    reply(exchange, 200, JSONObject().put("translations", translations).toString())
                }
                path.endsWith(":generateContent") -> {
                    if (exchange.requestURI.query?.contains("key=") != true) {
                        return reply(exchange, 400, """{"error":{"message":"API key missing"}}""")
                    }
                    val prompt = body.optJSONObject("system_instruction")?.toString().orEmpty()
                    val target = Regex(" to (\\w+) accurately").find(prompt)?.groupValues?.get(1) ?: "?"
                    val text = body.getJSONArray("contents").getJSONObject(0)
                        .getJSONArray("parts").getJSONObject(0).getString("text")
                    val part = JSONObject().put("text", "[Gemini→$target] $text")
                    val content = JSONObject().put("role", "model").put("parts", JSONArray().put(part))
                    reply(exchange, 200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content))).toString())
                }
                else -> reply(exchange, 404, "{}")
            }
        } else {
            val file = updatesDir?.let { File(it, path.removePrefix("/")) }
            if (file == null || !file.isFile) return reply(exchange, 404, "{}")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
