/*
 * Reads and writes translation settings through a TranslationStorage, storing enum choices by name
 * and timeouts as longs. Each enum load falls back to a fixed default when the stored name is
 * missing or no longer matches any constant. The Gemini key comes from the user's saved key first,
 * then from the injected default provider. Timeouts are kept per cloud provider, and the DeepL
 * value is also mirrored into an older shared key that reads still consult. fromContext connects
 * the class to a private SharedPreferences file.
 */
package com.alvodex.ojtranslator.core.translation

import android.content.Context
import android.content.SharedPreferences
import com.alvodex.ojtranslator.BuildConfig
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference

/**
 * Persists user-chosen translation mode, cloud provider settings, API keys and TTS voice preference.
 */
class TranslationPreferences(
    private val storage: TranslationStorage,
    private val defaultGeminiApiKeyProvider: () -> String? = {
        runCatching { BuildConfig.DEFAULT_GEMINI_API_KEY.trim().ifBlank { null } }.getOrNull()
    },
) {

    fun loadTranslationMode(): TranslationMode {
        // The second fallback covers a storage that returns null even when given a non-null
        // default.
        val raw = storage.getString(KEY_MODE, TranslationMode.HYBRID.name) ?: TranslationMode.HYBRID.name
        // valueOf throws on an unknown name, such as a renamed constant, and runCatching turns
        // that into HYBRID.
        return runCatching { TranslationMode.valueOf(raw) }.getOrDefault(TranslationMode.HYBRID)
    }

    fun saveTranslationMode(mode: TranslationMode) {
        storage.putString(KEY_MODE, mode.name)
    }

    fun loadCloudProvider(): CloudTranslationProvider {
        val raw = storage.getString(KEY_CLOUD_PROVIDER, CloudTranslationProvider.GEMINI.name)
            ?: CloudTranslationProvider.GEMINI.name
        return runCatching { CloudTranslationProvider.valueOf(raw) }.getOrDefault(CloudTranslationProvider.GEMINI)
    }

    fun saveCloudProvider(provider: CloudTranslationProvider) {
        storage.putString(KEY_CLOUD_PROVIDER, provider.name)
    }

    // A saved key made only of whitespace counts as absent, so a stored "   " gives null.
    fun loadCustomGeminiApiKey(): String? = storage.getString(KEY_GEMINI_KEY, null)?.trim()?.takeIf { it.isNotBlank() }

    // This equals loadCustomGeminiApiKey() != null, since that load already drops blank keys.
    fun hasCustomGeminiApiKey(): Boolean = !loadCustomGeminiApiKey().isNullOrBlank()

    // A saved key wins, and the provider is called only when none is saved. A blank result from
    // the provider also becomes null.
    fun loadGeminiApiKey(): String? = loadCustomGeminiApiKey() ?: defaultGeminiApiKeyProvider()?.trim()?.ifBlank { null }

    fun saveGeminiApiKey(key: String?) {
        // Blank input is stored as null, which clears the custom key so loads fall back to the
        // provider.
        val normalized = key?.trim()?.ifBlank { null }
        storage.putString(KEY_GEMINI_KEY, normalized)
    }

    fun clearCustomGeminiApiKey() {
        saveGeminiApiKey(null)
    }

    fun loadDeeplApiKey(): String? = storage.getString(KEY_DEEPL_KEY, null)?.trim()?.takeIf { it.isNotBlank() }

    fun saveDeeplApiKey(key: String?) {
        // Unlike the Gemini key, blank input is stored as an empty string, and loadDeeplApiKey
        // turns it into null on read.
        storage.putString(KEY_DEEPL_KEY, key?.trim())
    }

    fun loadFormality(): DeeplFormality {
        val raw = storage.getString(KEY_FORMALITY, DeeplFormality.PREFER_LESS.name) ?: DeeplFormality.PREFER_LESS.name
        return runCatching { DeeplFormality.valueOf(raw) }.getOrDefault(DeeplFormality.PREFER_LESS)
    }

    fun saveFormality(formality: DeeplFormality) {
        storage.putString(KEY_FORMALITY, formality.name)
    }

    // The default argument is evaluated on each call, so leaving out provider uses the provider
    // currently saved.
    fun loadCloudTimeoutMs(provider: CloudTranslationProvider = loadCloudProvider()): Long {
        return when (provider) {
            CloudTranslationProvider.GEMINI -> {
                val stored = storage.getLong(KEY_GEMINI_TIMEOUT_MS, DEFAULT_GEMINI_TIMEOUT_MS)
                // A stored value of zero or below falls back to 4000 ms.
                if (stored > 0L) stored else DEFAULT_GEMINI_TIMEOUT_MS
            }

            CloudTranslationProvider.DEEPL -> {
                // With no DeepL-specific value, the older shared key is the default, and 800 ms
                // applies only when both are absent. For example, if only cloud_timeout_ms=1200 is
                // stored, the result is 1200.
                val legacyDefault = storage.getLong(KEY_TIMEOUT_MS, DEFAULT_DEEPL_TIMEOUT_MS)
                val stored = storage.getLong(KEY_DEEPL_TIMEOUT_MS, legacyDefault)
                if (stored > 0L) stored else DEFAULT_DEEPL_TIMEOUT_MS
            }
        }
    }

    fun saveCloudTimeoutMs(
        timeoutMs: Long,
        provider: CloudTranslationProvider = loadCloudProvider(),
    ) {
        when (provider) {
            CloudTranslationProvider.GEMINI -> {
                // The value is clamped to at least 500 ms, so saving 200 stores 500.
                storage.putLong(KEY_GEMINI_TIMEOUT_MS, timeoutMs.coerceAtLeast(500L))
            }

            CloudTranslationProvider.DEEPL -> {
                // DeepL's floor is 100 ms, so saving 50 stores 100 under both keys.
                storage.putLong(KEY_DEEPL_TIMEOUT_MS, timeoutMs.coerceAtLeast(100L))
                // Keep legacy key in sync.
                storage.putLong(KEY_TIMEOUT_MS, timeoutMs.coerceAtLeast(100L))
            }
        }
    }

    fun loadTtsVoicePreference(): TtsVoicePreference {
        val raw = storage.getString(KEY_TTS_VOICE, TtsVoicePreference.SYSTEM_DEFAULT.name) 
            ?: TtsVoicePreference.SYSTEM_DEFAULT.name
        // An unknown or missing voice name resolves to SYSTEM_DEFAULT, using the same pattern as
        // the other enum loads.
        return runCatching { TtsVoicePreference.valueOf(raw) }
            .getOrDefault(TtsVoicePreference.SYSTEM_DEFAULT)
    }

    fun saveTtsVoicePreference(preference: TtsVoicePreference) {
        storage.putString(KEY_TTS_VOICE, preference.name)
    }

    // These key strings are what is persisted, so renaming one hides values saved under the old
    // name.
    companion object {
        private const val PREFS_NAME = "ojt_translation_prefs"
        private const val KEY_MODE = "translation_mode"
        private const val KEY_CLOUD_PROVIDER = "cloud_translation_provider"
        private const val KEY_GEMINI_KEY = "gemini_api_key"
        private const val KEY_DEEPL_KEY = "deepl_api_key"
        private const val KEY_FORMALITY = "deepl_formality"
        private const val KEY_TIMEOUT_MS = "cloud_timeout_ms"
        private const val KEY_GEMINI_TIMEOUT_MS = "gemini_timeout_ms"
        private const val KEY_DEEPL_TIMEOUT_MS = "deepl_timeout_ms"
        private const val KEY_TTS_VOICE = "tts_voice_preference"

        const val DEFAULT_TIMEOUT_MS: Long = 4000L
        const val DEFAULT_GEMINI_TIMEOUT_MS: Long = 4000L
        const val DEFAULT_DEEPL_TIMEOUT_MS: Long = 800L

        /**
         * Keeps the default Gemini key provider and supplies only storage over the app-private
         * file named by PREFS_NAME.
         */
        fun fromContext(context: Context): TranslationPreferences {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return TranslationPreferences(
                storage = SharedPreferencesTranslationStorage(prefs),
            )
        }
    }
}
