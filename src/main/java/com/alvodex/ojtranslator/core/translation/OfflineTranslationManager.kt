/*
 * Wraps ML Kit on-device translation behind TranslationEngine. It checks for and downloads
 * language models, keeps one active Translator for a source/target pair, and translates text
 * through it. The pair is exposed as StateFlows that start at en to de and change only after a
 * translator is prepared successfully. Callers must call prepareTranslator before translateText,
 * and release closes the client. All suspend work runs on the injected dispatcher, and the
 * optional providers replace the ML Kit model manager and client factory.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class OfflineTranslationManager(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val modelManagerProvider: (() -> RemoteModelManager)? = null,
    private val translatorProvider: ((TranslatorOptions) -> Translator)? = null
) : TranslationEngine {

    /**
     * Set only by a successful prepareTranslator and cleared by release or by the next
     * preparation. While it is null, translateText returns a failure.
     */
    private var currentTranslator: Translator? = null
    private val tag = "OfflineTranslationManager"
    
    // Falls back to the shared ML Kit model manager when no provider is given
    private fun getModelManager(): RemoteModelManager {
        return modelManagerProvider?.invoke() ?: RemoteModelManager.getInstance()
    }

    /**
     * These report en to de even before any translator exists. That is why the skip check in
     * prepareTranslator also requires currentTranslator to be non-null.
     */
    private val _currentSourceLang = MutableStateFlow("en")
    override val currentSourceLang: StateFlow<String> = _currentSourceLang.asStateFlow()

    private val _currentTargetLang = MutableStateFlow("de")
    override val currentTargetLang: StateFlow<String> = _currentTargetLang.asStateFlow()

    override suspend fun isModelDownloaded(languageCode: String): Boolean = withContext(dispatcher) {
        try {
            val model = TranslateRemoteModel.Builder(languageCode).build()
            val modelManager = getModelManager()
            // await suspends until the ML Kit Task completes. Any exception, such as one from a
            // language code ML Kit rejects, is logged and reported as false instead of being
            // thrown.
            modelManager.isModelDownloaded(model).await()
        } catch (e: Exception) {
            Log.e(tag, "Model availability check failed for '$languageCode'", e)
            false
        }
    }

    override suspend fun downloadModel(languageCode: String): Result<Unit> = withContext(dispatcher) {
        try {
            val model = TranslateRemoteModel.Builder(languageCode).build()
            // The default DownloadConditions set neither a Wi-Fi nor a charging requirement.
            val conditions = DownloadConditions.Builder().build()
            val modelManager = getModelManager()
            modelManager.download(model, conditions).await()
            Log.i(tag, "Language model package '$languageCode' downloaded successfully.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(tag, "Failed to download language model '$languageCode'", e)
            Result.failure(e)
        }
    }

    override suspend fun prepareTranslator(sourceLang: String, targetLang: String): Result<Unit> = withContext(dispatcher) {
        try {
            // If configuration remains unchanged, skip redundant preparation
            if (currentTranslator != null &&
                _currentSourceLang.value == sourceLang &&
                _currentTargetLang.value == targetLang
            ) {
                return@withContext Result.success(Unit)
            }

            // Close existing client before configuring a new one; the field lets go of it, so a
            // failed preparation below leaves no closed client to be skipped to or used.
            currentTranslator?.close()
            currentTranslator = null

            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceLang)
                .setTargetLanguage(targetLang)
                .build()

            // A supplied provider takes precedence over the ML Kit client factory.
            val translator = translatorProvider?.invoke(options) ?: Translation.getClient(options)
            
            // Ensure language packages are present locally
            val conditions = DownloadConditions.Builder().build()
            // If this download throws, the new client is closed and the catch returns a failure
            // before the fields below are assigned, so the exposed language pair keeps its
            // previous values.
            try {
                translator.downloadModelIfNeeded(conditions).await()
            } catch (e: Exception) {
                translator.close()
                throw e
            }

            currentTranslator = translator
            _currentSourceLang.value = sourceLang
            _currentTargetLang.value = targetLang

            Log.i(tag, "Translator ready ($sourceLang -> $targetLang).")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(tag, "Failed to prepare translator ($sourceLang -> $targetLang)", e)
            Result.failure(e)
        }
    }

    override suspend fun translateText(text: String): Result<String> = withContext(dispatcher) {
        // The null check comes before the blank check, so blank text still fails when no
        // translator is prepared. With a translator prepared, "  " returns "" without calling ML
        // Kit.
        val translator = currentTranslator ?: return@withContext Result.failure(IllegalStateException("Translator not initialized"))
        if (text.isBlank()) return@withContext Result.success("")

        try {
            val result = translator.translate(text).await()
            Result.success(result)
        } catch (e: Exception) {
            Log.e(tag, "Translation failed for text: '$text'", e)
            Result.failure(e)
        }
    }

    /**
     * Once this runs, the next prepareTranslator call builds a new client even for the same pair,
     * because currentTranslator is null.
     */
    override fun release() {
        currentTranslator?.close()
        currentTranslator = null
    }
}
