/*
 * Runs the in-app update flow and publishes each step as one observable UI state. check asks the
 * checker for a newer release and moves from Checking to Available or back to Idle. startDownload
 * fetches the APK into the app cache, streams progress into Downloading, and on success moves to
 * ReadyToInstall before handing the file to the installer. Checker, downloader and installer are
 * constructor parameters, so each can be replaced.
 */
package com.alvodex.ojtranslator.core.update

import android.content.Context
import com.alvodex.ojtranslator.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UpdateManager(
    private val updateChecker: UpdateChecker = DefaultUpdateChecker(),
    private val apkDownloader: ApkDownloader = DefaultApkDownloader(),
    private val appInstaller: AppInstaller = DefaultAppInstaller(),
    private val isDebugBuild: Boolean = BuildConfig.DEBUG
) {
    /**
     * Only this class writes the state; observers get the read-only uiState view.
     */
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    suspend fun check(
        endpointUrl: String = "https://updates.example/latest.json",
        currentVersionCode: Int,
        isManualCheck: Boolean = false,
        onFeedback: ((String) -> Unit)? = null
    ) {
        _uiState.value = UpdateUiState.Checking
        when (val result = updateChecker.checkForUpdate(endpointUrl, currentVersionCode, isDebugBuild)) {
            is UpdateCheckResult.UpdateAvailable -> {
                _uiState.value = UpdateUiState.Available(result.info)
                // Feedback strings are sent only on manual checks, so background checks stay
                // silent.
                if (isManualCheck) onFeedback?.invoke("Neue Version ${result.info.versionName} verfügbar!")
            }
            is UpdateCheckResult.NoUpdateAvailable -> {
                _uiState.value = UpdateUiState.Idle
                if (isManualCheck) onFeedback?.invoke("Sie verwenden bereits die aktuelle Version.")
            }
            is UpdateCheckResult.Error -> {
                // A failed check ends in Idle rather than Error, so its message never reaches the
                // UI state.
                _uiState.value = UpdateUiState.Idle
                if (isManualCheck) onFeedback?.invoke("Server nicht erreichbar oder offline.")
            }
        }
    }

    suspend fun startDownload(context: Context, info: UpdateInfo) {
        val destinationDir = File(context.cacheDir, "updates")
        val flavorSuffix = if (isDebugBuild) "oj_translator-debug" else "oj_translator"
        // For example, a release build with versionName 1.2 and versionCode 12 gives
        // cache/updates/oj_translator-1.2-12.apk.
        val destinationFile = File(destinationDir, "${flavorSuffix}-${info.versionName}-${info.versionCode}.apk")
        
        _uiState.value = UpdateUiState.Downloading(info, 0f)

        // Each progress callback replaces the state with a new Downloading that carries the same
        // info.
        when (val result = apkDownloader.downloadApk(info.apkUrl, info.sha256, destinationFile) { progress ->
            _uiState.value = UpdateUiState.Downloading(info, progress)
        }) {
            is DownloadResult.Success -> {
                _uiState.value = UpdateUiState.ReadyToInstall(info, result.apkFile)
                // Installation starts right away, while ReadyToInstall keeps the file so install
                // can be called again later.
                install(context, result.apkFile)
            }
            is DownloadResult.ChecksumMismatch -> {
                _uiState.value = UpdateUiState.Error("Prüfsummenfehler: Die heruntergeladene Datei ist möglicherweise beschädigt.")
            }
            is DownloadResult.Error -> {
                _uiState.value = UpdateUiState.Error(result.message)
            }
        }
    }

    fun install(context: Context, apkFile: File): Result<Unit> {
        return appInstaller.triggerInstall(context, apkFile)
    }

    fun dismiss() {
        _uiState.value = UpdateUiState.Idle
    }
}
