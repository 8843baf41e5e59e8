/*
 * Job 10: the history: an utterance is replayed (spoken again), one or all are copied to the
 * clipboard with a toast, and the feed is cleared only after confirming.
 */
package com.alvodex.ojtranslator

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun startServer() = StubServer.start(null)

    private val app by lazy { AppDriver(compose) }

    /** Closing the activity ends its capture, which would otherwise go on reading the next test's microphone. */
    @After fun stop() {
        runCatching { app.scenario.close() }
        StubServer.stop()
    }

    @Test
    fun replayCopyOneCopyAllAndClearAfterConfirming() {
        app.setUpHost().start()
        app.click("Start").say("guten tag", "bis morgen")
        assertTrue(app.spoken().toString(), app.waitUntil { app.spoken().size == 2 })
        app.click("Stopp")
        val history = app.activity().viewModel.uiState.value.conversationHistory
        val clipboard = app.application.getSystemService(ClipboardManager::class.java)!!
        fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()

        app.click("Audio abspielen")
        assertEquals("[Gemini→English] bis morgen", app.spoken().getOrNull(2))

        app.click("Kopieren")
        assertEquals(history[1].exportableText, clip())
        assertEquals("In Zwischenablage kopiert", app.toasts.last())

        app.click("Gesamten Verlauf kopieren")
        assertEquals(history.joinToString("\n\n") { it.exportableText }, clip())
        assertEquals("Gesamter Verlauf in Zwischenablage kopiert", app.toasts.last())

        app.click("Menü öffnen").click("Translator-Feed leeren").click("Abbrechen")
        assertTrue(app.isShown("[Gemini→English] guten tag"))
        app.click("Menü öffnen").click("Translator-Feed leeren").click("Löschen")
        assertFalse(app.isShown("[Gemini→English] guten tag"))
        assertTrue(app.isShown("Noch keine Übersetzungen"))
    }
}
