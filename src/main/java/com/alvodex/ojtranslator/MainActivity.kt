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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.network.DefaultNetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.orchestrator.ConversationalPipelineOrchestrator
import com.alvodex.ojtranslator.core.orchestrator.TranslationPipelineOrchestrator
import com.alvodex.ojtranslator.core.permission.PermissionManager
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
import com.alvodex.ojtranslator.ui.components.PermissionDialog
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
    val updateManager by lazy { UpdateManager(dismissalStore = getSharedPreferences("updates", MODE_PRIVATE)) }
    /**
     * Starts at 0, so the first onResume always passes the interval gate.
     */
    private var lastUpdateCheckTimestamp = 0L
    /**
     * The permissions still missing after the last request; the permission dialog shows while
     * this is not empty. permissionsPermanentlyDenied is true once the system no longer asks.
     */
    private var missingPermissions by mutableStateOf(emptyList<String>())
    private var permissionsPermanentlyDenied by mutableStateOf(false)
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            missingPermissions = PermissionManager.getMissingPermissions(this)
            permissionsPermanentlyDenied = missingPermissions.none { shouldShowRequestPermissionRationale(it) }
        }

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
                    ?: BuildConfig.DEFAULT_GEMINI_API_KEY.takeIf { it.isNotBlank() }
            },
        )
        translationEngine = HybridTranslationManager(
            offlineEngine = offlineManager,
            geminiClient = geminiClient,
            deeplClient = deepLClient,
            networkMonitor = networkMonitor,
            preferences = translationPreferences,
        )

        // A second recognizer so the dual-language manager has one per language; both read from
        // the same AssetManager.
        val secondSttEngine = OfflineSttEngine(applicationContext.assets)
        val dualSttMgr = DualLanguageSttManager(sttEngine, secondSttEngine)

        // Each hybrid manager gets its own offline manager, while the cloud clients are shared.
        val secondOfflineManager = OfflineTranslationManager()
        val secondTranslationEngine = HybridTranslationManager(
            offlineEngine = secondOfflineManager,
            geminiClient = geminiClient,
            deeplClient = deepLClient,
            networkMonitor = networkMonitor,
            preferences = translationPreferences,
        )

        // The forward direction (A -> B) gets the first hybrid manager and the reverse direction
        // the second; both are configured identically.
        val convTranslationRouter = ConversationalTranslationRouter(
            forwardEngine = translationEngine,
            reverseEngine = secondTranslationEngine,
        )

        // Running on lifecycleScope means its coroutines are cancelled when the activity is
        // destroyed.
        val convPipelineOrchestrator = ConversationalPipelineOrchestrator(
            audioHardwareManager = audioHardwareManager,
            dualSttManager = dualSttMgr,
            translationRouter = convTranslationRouter,
            ttsEngine = ttsEngine,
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
                MainContent(this)()
                if (missingPermissions.isNotEmpty()) {
                    PermissionDialog(
                        permanentlyDenied = permissionsPermanentlyDenied,
                        onGrant = { permissionLauncher.launch(missingPermissions.toTypedArray()) },
                        onOpenSettings = { startActivity(PermissionManager.createSettingsIntent(this)) },
                        onDismiss = { missingPermissions = emptyList() },
                    )
                }
            }
        }

        // Asks at start for every runtime permission that is still missing.
        val missing = PermissionManager.getMissingPermissions(this)
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    override fun onResume() {
        super.onResume()
        // Back from the app's settings: the dialog closes once nothing is missing any more.
        if (missingPermissions.isNotEmpty()) missingPermissions = PermissionManager.getMissingPermissions(this)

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

        // Runs after the foreground service is stopped. Releasing the orchestrator frees both
        // recognizers and both hybrid managers through the conversational path; the view model
        // that would release it on clearing is built by hand, so it is never cleared.
        audioHardwareManager.teardown()
        orchestrator.release()
        ttsEngine.shutdown()
        networkMonitor.stopMonitoring()
    }
}
