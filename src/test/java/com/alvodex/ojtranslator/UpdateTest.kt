/*
 * Job 11: updates: the check at start offers a newer version in the update dialog; its update button
 * downloads the APK, checks its SHA-256 and starts the installer; a wrong checksum shows the error;
 * a dismissed update is not offered again by the automatic checks; the manual check from the menu
 * toasts its progress and result.
 */
package com.alvodex.ojtranslator

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.alvodex.ojtranslator.core.update.DefaultApkDownloader
import com.alvodex.ojtranslator.core.update.DefaultUpdateChecker
import com.alvodex.ojtranslator.core.update.DownloadResult
import com.alvodex.ojtranslator.core.update.UpdateCheckResult
import com.alvodex.ojtranslator.core.update.UpdateManager
import com.alvodex.ojtranslator.core.update.UpdateUiState
import com.alvodex.stubserver.StubServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * An empty compose rule launches no activity itself; AppDriver gets it to find, read and click
     * the nodes of the activity it starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A new folder for each test holds the files that serve writes (latest.json, app.apk) and the
     * files the downloader test creates.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * The bytes cycle through 0..250 (it % 251), so byte 251 is 0 again. The last test expects
     * more than two progress reports while this array downloads.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    /**
     * The temp folder becomes the server's updates directory, so GET /latest.json and GET /app.apk
     * return whatever serve wrote there. start stops any earlier server first.
     */
    @Before fun startServer() = StubServer.start(folder.root)

    /**
     * Stopping after each test frees port 443 for the next test's start.
     */
    @After fun stopServer() = StubServer.stop()

    /**
     * Lowercase hex with two digits per byte, so byte 10 becomes "0a" and the digest gives 64
     * characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The manifest the update endpoint serves, with the APK beside it. */
    private fun manifest(versionCode: Int, sha256: String = sha256(apk), apkUrl: String = "https://updates.example/app.apk") =
        JSONObject().put("versionCode", versionCode).put("version", "1.6.0").put("apkUrl", apkUrl)
            .put("sha256", sha256).put("releaseNotes", "Schnellere Übersetzung").toString()

    private fun serve(versionCode: Int, sha256: String = sha256(apk)) {
        File(folder.root, "app.apk").writeBytes(apk)
        File(folder.root, "latest.json").writeText(manifest(versionCode, sha256))
    }

    @Test
    fun theUpdateOfferedAtStartIsDownloadedCheckedAndHandedToTheInstaller() {
        // This test relies on 15 being above the installed version code. The manual-check test
        // serves BuildConfig.VERSION_CODE to get the opposite outcome.
        serve(15)
        val app = AppDriver(compose).setUpHost().start()
        assertTrue(app.waitUntil(5000) { app.isShown("Version 1.6.0 ist verfügbar.") })
        assertTrue(app.isShown("Schnellere Übersetzung"))

        app.click("Jetzt aktualisieren")
        // The wait is longer than the 5 s one above because the download and the SHA-256 check
        // finish before the installer intent starts.
        assertTrue(app.waitUntil(10_000) { app.startedIntents.any { it.action == Intent.ACTION_VIEW } })
        val install = app.startedIntents.last { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer must get a content URI from the app's file provider, not a file path.
        assertEquals("content", install.data!!.scheme)
        assertEquals("${BuildConfig.APPLICATION_ID}.fileprovider", install.data!!.authority)
        // The file name is built from the debug build type, the version name and the version code,
        // under cacheDir/updates.
        val downloaded = File(app.application.cacheDir, "updates/oj_translator-debug-1.6.0-15.apk")
        assertTrue(apk.contentEquals(downloaded.readBytes()))
        assertTrue(app.isShown("Die Installation wurde geöffnet."))
    }

    @Test
    fun aWrongChecksumShowsTheErrorAndInstallsNothing() {
        serve(15, sha256 = "0".repeat(64))
        val app = AppDriver(compose).setUpHost().start()
        assertTrue(app.waitUntil(5000) { app.isShown("Version 1.6.0 ist verfügbar.") })

        app.click("Jetzt aktualisieren")
        // Both the checksum detail and the failure heading must show, and no ACTION_VIEW intent
        // may have started.
        assertTrue(app.waitUntil(10_000) { app.isShown("Prüfsummenfehler") })
        assertTrue(app.isShown("Update fehlgeschlagen"))
        assertFalse(app.startedIntents.any { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun laterSilencesTheAutomaticChecksButNotTheManualOne() {
        serve(15)
        val app = AppDriver(compose).setUpHost().start()
        assertTrue(app.waitUntil(5000) { app.isShown("Version 1.6.0 ist verfügbar.") })
        app.click("Später")

        // Recreating the activity runs the automatic check again. Waiting 1.5 s before checking
        // that no dialog shows means the offer was held back, not just slow to appear.
        app.scenario.recreate()
        app.wait(1500)
        assertFalse(app.isShown("Update verfügbar"))

        // The menu check ignores the dismissal. It toasts "Prüfe auf Updates..." first, then the
        // version it found, and the dialog appears again.
        app.click("Menü öffnen").click("Nach Updates suchen")
        assertTrue(app.waitUntil(5000) { ShadowToast.showedToast("Neue Version 1.6.0 verfügbar!") })
        assertTrue(ShadowToast.showedToast("Prüfe auf Updates..."))
        assertTrue(app.isShown("Version 1.6.0 ist verfügbar."))
    }

    @Test
    fun theManualCheckWithNoNewerVersionSaysSo() {
        // A manifest with the installed version code itself is not newer, so the manual check
        // reports the current version.
        serve(BuildConfig.VERSION_CODE)
        val app = AppDriver(compose).setUpHost().start()

        app.click("Menü öffnen").click("Nach Updates suchen")
        assertTrue(app.waitUntil(5000) { ShadowToast.showedToast("Sie verwenden bereits die aktuelle Version.") })
        assertTrue(ShadowToast.showedToast("Prüfe auf Updates..."))
        assertFalse(app.isShown("Update verfügbar"))
    }

    @Test
    fun unsafeOrIncompleteManifestsOfferNothing() = runBlocking {
        // The checker's lambda returns the JSON directly, so no request is made. With
        // currentVersionCode 14, manifest 15 counts as newer and 14 does not.
        suspend fun check(json: String, endpoint: String = "https://updates.example/latest.json") =
            DefaultUpdateChecker { json }.checkForUpdate(endpoint, currentVersionCode = 14, isDebug = true)

        // An endpoint over plain http is an error even though the manifest itself is valid. The
        // next lines reject a plain-http APK URL, a blank checksum and a non-JSON body the same
        // way.
        assertTrue(check(manifest(15), endpoint = "http://updates.example/latest.json") is UpdateCheckResult.Error)
        assertTrue(check(manifest(15, apkUrl = "http://updates.example/app.apk")) is UpdateCheckResult.Error)
        assertTrue(check(manifest(15, sha256 = " ")) is UpdateCheckResult.Error)
        assertTrue(check(manifest(14)) is UpdateCheckResult.NoUpdateAvailable)
        assertTrue(check("<html>") is UpdateCheckResult.Error)
    }

    @Test
    fun aDismissedVersionIsSnoozedForUnforcedChecksAndANewerOneIsOfferedAtOnce() = runBlocking {
        // The same "updates" preferences back both managers, so the second one sees the first
        // one's dismissal, as it would after a restart.
        val store = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("updates", Context.MODE_PRIVATE)
        var served = manifest(15)
        // served is read again on every check, so reassigning it later changes the manifest that
        // an existing manager fetches.
        fun manager() = UpdateManager(updateChecker = DefaultUpdateChecker { served }, dismissalStore = store)

        val first = manager().apply { check(reminderAfterDays = 14) }
        assertTrue(first.uiState.value is UpdateUiState.Available)
        first.dismiss()

        // A later instance (a restart) keeps the dismissal.
        val messages = mutableListOf<String>()
        val second = manager().apply { check(reminderAfterDays = 14) }
        assertEquals(UpdateUiState.Idle, second.uiState.value)
        // force = true overrides the dismissal and reports through the callback; exactly one
        // message is expected.
        second.check(reminderAfterDays = 14, force = true) { messages += it }
        assertTrue(second.uiState.value is UpdateUiState.Available)
        assertEquals(listOf("Neue Version 1.6.0 verfügbar!"), messages)

        // Version 16 is offered by an unforced check straight away, even though 15 was dismissed
        // within reminderAfterDays.
        served = manifest(16)
        second.check(reminderAfterDays = 14)
        assertEquals(16, (second.uiState.value as UpdateUiState.Available).info.versionCode)
    }

    @Test
    fun aDownloadWithTheWrongChecksumLeavesTheOldFileAndNoPartialOne() = runBlocking {
        // The destination is pre-filled with "old" so the test can show that a failed download
        // leaves it untouched.
        val destination = folder.newFile("update.apk").apply { writeText("old") }
        // The lambda returns the APK's stream together with its length in bytes, so nothing is
        // fetched over the network.
        val downloader = DefaultApkDownloader { apk.inputStream() to apk.size.toLong() }
        val progress = mutableListOf<Float>()

        val wrong = downloader.downloadApk("https://updates.example/app.apk", "0".repeat(64), destination, null)
        assertTrue(wrong is DownloadResult.ChecksumMismatch)
        assertEquals("old", destination.readText())
        // After a mismatch, the temporary file "update.apk.tmp" next to the destination must not
        // remain.
        assertFalse(File(folder.root, "update.apk.tmp").exists())

        // The expected checksum is given in uppercase hex and still matches, so the comparison
        // ignores letter case.
        val right = downloader.downloadApk("https://updates.example/app.apk", sha256(apk).uppercase(), destination) { progress += it }
        assertEquals(DownloadResult.Success(destination), right)
        assertTrue(apk.contentEquals(destination.readBytes()))
        // Progress must be reported more than twice, starting below 1 and ending at exactly 1f.
        assertTrue(progress.size > 2 && progress.first() < 1f && progress.last() == 1f)
    }
}
