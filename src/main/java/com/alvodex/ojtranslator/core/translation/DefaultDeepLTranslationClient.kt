/*
 * Sends one text to the DeepL translate API and returns the translation as a Result. translate
 * reads the key, picks the endpoint from the key's suffix, normalizes the language codes and
 * builds a JSON body. It then posts through the injected httpPoster or the built-in executePost,
 * and reads the first translation from the reply. Every failure, including network and JSON
 * errors, comes back as Result.failure rather than being thrown.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * apiKeyProvider is called anew on each translate call, so a changed key takes effect without
 * rebuilding the client.
 */
class DefaultDeepLTranslationClient(
    private val apiKeyProvider: () -> String?,
    private val httpPoster: (suspend (String, Map<String, String>, String) -> String?)? = null,
) : CloudTranslationClient {

    override suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality
    ): Result<String> = withContext(Dispatchers.IO) {
        // Trimming makes a whitespace-only key count as missing.
        val apiKey = apiKeyProvider()?.trim()
        if (apiKey.isNullOrBlank()) {
            Result.failure(IllegalStateException("DeepL API-Schlüssel ist nicht konfiguriert."))
        } else if (text.isBlank()) {
            // Blank input returns an empty string without any network call.
            Result.success("")
        } else {
            // Keys ending in ":fx", in either case, go to FREE_ENDPOINT and all others to
            // PRO_ENDPOINT.
            val endpoint = if (apiKey.endsWith(":fx", ignoreCase = true)) {
                FREE_ENDPOINT
            } else {
                PRO_ENDPOINT
            }
            // A blank sourceLang stays blank, and the check below then leaves source_lang out of
            // the body.
            val normalizedSource = normalizeLanguageCode(sourceLang)
            val normalizedTarget = normalizeLanguageCode(targetLang)

            try {
                val jsonPayload = JSONObject()
                jsonPayload.put("text", JSONArray().put(text))
                jsonPayload.put("target_lang", normalizedTarget)
                if (normalizedSource.isNotBlank()) {
                    jsonPayload.put("source_lang", normalizedSource)
                }
                // Formality is sent only for a German target. PREFER_LESS maps to "prefer_less"
                // and every other non-DEFAULT value maps to "prefer_more".
                if (normalizedTarget.startsWith("DE", ignoreCase = false) && formality != DeeplFormality.DEFAULT) {
                    jsonPayload.put("formality", if (formality == DeeplFormality.PREFER_LESS) "prefer_less" else "prefer_more")
                }
                val body = jsonPayload.toString()

                val headers = mapOf(
                    "Authorization" to "DeepL-Auth-Key $apiKey",
                    "Content-Type" to "application/json",
                    "User-Agent" to "OJ_Translator/Android"
                )

                // Falls back to the built-in POST when no poster is set or it yields null
                val responseString = httpPoster?.invoke(endpoint, headers, body) ?: executePost(endpoint, headers, body)
                
                // A reply that is not JSON, or a text field that is missing, throws here and ends
                // up in the catch below.
                val jsonResponse = JSONObject(responseString)
                val translations = jsonResponse.optJSONArray("translations")
                if (translations != null && translations.length() > 0) {
                    // Only one text is sent, so only the first entry is read.
                    val rawText = translations.getJSONObject(0).getString("text")
                    // Normalize "ß" to "ss"
                    Result.success(rawText.replace("ß", "ss"))
                } else {
                    Result.failure(IllegalStateException("Unerwartete DeepL-Antwort: Keine Übersetzungen gefunden."))
                }
            } catch (e: Exception) {
                Log.w(TAG, "DeepL translation request failed: ${e.message}")
                Result.failure(e)
            }
        }
    }

    /**
     * Region variants collapse for five languages, for example "en-gb" becomes "EN-GB" and then
     * "EN". Other codes are only trimmed and uppercased, so "pt-br" becomes "PT-BR".
     */
    private fun normalizeLanguageCode(code: String): String {
        val clean = code.trim().uppercase()
        return when {
            clean.startsWith("EN") -> "EN"
            clean.startsWith("DE") -> "DE"
            clean.startsWith("FR") -> "FR"
            clean.startsWith("ES") -> "ES"
            clean.startsWith("IT") -> "IT"
            else -> clean
        }
    }

    /**
     * This is a blocking call that relies on translate's Dispatchers.IO context. It returns the
     * body for 2xx replies and throws otherwise.
     */
    private fun executePost(urlString: String, headers: Map<String, String>, body: String): String {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.doOutput = true
        conn.doInput = true
        
        headers.forEach { (key, value) ->
            conn.setRequestProperty(key, value)
        }

        try {
            conn.outputStream.use { os ->
                OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            val code = conn.responseCode
            val stream = if (code in 200..299) {
                conn.inputStream
            } else {
                // Non-2xx replies are read from errorStream so their body can go into the
                // exception. A missing error stream throws at once.
                conn.errorStream ?: throw IllegalStateException("HTTP Fehler $code von $urlString")
            }

            val responseText = stream.use { s ->
                InputStreamReader(s, Charsets.UTF_8).buffered().use { it.readText() }
            }

            // The throw comes after the body is read, so the message carries the server's error
            // text.
            if (code !in 200..299) {
                throw IllegalStateException("DeepL HTTP Fehler $code: $responseText")
            }

            return responseText
        } finally {
            // Disconnect runs in finally, so the connection is released on both success and
            // exceptions.
            conn.disconnect()
        }
    }

    companion object {
        const val FREE_ENDPOINT = "https://api-free.deepl.com/v2/translate"
        const val PRO_ENDPOINT = "https://api.deepl.com/v2/translate"
        /**
         * Both values are in milliseconds. A slow server fails within about four seconds to
         * connect and five seconds per read.
         */
        private const val CONNECT_TIMEOUT_MS = 4_000
        private const val READ_TIMEOUT_MS = 5_000
        private const val TAG = "DeepLClient"
    }
}
