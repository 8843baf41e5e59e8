/*
 * Job 12: the about dialog shows the app's version, and its button runs an update check.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.stubserver.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app under Robolectric against the local stub server, which serves a temporary folder.
 * It writes a latest.json whose versionCode equals this build's own, opens the about dialog from
 * the menu and checks its version line. It then starts the update check and waits for its toasts.
 */
@RunWith(RobolectricTestRunner::class)
class AboutDialogTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    @Before fun startServer() = StubServer.start(folder.root)

    @After fun stopServer() = StubServer.stop()

    @Test
    fun showsTheVersionAndChecksForUpdates() {
        // With an equal version code the expected result is the toast saying the current version
        // is already in use.
        File(folder.root, "latest.json").writeText(JSONObject().put("versionCode", BuildConfig.VERSION_CODE).toString())
        val app = AppDriver(compose).setUpHost().start()

        app.click("Menü öffnen").click("Über OjTranslator")
        assertTrue(app.isShown("Version ${BuildConfig.VERSION_NAME}"))

        app.click("Nach Updates suchen")
        assertTrue(app.waitUntil(5000) { ShadowToast.showedToast("Sie verwenden bereits die aktuelle Version.") })
        // The progress toast is checked only after the result arrives, since both are shown by
        // then.
        assertTrue(ShadowToast.showedToast("Prüfe auf Updates..."))
    }
}
