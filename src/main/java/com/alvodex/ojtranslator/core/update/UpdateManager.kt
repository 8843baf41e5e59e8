/*
 * Runs the in-app update flow and publishes each step as one observable UI state. check asks the
 * checker for a newer release and moves from Checking to Available or back to Idle. An update the
 * user dismissed is not offered again by unforced checks for reminderAfterDays days. startDownload
 * fetches the APK into the app cache, streams progress into Downloading, and on success moves to
 * ReadyToInstall before handing the file to the installer. Checker, downloader and installer are
 * constructor parameters, so each can be replaced.
 */
package com.alvodex.ojtranslator.core.update

import android.content.Context
import android.content.SharedPreferences
import com.alvodex.ojtranslator.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UpdateManager(
    private val updateChecker: UpdateChecker = DefaultUpdateChecker(),
    private val apkDownloader: ApkDownloader = DefaultApkDownloader(),
    private val appInstaller: AppInstaller = DefaultAppInstaller(),
    private val isDebugBuild: Boolean = BuildConfig.DEBUG,
    /** Keeps the dismissed update across restarts; without it, only for this instance's life. */
    private val dismissalStore: SharedPreferences? = null
) {
    /**
     * Only this class writes the state; observers get the read-only uiState view.
     */
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    /** The version code of the update last dismissed, and when it was dismissed. */
    private var dismissedVersionCode = dismissalStore?.getInt("dismissedVersionCode", -1) ?: -1
    private var dismissedAtMs = dismissalStore?.getLong("dismissedAtMs", 0L) ?: 0L

    suspend fun check(
        endpointUrl: String = "https://updates.example/latest.json",
        currentVersionCode: Int = BuildConfig.VERSION_CODE,
        reminderAfterDays: Int = 0,
        force: Boolean = false,
        onFeedback: ((String) -> Unit)? = null
    ) {
        _uiState.value = UpdateUiState.Checking
        when (val result = updateChecker.checkForUpdate(endpointUrl, currentVersionCode, isDebugBuild)) {
            is UpdateCheckResult.UpdateAvailable -> {
                // An unforced check stays silent about the update dismissed within the last
                // reminderAfterDays days; a newer one is offered at once.
                val remindAtMs = dismissedAtMs + reminderAfterDays * 24L * 60 * 60 * 1000
                val snoozed = result.info.versionCode == dismissedVersionCode && System.currentTimeMillis() < remindAtMs
                _uiState.value = if (snoozed && !force) UpdateUiState.Idle else UpdateUiState.Available(result.info)
                // Feedback strings are sent only on forced checks, so background checks stay
                // silent.
                if (force) onFeedback?.invoke("Neue Version ${result.info.versionName} verfügbar!")
            }
            is UpdateCheckResult.NoUpdateAvailable -> {
                _uiState.value = UpdateUiState.Idle
                if (force) onFeedback?.invoke("Sie verwenden bereits die aktuelle Version.")
            }
            is UpdateCheckResult.Error -> {
                // A failed check ends in Idle rather than Error, so its message never reaches the
                // UI state.
                _uiState.value = UpdateUiState.Idle
                if (force) onFeedback?.invoke("Server nicht erreichbar oder offline.")
            }
        }
    }

    suspend fun startDownload(context: Context, info: UpdateInfo) {
        val destinationDir = File(context.cacheDir, "updates")
        val fileNamePrefix = if (isDebugBuild) "oj_translator-debug" else "oj_translator"
        // For example, a release build with versionName 1.2 and versionCode 12 gives
        // cache/updates/oj_translator-1.2-12.apk.
        val destinationFile = File(destinationDir, "${fileNamePrefix}-${info.versionName}-${info.versionCode}.apk")
        
        _uiState.value = UpdateUiState.Downloading(info, 0f)

        // Each progress callback replaces the state with a new Downloading that carries the same
        // info.
        when (val result = apkDownloader.downloadApk(info.apkUrl, info.sha256, destinationFile) { progress ->
            _uiState.value = UpdateUiState.Downloading(info, progress)
        }) {
            is DownloadResult.Success -> {
                _uiState.value = UpdateUiState.ReadyToInstall(info, result.apkFile)
                // Installation starts right away, while ReadyToInstall keeps the file so install
                // can be called again later. An installer that cannot be started is shown as an
                // error.
                install(context, result.apkFile).onFailure {
                    _uiState.value = UpdateUiState.Error("Installation konnte nicht gestartet werden: ${it.message}")
                }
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
        // Dismissing an offered update starts its reminder period.
        (_uiState.value as? UpdateUiState.Available)?.let {
            dismissedVersionCode = it.info.versionCode
            dismissedAtMs = System.currentTimeMillis()
            dismissalStore?.edit()?.putInt("dismissedVersionCode", dismissedVersionCode)?.putLong("dismissedAtMs", dismissedAtMs)?.apply()
        }
        _uiState.value = UpdateUiState.Idle
    }
}
