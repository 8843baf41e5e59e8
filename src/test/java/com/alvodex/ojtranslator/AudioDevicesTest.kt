/*
 * Job 5: the input device picked in the settings dialog is shown as routed and named by the status
 * pill, is still chosen after the activity is created again, and capture is built for it. Also the
 * saved routing's round trip and fallbacks.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputMode
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.audio.AudioRoutingPreferences
import com.alvodex.ojtranslator.core.audio.InMemoryAudioRoutingStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the app with a built-in and a USB microphone. It picks each input in the settings dialog
 * and checks the status pill's name for it, then recreates the activity to see that the USB choice
 * is kept. Last it starts capture and checks the diagnosis line and the recording's preferred
 * device. A second test uses AudioRoutingPreferences directly over in-memory storage.
 */
@RunWith(RobolectricTestRunner::class)
class AudioDevicesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The dropdown entry lies in the topmost window, so node picks it rather than the choice
     * already shown in the dialog.
     */
    private fun AppDriver.pickInput(device: String) = click("Eingabegerät").click(device)

    /** Whether the input dropdown shows [device] as its choice. */
    private fun inputChoiceIs(device: String) =
        compose.onAllNodes(hasText(device) and hasAnySibling(hasText("Eingabegerät")), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    @Test
    fun thePickedUsbMicrophoneIsRoutedKeptAfterARestartAndCapturedFrom() {
        val app = AppDriver(compose).setUpHost(usbMicrophone = true).start()

        // The pill names the built-in microphone Internes Mikrofon, not the device's own name
        // Telefon-Mikrofon.
        app.click("Einstellungen öffnen").pickInput("Telefon-Mikrofon")
        assertTrue(app.isShown("Audio-Hardware Status: Internes Mikrofon"))
        app.pickInput(AppDriver.USB_MICROPHONE)
        assertTrue(app.isShown("Aktive Eingabe: USB-Mikrofon"))
        assertTrue(app.isShown("Audio-Hardware Status: USB-Mikrofon"))

        app.click("Fertig")
        // Recreating drops the old screen, so the choice seen afterwards must come from the saved
        // routing.
        app.scenario.recreate()
        app.wait(300).click("Einstellungen öffnen")
        assertTrue(inputChoiceIs(AppDriver.USB_MICROPHONE))
        assertTrue(app.isShown("Aktive Eingabe: USB-Mikrofon"))

        app.click("Fertig").click("Start").click("Menü öffnen").click("Audio-Diagnose")
        // waitUntil gives capture up to 5000 ms to start, polling the screen every 100 ms.
        assertTrue(app.waitUntil(5000) { app.isShown("Aufnahme: 48000 Hz, 2 Kanal/Kanäle – Aufnahme aktiv") })
        // 3 is the id that setUpHost gives the USB microphone, so the recording that read last was
        // built for it.
        assertEquals(3, AppDriver.Microphone.record?.preferredDevice?.id)
    }

    @Test
    fun savedRoutingRoundTripsAndFallsBackToAutomatic() {
        val storage = InMemoryAudioRoutingStorage()
        val preferences = AudioRoutingPreferences(storage)
        // Empty storage reads as automatic, with no device id or name.
        assertEquals(AudioInputSelection(AudioInputMode.AUTO, null, null), preferences.loadInputSelection())

        preferences.saveInputSelection(AudioInputSelection(AudioInputMode.SPECIFIC_DEVICE, 0, "USB-Mikrofon"))
        preferences.saveOutputSelection(AudioOutputSelection(AudioOutputMode.BLUETOOTH))
        val restored = AudioRoutingPreferences(storage)
        assertEquals(AudioInputSelection(AudioInputMode.SPECIFIC_DEVICE, 0, "USB-Mikrofon"), restored.loadInputSelection())
        // An output saved with only its mode reads back with null id and name.
        assertEquals(AudioOutputSelection(AudioOutputMode.BLUETOOTH, null, null), restored.loadOutputSelection())

        // A mode name that no longer exists reads as automatic.
        storage.putString("audio_input_mode", "STEREO_MIC")
        assertEquals(AudioInputMode.AUTO, restored.loadInputSelection().mode)
    }
}
