/*
 * Job 1: the app starts on its main screen and asks for the runtime permissions it lacks.
 */
package com.alvodex.ojtranslator

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun deniedPermissionsShowTheDialogWhoseButtonOpensTheAppSettings() {
        // With grantPermissions false the app sees the runtime permissions as missing, so it must
        // request them and show the denied dialog.
        val app = AppDriver(compose).setUpHost().start(grantPermissions = false)

        assertTrue(app.isShown("OjTranslator"))
        assertTrue(app.isShown("Zuhören"))
        assertTrue(app.isShown("Deutsch"))
        // The requested permissions are compared as a set, so the order of the request does not
        // matter, only that all three missing ones were asked for.
        assertEquals(
            setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(app.activity()).lastRequestedPermission.requestedPermissions.toSet(),
        )
        // Texts come from the string resources, so the test follows any change of wording.
        assertTrue(app.isShown(app.application.getString(R.string.permission_title)))
        assertTrue(app.isShown(app.application.getString(R.string.permission_denied_message)))

        app.click(app.application.getString(R.string.permission_button_settings))
        // The settings button's intent is the last one the app started, and it must open this
        // app's details page through a package URI built from the application id.
        val settings = app.startedIntents.last()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${BuildConfig.APPLICATION_ID}", settings.dataString)
    }

    @Test
    fun grantedPermissionsShowNoDialog() {
        val app = AppDriver(compose).setUpHost().start(grantPermissions = true)

        assertTrue(app.isShown("OjTranslator"))
        // With everything granted, the permission dialog's title never appears.
        assertFalse(app.isShown(app.application.getString(R.string.permission_title)))
    }
}
