/*
 * Job 9: the translation is spoken in the target language with the voice chosen in the settings,
 * another choice is set for the next utterance, speaking ends so the next sentence is heard, and
 * in the conversation mode both speakers start with the chosen voice. Also how TtsManager picks
 * among the installed voices and follows an utterance's progress.
 */
package com.alvodex.ojtranslator

import android.content.Context
import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.alvodex.ojtranslator.core.tts.TtsClient
import com.alvodex.ojtranslator.core.tts.TtsClientFactory
import com.alvodex.ojtranslator.core.tts.TtsEvent
import com.alvodex.ojtranslator.core.tts.TtsManager
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.stubserver.StubServer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TtsVoiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A fine but slow voice and a plain fast one for each language the tests speak. */
    @Before fun startServerAndInstallVoices() {
        StubServer.start(null)
        // For English and German, one voice has very high quality and high latency, the other low
        // quality and very low latency, so the two settings choices lead to different voices.
        for (locale in listOf(Locale.ENGLISH, Locale.GERMAN)) {
            ShadowTextToSpeech.addVoice(voice("${locale.language}-fine", locale, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_HIGH))
            ShadowTextToSpeech.addVoice(voice("${locale.language}-fast", locale, Voice.QUALITY_LOW, Voice.LATENCY_VERY_LOW))
        }
    }

    @After fun stopServer() = StubServer.stop()

    /**
     * Unless a test says otherwise, voices built here are local and have no features.
     */
    private fun voice(name: String, locale: Locale, quality: Int, latency: Int, network: Boolean = false, features: Set<String> = emptySet()) =
        Voice(name, locale, quality, latency, network, features)

    /**
     * The helper opens the settings, opens the "Stimme" dropdown, picks the label and closes the
     * dialog.
     */
    private fun AppDriver.chooseVoice(label: String) = click("Einstellungen öffnen").click("Stimme").click(label).click("Fertig")

    /**
     * The name of the voice last set on the app's engine shadow, or null if none was set.
     */
    private fun AppDriver.voice() = shadowOf(tts()).currentVoice?.name

    @Test
    fun eachSentenceIsSpokenInTheTargetLanguageWithTheVoiceChosenBeforeIt() {
        val app = AppDriver(compose).setUpHost().start()

        app.chooseVoice("Hohe Qualität").click("Start").say("guten morgen")
        assertTrue(app.waitUntil { app.spoken().size == 1 })
        assertEquals("[Gemini→English] guten morgen", app.spoken()[0])
        assertEquals("en", shadowOf(app.tts()).currentLanguage.language)
        assertEquals("en-fine", app.voice())

        // Speaking has ended, so the next sentence is heard, and spoken with the new choice.
        app.chooseVoice("Geringe Verzögerung").say("gute nacht")
        // The second sentence is heard only because speaking the first one ended, and it uses the
        // voice chosen in between.
        assertTrue(app.waitUntil { app.spoken().size == 2 })
        assertEquals("en-fast", app.voice())
        assertFalse(app.activity().viewModel.uiState.value.isTtsSpeaking)
    }

    @Test
    fun bothConversationSpeakersStartWithTheChosenVoice() {
        val app = AppDriver(compose).setUpHost(usbMicrophone = true).start()

        // Speaker 0 speaks German into English and speaker 1 English into German, so the voices
        // expected in turn are en-fine and de-fine.
        app.chooseVoice("Hohe Qualität").click("Gespräch").click("Start").converse(0 to "guten morgen", 1 to "good evening")
        val voices = mutableListOf<String?>()
        // The voice is read as each new utterance shows up, because the second one sets another
        // voice; dropping voices.size entries means only new utterances are visited, one voice
        // each.
        assertTrue(app.waitUntil {
            app.spoken().drop(voices.size).forEach { _ -> voices += app.voice() }
            voices.size == 2
        })
        assertEquals(listOf("en-fine", "de-fine"), voices)
    }

    @Test
    fun theVoiceIsChosenAmongTheLanguagesUsableVoicesAndSpeakingEndsWithTheUtterance() {
        // The first two would win, but one speaks another language and one is not installed.
        val client = FakeClient(
            voice("fr-finest", Locale.FRENCH, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW),
            voice("en-missing", Locale.ENGLISH, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_LOW,
                features = setOf(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)),
            voice("en-fine", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_HIGH, network = true),
            voice("en-fast", Locale.UK, Voice.QUALITY_LOW, Voice.LATENCY_VERY_LOW),
            voice("en-good", Locale.ENGLISH, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL),
        )
        // FakeClient is its own factory, so create only stores the init listener and the test
        // calls onInit itself.
        val tts = TtsManager(ApplicationProvider.getApplicationContext(), client)
        client.listener.onInit(TextToSpeech.SUCCESS)
        tts.setLanguage(Locale.ENGLISH)

        // fr-finest is left out for its language and en-missing for being not installed, while the
        // US and UK voices count as English. HIGH_QUALITY then takes the network voice en-fine,
        // LOW_LATENCY takes en-fast, and OFFLINE, without network voices, takes en-good over the
        // lower-quality en-fast.
        val chosen = listOf(TtsVoicePreference.HIGH_QUALITY, TtsVoicePreference.LOW_LATENCY, TtsVoicePreference.OFFLINE)
            .map { tts.setVoicePreference(it); tts.currentVoiceName.value }
        assertEquals(listOf("en-fine", "en-fast", "en-good"), chosen)

        // speak returns the utterance id, and the test fires the progress callbacks itself:
        // onStart sets isSpeaking and onError clears it.
        val id = tts.speak("hello")
        client.progress.onStart(id)
        assertTrue(tts.isSpeaking.value)
        client.progress.onError(id, TextToSpeech.ERROR_SYNTHESIS)
        assertFalse(tts.isSpeaking.value)

        // An utterance the engine refuses gets no callbacks: it is reported failed at once.
        client.speakResult = TextToSpeech.ERROR
        // The Unconfined collector subscribes at once in the calling thread, so it is already
        // collecting when the refused speak emits Failed with that id and the ERROR code.
        val events = mutableListOf<TtsEvent>()
        runBlocking {
            val collector = launch(Dispatchers.Unconfined) { tts.events.collect { events += it } }
            val refused = tts.speak("again")
            collector.cancel()
            assertEquals(listOf(TtsEvent.Failed(refused, TextToSpeech.ERROR)), events)
        }
        assertFalse(tts.isSpeaking.value)
    }

    /** A TextToSpeech engine with the given voices whose default is none. */
    private class FakeClient(vararg voices: Voice) : TtsClient, TtsClientFactory {
        /**
         * No voice is current until setVoice, and getDefaultVoice returns null, so the manager has
         * no engine default to fall back on.
         */
        private val installed = voices.toSet()
        private var current: Voice? = null
        lateinit var listener: TextToSpeech.OnInitListener
        lateinit var progress: UtteranceProgressListener
        var speakResult = TextToSpeech.SUCCESS

        override fun create(context: Context, listener: TextToSpeech.OnInitListener): TtsClient = also { this.listener = listener }
        override fun setAudioAttributes(audioAttributes: AudioAttributes) = TextToSpeech.SUCCESS
        /**
         * The progress listener is kept so the test can send utterance callbacks.
         */
        override fun setOnUtteranceProgressListener(listener: UtteranceProgressListener) = TextToSpeech.SUCCESS.also { progress = listener }
        override fun setLanguage(locale: Locale) = TextToSpeech.LANG_AVAILABLE
        override fun setSpeechRate(rate: Float) = TextToSpeech.SUCCESS
        override fun setPitch(pitch: Float) = TextToSpeech.SUCCESS
        override fun getVoices() = installed
        override fun setVoice(voice: Voice) = TextToSpeech.SUCCESS.also { current = voice }
        override fun getVoice() = current
        override fun getDefaultVoice(): Voice? = null
        /**
         * Whatever the text, speak returns speakResult, which lets the test make the engine refuse
         * an utterance.
         */
        override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String) = speakResult
        override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String) = TextToSpeech.SUCCESS
        override fun stop() = TextToSpeech.SUCCESS
        override fun shutdown() {}
    }
}
