/*
 * Job 6: the signal test in the settings dialog moves the level meter with a loud input and keeps
 * it low with silence, and the diagnostics panel shows the capture's sample rate and channel count;
 * a microphone whose reads keep failing ends the capture, and the next start hears again.
 * Also how a stereo read is split into the speakers' channels and mixed down.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.ojtranslator.core.audio.AudioResampler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The level the settings dialog's meter shows, in percent. */
    private fun AppDriver.meter() =
        Regex("Sprach-Visualisierung\\. Pegel: (\\d+)%").findAll(screen()).last().groupValues[1].toInt()

    @Test
    fun theMeterFollowsALoudInputAndStaysLowInSilence() {
        val app = AppDriver(compose).setUpHost().start()
        app.click("Menü öffnen").click("Audio-Diagnose")

        app.say("").click("Einstellungen öffnen").click("Zuhören starten")
        assertTrue(app.waitUntil(5000) { app.isShown("Aufnahme: 16000 Hz, 1 Kanal/Kanäle – Aufnahme aktiv") })
        repeat(5) {
            assertTrue(app.isShown("Kein Signal"))
            assertEquals(0, app.meter())
            app.wait(200)
        }

        app.say("zzzzzzzzzzzzzzzzzzzz")
        assertTrue(app.waitUntil(5000) { app.isShown("Signal erkannt") && app.meter() > 50 })

        // A microphone plugged in meanwhile takes the signal test over, and its button still ends it.
        app.addUsbMicrophone()
        assertTrue(app.waitUntil(5000) { app.isShown("Aufnahme: 48000 Hz, 2 Kanal/Kanäle – Aufnahme aktiv") })
        app.click("Zuhören stoppen")
        assertTrue(app.isShown("Signaltest aus"))
        assertFalse(app.isShown("Aufnahme aktiv"))
    }

    @Test
    fun aMicrophoneThatKeepsFailingEndsTheCaptureAndTheNextStartHearsAgain() {
        val app = AppDriver(compose).setUpHost().start()
        app.click("Menü öffnen").click("Audio-Diagnose").click("Einstellungen öffnen").click("Zuhören starten")
        assertTrue(app.waitUntil(5000) { app.isShown("Aufnahme aktiv") })

        AppDriver.Microphone.failing = true
        assertTrue(app.waitUntil(5000) { app.isShown("Kanal/Kanäle – Inaktiv") })

        AppDriver.Microphone.failing = false
        app.click("Zuhören stoppen").click("Zuhören starten").say("zzzzzzzzzzzzzzzzzzzz")
        assertTrue(app.waitUntil(5000) { app.isShown("Aufnahme aktiv") && app.isShown("Signal erkannt") })
    }

    @Test
    fun eachSpeakersChannelIsKeptApartAndTheMonoMixKeepsTheActiveOne() {
        // 100 ms of 48 kHz stereo: speaker A (left) speaks at half scale, speaker B is silent.
        val read = ShortArray(9600) { if (it % 2 == 0) 16384 else 0 }
        val left = FloatArray(1600)
        val right = FloatArray(1600)
        val mono = FloatArray(1600)

        val (leftCount, leftDbfs) = AudioResampler.extractAndDownsampleChannel(read, read.size, 0, left)
        val (_, rightDbfs) = AudioResampler.extractAndDownsampleChannel(read, read.size, 1, right)
        val (monoCount, monoDbfs) = AudioResampler.processStereo48kToMono16k(read, read.size, mono)

        assertEquals(1600, leftCount)
        assertArrayEquals(FloatArray(1600) { 0.5f }, left, 1e-6f)
        assertEquals(-6.02f, leftDbfs, 0.01f)
        assertEquals(-100f, rightDbfs)
        // The silent channel is left out of the mix rather than halving the speaker's level.
        assertEquals(1600, monoCount)
        assertEquals(leftDbfs, monoDbfs, 0.01f)
    }
}
