/*
 * Job 4: source and target are picked from the language lists and swapped; the pill shows the pair
 * and the next sentence is translated and spoken with it. Also what a language switch does to the
 * offline translator and to a recognizer that is still decoding.
 */
package com.alvodex.ojtranslator

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alvodex.ojtranslator.core.stt.OfflineSttEngine
import com.alvodex.ojtranslator.core.stt.RecognizerSession
import com.alvodex.ojtranslator.core.translation.OfflineTranslationManager
import com.alvodex.stubserver.StubServer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.concurrent.CountDownLatch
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

@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var app: AppDriver

    @Before fun startServer() = StubServer.start(null)

    @After fun stop() {
        if (::app.isInitialized) app.scenario.close()
        StubServer.stop()
    }

    @Test
    fun pickedAndSwappedLanguagesAreShownAndUsedByTheNextTranslation() {
        app = AppDriver(compose).setUpHost().start()
        app.click("Deutsch").click("Französisch").click("Englisch").click("Deutsch")
        assertTrue(app.isShown("Sprachauswahl: Französisch nach Deutsch"))

        // The swap button between the two chips has no label of its own.
        compose.onNode(
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
                hasAnyAncestor(hasContentDescription("Sprachauswahl", substring = true))
        ).performClick()
        app.wait(200)
        assertTrue(app.isShown("Sprachauswahl: Deutsch nach Französisch"))

        app.click("Start").say("guten morgen")
        // The Gemini stand-in marks its translations with the target language it was asked for.
        assertTrue(app.waitUntil { app.isShown("[Gemini→French] guten morgen") })
        assertEquals(listOf("[Gemini→French] guten morgen"), app.spoken())
        assertEquals("fr", shadowOf(app.tts()).currentLanguage.language)
    }

    @Test
    fun aPairWhoseModelFailsToLoadLeavesTheEarlierPairUsable() = runBlocking {
        val offline = OfflineTranslationManager { options -> FakeTranslator(options) }
        offline.prepareTranslator("de", "en").getOrThrow()
        assertTrue(offline.prepareTranslator("de", "xx").isFailure)
        offline.prepareTranslator("de", "en").getOrThrow()

        assertEquals("de→en hallo", offline.translateText("hallo").getOrThrow())
    }

    @Test
    fun aLanguageSwitchWaitsUntilTheRecognizerHasDecodedWhatItWasFed() = runBlocking {
        val decoding = CountDownLatch(1)
        val sessions = mutableListOf<SlowSession>()
        val engine = OfflineSttEngine(ApplicationProvider.getApplicationContext<Context>().assets) { _, _ ->
            SlowSession(decoding).also { sessions += it }
        }
        engine.initialize()
        val feeding = launch(Dispatchers.Default) { engine.feedAudio(FloatArray(1600)) }
        decoding.await()
        engine.setLanguage("en")
        feeding.join()
        assertEquals(2, sessions.size)
        assertFalse(sessions[0].usedAfterRelease)
    }

    /** An ML Kit client for [options] whose "xx" model cannot be had and that fails once closed. */
    private class FakeTranslator(private val options: TranslatorOptions) : Translator {
        private var closed = false
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
            if (options.targetLanguage == "xx") Tasks.forException(IllegalStateException("no model")) else Tasks.forResult(null)
        override fun translate(text: String): Task<String> =
            if (closed) Tasks.forException(IllegalStateException("closed")) else Tasks.forResult("${options.sourceLanguage}→${options.targetLanguage} $text")
        override fun close() { closed = true }
    }

    /** A recognizer session that takes its time to decode and notes any use after its release. */
    private class SlowSession(private val decoding: CountDownLatch) : RecognizerSession {
        @Volatile private var released = false
        @Volatile var usedAfterRelease = false
        private var ready = true
        private fun use() { if (released) usedAfterRelease = true }
        override fun acceptWaveform(samples: FloatArray, sampleRate: Int) = use()
        override fun isReady() = ready.also { ready = false }
        override fun decode() { decoding.countDown(); Thread.sleep(300); use() }
        override fun getText() = "".also { use() }
        override fun isEndpoint() = false.also { use() }
        override fun reset() = use()
        override fun release() { released = true }
    }
}
