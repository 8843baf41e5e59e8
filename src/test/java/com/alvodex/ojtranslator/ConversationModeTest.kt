/*
 * Job 3: in the conversation mode ("Gespräch") a stereo microphone's left channel is speaker A and
 * the right speaker B; each utterance is translated into the other's language, shown in that
 * speaker's pane of the tandem view and spoken in the listener's language; the upper pane flips.
 * Also: clearing the history after confirming, a second session (also one started at once), a
 * recreated screen freeing the old one's engines, and the routing rules beneath.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.ojtranslator.core.stt.ConversationalTranscript
import com.alvodex.ojtranslator.core.stt.DualLanguageSttManager
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.stt.SttEngine
import com.alvodex.ojtranslator.core.translation.ConversationalTranslationRouter
import com.alvodex.ojtranslator.core.translation.OfflineTranslationManager
import com.alvodex.stubserver.StubServer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ConversationModeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The app under test, closed afterwards so that its capture does not read the next test's microphone. */
    private var app: AppDriver? = null

    @Before fun startServer() = StubServer.start(null)

    @After fun stop() {
        app?.scenario?.close()
        StubServer.stop()
    }

    private fun top(text: String) =
        compose.onNode(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    private fun converseFromStart(vararg turns: Pair<Int, String>) = AppDriver(compose).also { app = it }
        .setUpHost(usbMicrophone = true).start().click("Gespräch").click("Start").converse(*turns)

    @Test
    fun eachSpeakerIsTranslatedForTheOtherAndSpokenInTheListenersLanguage() {
        val app = converseFromStart(0 to "guten morgen", 1 to "good evening")

        // What was spoken, each with the TextToSpeech language at that moment.
        val heard = mutableListOf<Pair<String, Locale?>>()
        assertTrue(app.waitUntil {
            app.spoken().drop(heard.size).forEach { heard += it to shadowOf(app.tts()).currentLanguage }
            heard.size == 2
        })
        assertEquals(
            listOf("[Gemini→English] guten morgen" to Locale.ENGLISH, "[Gemini→German] good evening" to Locale.GERMAN),
            heard.map { (text, locale) -> text to locale?.let { Locale(it.language) } },
        )
        // B's utterance lies in the upper pane, A's in the lower one, below A's header.
        val paneA = top("Sprecher A · German")
        assertTrue(top("Original: good evening. Uebersetzung: [Gemini→German] good evening") < paneA)
        assertTrue(top("Original: guten morgen. Uebersetzung: [Gemini→English] guten morgen") > paneA)

        // The upper pane turns upside down: its header moves from its top to its bottom.
        val header = top("Sprecher B · English")
        app.click("Seiten tauschen")
        assertTrue(top("Sprecher B · English") > header)
    }

    @Test
    fun clearedHistoryStaysEmptyAndASecondSessionStillHearsSpeech() {
        val app = converseFromStart(1 to "good evening")
        assertTrue(app.waitUntil { app.isShown("[Gemini→German] good evening") })

        app.click("Menü öffnen").click("Translator-Feed leeren").click("Löschen").wait(500)
        assertFalse(app.isShown("good evening"))
        assertTrue(app.isShown("Warte auf Aeusserungen von Sprecher B"))

        app.click("Stopp").click("Start").converse(0 to "bis bald")
        assertTrue(app.waitUntil { app.isShown("[Gemini→English] bis bald") })
        assertFalse(app.isShown("good evening"))

        // Stopped and started at once: the ending session leaves the new one running.
        app.restartAtOnce().converse(1 to "good night")
        assertTrue(app.waitUntil { app.spoken().lastOrNull() == "[Gemini→German] good night" })
        assertTrue(app.isShown("Pausieren"))
    }

    @Test
    fun aRecreatedScreenReleasesTheOldConversationsSecondRecognizerAndTranslator() {
        val app = converseFromStart(1 to "good evening")
        assertTrue(app.waitUntil { app.isShown("[Gemini→German] good evening") })
        val conversation = app.activity().field("orchestrator").field("conversationalOrchestrator")

        app.scenario.recreate()
        assertNull(conversation.field("dualSttManager").field("engineB").field("session"))
        assertNull(conversation.field("translationRouter").field("reverseEngine").field("offlineEngine").field("currentTranslator"))
    }

    /** A private field of the app's object graph, where no control shows what it holds. */
    private fun Any?.field(name: String): Any? = ReflectionHelpers.getField(this, name)

    @Test
    fun theRouterTranslatesSpeakerBBackAndFollowsNewLanguages() = runBlocking {
        val router = ConversationalTranslationRouter(
            forwardEngine = OfflineTranslationManager(), reverseEngine = OfflineTranslationManager())
        router.updateLanguages("fr", "de").getOrThrow()

        assertEquals("[de→fr] hallo", router.translate("hallo", "DE").getOrThrow().text)
        assertEquals("[fr→de] salut", router.translate("salut", "fr").getOrThrow().text)
        // An utterance of unknown language counts as speaker A's.
        assertEquals("[fr→de] ciao", router.translate("ciao", null).getOrThrow().text)
    }

    @Test
    fun transcriptsCarryTheSpeakersCurrentLanguageOnceEachAfterARepeatedStart() = runBlocking {
        val engineA = FakeStt()
        val engineB = FakeStt()
        val manager = DualLanguageSttManager(engineA, engineB, dispatcher = Dispatchers.Unconfined)
        manager.initialize()
        manager.initialize()
        manager.setLanguages("fr", "de")
        val received = mutableListOf<ConversationalTranscript>()
        val collector = launch(Dispatchers.Unconfined) { manager.conversationalFinal.toList(received) }

        engineB.finalTranscript.emit("  hallo ")
        engineA.finalTranscript.emit("   ")
        engineA.finalTranscript.emit("salut")
        collector.cancel()

        assertEquals(
            listOf(
                ConversationalTranscript(SpeakerId.SPEAKER_B, "hallo", "de", isFinal = true),
                ConversationalTranscript(SpeakerId.SPEAKER_A, "salut", "fr", isFinal = true),
            ),
            received,
        )
    }

    /** A recognizer whose final transcripts the test emits. */
    private class FakeStt : SttEngine {
        override val interimTranscript = MutableSharedFlow<String>()
        override val finalTranscript = MutableSharedFlow<String>()
        override suspend fun initialize() {}
        override suspend fun feedAudio(samples: FloatArray) {}
        override suspend fun resetStream() {}
        override fun release() {}
    }
}
