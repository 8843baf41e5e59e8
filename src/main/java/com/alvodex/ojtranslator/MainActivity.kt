/*
 * Builds the whole translation pipeline by hand, wiring audio, offline speech recognition, hybrid
 * translation and text-to-speech into a single-speaker orchestrator that also holds a
 * conversational orchestrator. That orchestrator is then handed to the view model and the Compose
 * UI. Two recognizers and two hybrid translation managers exist so the conversational path has one
 * of each, while both managers share the same cloud clients, network monitor and preferences.
 * Update checks run on the lifecycle scope at creation and on resume. onDestroy stops the
 * foreground service and releases the components.
 */
package com.alvodex.ojtranslator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.network.DefaultNetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.orchestrator.ConversationalPipelineOrchestrator
import com.alvodex.ojtranslator.core.orchestrator.TranslationPipelineOrchestrator
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.ojtranslator.core.stt.DualLanguageSttManager
import com.alvodex.ojtranslator.core.stt.OfflineSttEngine
import com.alvodex.ojtranslator.core.translation.ConversationalTranslationRouter
import com.alvodex.ojtranslator.core.translation.DefaultDeepLTranslationClient
import com.alvodex.ojtranslator.core.translation.DefaultGeminiTranslationClient
import com.alvodex.ojtranslator.core.translation.HybridTranslationManager
import com.alvodex.ojtranslator.core.translation.OfflineTranslationManager
import com.alvodex.ojtranslator.core.translation.TranslationEngine
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsManager
import com.alvodex.ojtranslator.core.update.UpdateManager
import com.alvodex.ojtranslator.ui.theme.OjTranslatorTheme
import com.alvodex.ojtranslator.ui.viewmodel.TranslationViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var audioHardwareManager: AudioHardwareManager
    private lateinit var sttEngine: OfflineSttEngine
    private lateinit var ttsEngine: TtsManager
    private lateinit var translationEngine: TranslationEngine
    private lateinit var orchestrator: TranslationPipelineOrchestrator
    private lateinit var networkMonitor: DefaultNetworkConnectivityMonitor
    /**
     * Public and assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: TranslationViewModel
    private lateinit var translationPreferences: TranslationPreferences
    /**
     * Public so the checkForUpdatesManually extension can reach it.
     */
    val updateManager = UpdateManager()
    /**
     * Starts at 0, so the first onResume always passes the interval gate.
     */
    private var lastUpdateCheckTimestamp = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        audioHardwareManager = AudioHardwareManager(applicationContext)
        sttEngine = OfflineSttEngine(applicationContext.assets)

        ttsEngine = TtsManager(applicationContext)
        translationPreferences = TranslationPreferences.fromContext(applicationContext)
        networkMonitor = DefaultNetworkConnectivityMonitor(applicationContext)
        // Started before any manager that reads it is built, and stopped again in onDestroy.
        networkMonitor.startMonitoring()

        val offlineManager = OfflineTranslationManager()
        // The key is passed as a lambda rather than a value, so the client can read the currently
        // stored key whenever it invokes it.
        val deepLClient = DefaultDeepLTranslationClient(
            apiKeyProvider = { translationPreferences.loadDeeplApiKey() },
        )
        // The provider yields the stored key if it is non-blank, otherwise the built-in string if
        // that is non-blank, otherwise null; a stored key of only spaces is skipped.
        val geminiClient = DefaultGeminiTranslationClient(
            apiKeyProvider = {
                // Fall back to the built-in key when the user has not set one
                translationPreferences.loadGeminiApiKey()
                    ?.takeIf { it.isNotBlank() }
                    ?: "YOUR_GEMINI_API_KEY".takeIf { it.isNotBlank() }
            },
        )
        translationEngine = HybridTranslationManager(
            offlineManager = offlineManager,
            geminiClient = geminiClient,
            deepLClient = deepLClient,
            networkMonitor = networkMonitor,
            translationPreferences = translationPreferences,
        )

        // A second recognizer so the dual-language manager has one per language; both read from
        // the same AssetManager.
        val secondSttEngine = OfflineSttEngine(applicationContext.assets)
        val dualSttMgr = DualLanguageSttManager(sttEngine, secondSttEngine)

        // Each hybrid manager gets its own offline manager, while the cloud clients are shared.
        val secondOfflineManager = OfflineTranslationManager()
        val secondTranslationEngine = HybridTranslationManager(
            offlineManager = secondOfflineManager,
            geminiClient = geminiClient,
            deepLClient = deepLClient,
            networkMonitor = networkMonitor,
            translationPreferences = translationPreferences,
        )

        // The parameter named geminiMgr receives the first hybrid manager and deepLMgr the second,
        // though both are configured identically.
        val convTranslationRouter = ConversationalTranslationRouter(
            geminiMgr = translationEngine,
            deepLMgr = secondTranslationEngine,
        )

        // Running on lifecycleScope means its coroutines are cancelled when the activity is
        // destroyed.
        val convPipelineOrchestrator = ConversationalPipelineOrchestrator(
            audioHardwareManager = audioHardwareManager,
            dualSttManager = dualSttMgr,
            conversationalRouter = convTranslationRouter,
            ttsManager = ttsEngine,
            scope = lifecycleScope,
            networkMonitor = networkMonitor,
            translationPreferences = translationPreferences,
        )

        // Only this orchestrator reaches the view model; the conversational one is reachable
        // solely through it.
        orchestrator = TranslationPipelineOrchestrator(
            audioHardwareManager = audioHardwareManager,
            sttEngine = sttEngine,
            translationEngine = translationEngine,
            ttsEngine = ttsEngine,
            scope = lifecycleScope,
            translationPreferences = translationPreferences,
            networkMonitor = networkMonitor,
            conversationalOrchestrator = convPipelineOrchestrator,
        )

        // Constructed directly rather than through a ViewModelProvider, so it is rebuilt whenever
        // the activity is recreated.
        viewModel = TranslationViewModel(orchestrator)

        lifecycleScope.launch {
            // This does not set lastUpdateCheckTimestamp, so the onResume that follows creation
            // checks again.
            updateManager.check(reminderAfterDays = 14)
        }

        setContent {
            OjTranslatorTheme {
                MainScreen(activity = this)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Prüfe auf Updates, wenn die App aus dem Hintergrund zurückkehrt
        val currentTime = System.currentTimeMillis()

        // Prüfe nur alle 5 Minuten auf Updates
        if (currentTime - lastUpdateCheckTimestamp > 300000) { // 5 Minuten in Millisekunden
            // Stamped before launching, so a quick resume cannot start a second check while this
            // one runs.
            lastUpdateCheckTimestamp = currentTime

            lifecycleScope.launch {
                updateManager.check(
                    reminderAfterDays = 14,
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stop the foreground service when the activity is being destroyed
        TranslationForegroundService.stop(applicationContext)

        // Runs after the foreground service is stopped; the second recognizer and second hybrid
        // manager are not released here.
        audioHardwareManager.teardown()
        sttEngine.release()
        translationEngine.release()
        ttsEngine.shutdown()
        networkMonitor.stopMonitoring()
    }
}
