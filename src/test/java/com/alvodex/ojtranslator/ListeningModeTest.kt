/*
 * Job 2: in the listening mode, speech is recognised, translated, shown in the feed and spoken
 * (the diagnostics show the latencies);
 * Pause stops recognition until Fortsetzen, a session stopped and started at once runs, and the
 * foreground service runs while a session runs.
 */
package com.alvodex.ojtranslator

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListeningModeTest {
    /**
     * Each test builds its own driver and host against a stub server that is started before it and
     * stopped after it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun startServer() = StubServer.start(null)

    @After fun stopServer() = StubServer.stop()

    @Test
    fun twoSentencesAreShownTranslatedAndSpoken() {
        val app = AppDriver(compose).setUpHost().start()

        app.click("Start").say("guten morgen", "wie geht es")

        // Recognition, translation and speech run asynchronously, so the feed is checked only
        // after both utterances have been spoken.
        assertTrue(app.waitUntil { app.spoken().size == 2 })
        assertTrue(app.isShown("guten morgen"))
        assertTrue(app.isShown("wie geht es"))
        // Comparing whole lists also checks that the sentences were spoken in the order they were
        // said, each exactly once.
        assertEquals(listOf("[Gemini→English] guten morgen", "[Gemini→English] wie geht es"), app.spoken())
        assertTrue(app.isShown("[Gemini→English] wie geht es"))

        app.click("Menü öffnen").click("Audio-Diagnose")
        // Opening the diagnostics panel shows the latency line, and the absence of "gesamt 0 ms"
        // means a nonzero total latency was measured for the sentences.
        assertTrue(app.isShown("Latenz: STT"))
        assertFalse(app.isShown("gesamt 0 ms"))
    }

    @Test
    fun pauseStopsRecognitionUntilResumed() {
        val app = AppDriver(compose).setUpHost().start()

        // The five-second wait gives recognition time to act on the sentence said while paused,
        // which must never reach the feed.
        app.click("Start").click("Pausieren").say("gute nacht").wait(5000)
        assertFalse(app.isShown("gute nacht"))

        app.click("Fortsetzen").say("bis bald")
        assertTrue(app.waitUntil { app.isShown("bis bald") })
        // After resuming, the sentence from the pause is still absent, so audio heard while paused
        // was not buffered and replayed.
        assertFalse(app.isShown("gute nacht"))
    }

    @Test
    fun aSessionStoppedAndStartedAtOnceRunsAndHearsSpeech() {
        val app = AppDriver(compose).setUpHost().start()

        // The half-second wait lets the first session get going before the immediate restart, and
        // the later translation and the "Pausieren" button show that a session is running again.
        app.click("Start").wait(500).restartAtOnce().say("bis bald")
        assertTrue(app.waitUntil { app.isShown("[Gemini→English] bis bald") })
        assertTrue(app.isShown("Pausieren"))
    }

    @Test
    fun theForegroundServiceRunsFromStartToStopp() {
        val app = AppDriver(compose).setUpHost().start()

        app.click("Start")
        // The test builds a service from the last intent aimed at TranslationForegroundService and
        // drives create and startCommand itself, then checks that it went into the foreground with
        // a notification.
        val start = app.startedIntents.last { it.component?.className == TranslationForegroundService::class.java.name }
        val service = Robolectric.buildService(TranslationForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped.not())
        assertNotNull(shadowOf(service).lastForegroundNotification)

        app.click("Stopp")
        // nextStoppedService returns the stop request the shadow application recorded, which must
        // name the same service class.
        val stopped: Intent? = shadowOf(app.application).nextStoppedService
        assertEquals(TranslationForegroundService::class.java.name, stopped?.component?.className)
        assertTrue(app.isShown("Start"))
    }
}
