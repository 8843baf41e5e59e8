/*
 * Routes each translation either to a local offline engine or to one of two cloud clients, and
 * falls back to the local engine whenever the cloud path cannot be used or gives no answer.
 * Language state, model downloads, translator preparation and release are all passed straight to
 * the offline engine, so cloud requests use whatever language pair the offline engine currently
 * holds. translateWithSource runs on the injected dispatcher and checks, in order: blank input,
 * offline-only mode, connectivity, API key, and then a time-limited cloud call.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

class HybridTranslationManager(
    private val offlineEngine: TranslationEngine,
    private val geminiClient: CloudTranslationClient,
    private val deeplClient: CloudTranslationClient,
    private val networkMonitor: NetworkConnectivityMonitor,
    private val preferences: TranslationPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : TranslationEngine {

    /**
     * Passes the same client for both providers, so either provider preference ends up using it.
     */
    constructor(
        offlineEngine: TranslationEngine,
        cloudClient: CloudTranslationClient,
        networkMonitor: NetworkConnectivityMonitor,
        preferences: TranslationPreferences,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) : this(offlineEngine, cloudClient, cloudClient, networkMonitor, preferences, dispatcher)

    private val tag = "HybridTranslation"

    override val currentSourceLang: StateFlow<String>
        get() = offlineEngine.currentSourceLang

    override val currentTargetLang: StateFlow<String>
        get() = offlineEngine.currentTargetLang

    override suspend fun isModelDownloaded(languageCode: String): Boolean =
        offlineEngine.isModelDownloaded(languageCode)

    override suspend fun downloadModel(languageCode: String): Result<Unit> =
        offlineEngine.downloadModel(languageCode)

    override suspend fun prepareTranslator(sourceLang: String, targetLang: String): Result<Unit> =
        offlineEngine.prepareTranslator(sourceLang, targetLang)

    override suspend fun translateText(text: String): Result<String> {
        return translateWithSource(text).map { it.text }
    }

    override suspend fun translateWithSource(text: String): Result<TranslationResult> = withContext(dispatcher) {
        // Blank input returns an empty result with source NONE and zero latency, without reading
        // preferences or the network.
        if (text.isBlank()) {
            return@withContext Result.success(TranslationResult("", TranslationSource.NONE, 0L))
        }

        val mode = preferences.loadTranslationMode()
        if (mode == TranslationMode.OFFLINE_ONLY) {
            Log.d(tag, "Translation mode is OFFLINE_ONLY. Using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        // Reads the connectivity flow's value once, so a change during the request is not seen.
        val isOnline = networkMonitor.isOnline().value
        if (!isOnline) {
            Log.d(tag, "Device is currently offline. Seamlessly using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        // Online & Cloud Mode is active. Resolve cloud client and key based on the selected provider preference.
        val selectedProvider = preferences.loadCloudProvider()
        // The when covers both providers, so the source recorded on success always matches the
        // client that was used.
        val (client, apiKey, successSource) = when (selectedProvider) {
            CloudTranslationProvider.GEMINI -> Triple(geminiClient, preferences.loadGeminiApiKey(), TranslationSource.CLOUD_GEMINI)
            CloudTranslationProvider.DEEPL -> Triple(deeplClient, preferences.loadDeeplApiKey(), TranslationSource.CLOUD_DEEPL)
        }

        // A null or blank key skips the cloud step before any request is made.
        if (apiKey.isNullOrBlank()) {
            Log.d(tag, "$selectedProvider API key not configured. Using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        // Online & Cloud Mode is active. Attempt cloud request with a timeout constraint
        val timeoutMs = preferences.loadCloudTimeoutMs(selectedProvider)
        val formality = preferences.loadFormality()
        // Holds wall-clock milliseconds. The coerceAtLeast below stops a clock moved backwards
        // from giving a negative latency, for example a start of 1000 and an end of 990 gives 0,
        // not -10.
        val startMs = System.currentTimeMillis()

        // withTimeoutOrNull yields null on timeout, and a thrown exception is also turned into
        // null here, so both cases reach the fallback. The request runs in a scope of its own and
        // only the wait for it is timed, as a blocking network call cannot be cancelled: at the
        // time limit the wait ends and the request's late answer is dropped.
        val cloudResult = try {
            withTimeoutOrNull(timeoutMs) {
                CoroutineScope(dispatcher).async {
                    client.translate(
                        sourceText = text,
                        sourceLang = currentSourceLang.value,
                        targetLang = currentTargetLang.value,
                        formality = formality
                    )
                }.await()
            }
        } catch (e: Exception) {
            Log.w(tag, "Cloud request exception: ${e.message}")
            null
        }

        // A non-null but failed Result also falls through to the local fallback.
        if (cloudResult != null && cloudResult.isSuccess) {
            val latency = (System.currentTimeMillis() - startMs).coerceAtLeast(0L)
            Log.i(tag, "$selectedProvider cloud translation succeeded in ${latency}ms")
            return@withContext Result.success(
                TranslationResult(
                    text = cloudResult.getOrThrow(),
                    source = successSource,
                    latencyMs = latency
                )
            )
        }

        // A null result gets the time-limit message. Otherwise the message comes from the failed
        // Result's exception, if there is one.
        val failureReason = if (cloudResult == null) "Cloud-Zeitlimit überschritten (${timeoutMs}ms)" else "Cloud-Fehler (${cloudResult.exceptionOrNull()?.message})"
        Log.w(tag, "$failureReason. Nahtloser Fallback auf lokales ML Kit Modell.")

        // Automatically fallback to the offline ML Kit local translation
        offlineEngine.translateWithSource(text)
    }

    /**
     * Frees only the offline engine. The cloud clients are not touched.
     */
    override fun release() = offlineEngine.release()
}
