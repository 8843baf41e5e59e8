/*
 * Translates one transcript through the Gemini generateContent endpoint and returns the outcome as
 * a Result. translate checks the key and the text, builds a system prompt from the language names
 * and the formality, serialises a JSON payload, and sends it through the injected httpPoster or
 * through executePost. The reply is parsed for the first candidate's first text part, which is
 * then trimmed, unquoted and has ß replaced. Any exception along the way is logged and returned as
 * a failure rather than rethrown.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Translation client for the Google Gemini Developer API.
 */
class DefaultGeminiTranslationClient(
    private val apiKeyProvider: () -> String?,
    private val model: String = DEFAULT_MODEL,
    private val httpPoster: (suspend (url: String, headers: Map<String, String>, body: String) -> String?)? = null
) : CloudTranslationClient {

    companion object {
        private const val TAG = "GeminiClient"
        private const val BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models"
        /**
         * The connect attempt fails after 4000 ms, and each read fails after 5000 ms without data,
         * which bounds how long one request can block an IO thread.
         */
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val READ_TIMEOUT_MS = 5000

        /**
         * The model string is placed unencoded in the URL path, directly before
         * ":generateContent".
         */
        const val DEFAULT_MODEL = "gemini-flash-latest"
    }

    override suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality
    ): Result<String> = withContext(Dispatchers.IO) {
        // The key is trimmed before both the check and the URL encoding. A missing key therefore
        // fails even when the text is blank.
        val apiKey = apiKeyProvider()?.trim()
        if (apiKey.isNullOrBlank()) {
            return@withContext Result.failure(IllegalStateException("Google Gemini API-Schlüssel ist nicht konfiguriert."))
        }
        // Blank input returns an empty success without any network call.
        if (text.isBlank()) {
            return@withContext Result.success("")
        }

        try {
            val urlStr = "$BASE_URL/$model:generateContent?key=${URLEncoder.encode(apiKey, "UTF-8")}"

            // Format language names
            val sourceName = resolveLanguageName(sourceLang)
            val targetName = resolveLanguageName(targetLang)

            // Formality directive for German forms of address
            val formalityPrompt = when (formality) {
                DeeplFormality.PREFER_LESS -> "When translating to German, use informal address ('du', 'ihr', 'dein')."
                DeeplFormality.PREFER_MORE -> "When translating to German, use formal address ('Sie', 'Ihnen', 'Ihr')."
                DeeplFormality.DEFAULT -> ""
            }

            // The formality sentence is appended with a trailing space only when it is non-blank,
            // so DEFAULT adds nothing to the prompt.
            val systemPrompt = "You are a professional real-time spoken language translator for OJ Translator. " +
                "Translate the input transcript from $sourceName to $targetName accurately and naturally. " +
                "CRITICAL ORTHOGRAPHY RULE: Adhere strictly to Swiss German spelling rules. Always use 'ss' and NEVER use the 'ß' character (e.g. use 'Strasse', 'gross', 'schliessen', 'heiss'). " +
                (if (formalityPrompt.isNotBlank()) "$formalityPrompt " else "") +
                "Output ONLY the plain translated text. Do not output quotation marks, explanations, notes, or markdown formatting."

            val payload = JSONObject().apply {
                put("system_instruction", JSONObject().put("parts", JSONArray().put(
                    JSONObject().put("text", systemPrompt)
                )))
                put("contents", JSONArray().put(
                    JSONObject().put("parts", JSONArray().put(
                        JSONObject().put("text", text)
                    ))
                ))
                // The low temperature and the 256-token cap keep replies short and close to
                // literal.
                put("generationConfig", JSONObject()
                    .put("temperature", 0.1)
                    .put("maxOutputTokens", 256)
                )
            }.toString()

            val headers = mapOf(
                "Content-Type" to "application/json",
                "User-Agent" to "OJ_Translator/Android"
            )

            // The injected poster takes precedence. If it returns null, the request still goes out
            // through executePost.
            val responseString = httpPoster?.invoke(urlStr, headers, payload) ?: executePost(urlStr, headers, payload)
            val jsonResponse = JSONObject(responseString)

            val candidates = jsonResponse.optJSONArray("candidates")
            if (candidates == null || candidates.length() == 0) {
                val errorObj = jsonResponse.optJSONObject("error")
                // optString yields an empty string when "message" is absent, so the fallback text
                // is used only when there is no error object at all.
                val errorMsg = errorObj?.optString("message") ?: "Keine Übersetzungskandidaten zurückgegeben."
                return@withContext Result.failure(IllegalStateException("Gemini API Fehler: $errorMsg"))
            }

            // Only the first candidate and its first part are read. A part without "text" gives an
            // empty success, while missing content, missing parts or empty parts give null.
            val contentText = candidates.getJSONObject(0)
                .optJSONObject("content")
                ?.optJSONArray("parts")
                ?.let { parts ->
                    if (parts.length() > 0) {
                        parts.getJSONObject(0).optString("text", "")
                    } else null
                }

            if (contentText == null) {
                return@withContext Result.failure(IllegalStateException("Gemini-Antwort enthielt keine Text-Parts."))
            }

            // Sanitize trailing line breaks / stray quotes
            val sanitized = contentText.trim()
                .removeSurrounding("\"")
                .removeSurrounding("'")
                // Sanitize German orthography safety net: replace ß with ss
                .replace("ß", "ss")

            // For example, the reply "Die Straße" with its surrounding double quotes and a
            // trailing newline is trimmed, loses the quotes and becomes Die Strasse. Quotes are
            // removed only when the same mark sits at both ends, and double quotes are checked
            // first.
            Result.success(sanitized)

        } catch (e: Exception) {
            // Network, HTTP and JSON errors all land here, and only the message is logged.
            Log.w(TAG, "Gemini translation request failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Matching is done by prefix, so "de-CH" maps to German. An unknown code such as "pt-BR" is
     * returned exactly as passed, untrimmed.
     */
    private fun resolveLanguageName(code: String): String {
        val clean = code.trim().uppercase()
        return when {
            clean.startsWith("EN") -> "English"
            clean.startsWith("DE") -> "German"
            clean.startsWith("FR") -> "French"
            clean.startsWith("ES") -> "Spanish"
            clean.startsWith("IT") -> "Italian"
            else -> code
        }
    }

    /**
     * This call blocks, and translate runs it on Dispatchers.IO.
     */
    private fun executePost(urlString: String, headers: Map<String, String>, body: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.doInput = true

            for ((key, value) in headers) {
                connection.setRequestProperty(key, value)
            }

            connection.outputStream.use { os ->
                OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            // Reading responseCode happens after the body is fully written and flushed.
            val code = connection.responseCode
            val inputStream = if (code in 200..299) {
                connection.inputStream
            } else {
                // A non-2xx response with no error stream fails with only the status code.
                connection.errorStream ?: throw IllegalStateException("HTTP Fehler $code von Gemini")
            }

            val responseText = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
            // The exception is thrown after reading, so its message carries the server's error
            // body.
            if (code !in 200..299) {
                throw IllegalStateException("Gemini HTTP Fehler $code: $responseText")
            }
            return responseText
        } finally {
            // disconnect runs on every path, including the exceptions thrown above.
            connection.disconnect()
        }
    }
}
