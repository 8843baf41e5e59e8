/*
 * Jobs 7 and 8: the translation settings (mode, provider, keys, formality, timeout) are saved, survive
 * a restart and are used by the next sentence; the cloud (DeepL or Gemini) translates when online
 * with a key, the offline engine otherwise and whenever the cloud fails or times out.
 */
package com.alvodex.ojtranslator

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.translation.CloudTranslationClient
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.DefaultDeepLTranslationClient
import com.alvodex.ojtranslator.core.translation.HybridTranslationManager
import com.alvodex.ojtranslator.core.translation.InMemoryTranslationStorage
import com.alvodex.ojtranslator.core.translation.TranslationEngine
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.translation.TranslationResult
import com.alvodex.ojtranslator.core.translation.TranslationSource
import com.alvodex.stubserver.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** Robolectric issue 8460: a dialog with a text field never gets idle in a window wider than 320dp. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class TranslationSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun startServer() = StubServer.start(null)

    /**
     * The driver is lazy, so tests that never touch the UI build none until stop() reaches it, and
     * runCatching there absorbs any failure from a scenario that was never started.
     */
    private val app by lazy { AppDriver(compose) }

    /** Closing the activity ends its capture, which would otherwise go on reading the next test's microphone. */
    @After fun stop() {
        runCatching { app.scenario.close() }
        StubServer.stop()
    }

    /** In the open settings dialog, scrolls to the dropdown [field] and picks [item] in it. */
    private fun AppDriver.pick(field: String, item: String) {
        // In the 320dp-wide window the field can lie below the visible part of the dialog, so it
        // is scrolled into view first; the first click opens the dropdown and the second picks the
        // item.
        node(field).performScrollTo()
        click(field).click(item)
    }

    /**
     * The source of the newest feed entry tells which engine translated the last sentence.
     */
    private fun AppDriver.lastSource() = activity().viewModel.uiState.value.conversationHistory.last().translationSource

    private fun AppDriver.sayAndAwait(sentence: String, translation: String) {
        say(sentence)
        // The expected translation doubles as the failure message, so a timeout names the text
        // that never appeared.
        assertTrue(translation, waitUntil { isShown(translation) })
    }

    @Test
    fun offlineOnlyModeTranslatesWithTheOfflineEngine() {
        app.setUpHost().start()

        // The offline engine marks its output "[de→en]", Gemini "[Gemini→…]" and DeepL
        // "[DeepL→EN]", so the shown text alone tells which engine ran.
        app.click("Einstellungen öffnen").pick("Übersetzungsmodus", "Nur offline")
        app.click("Fertig").click("Start").sayAndAwait("guten morgen", "[de→en] guten morgen")
        assertEquals(TranslationSource.OFFLINE_MLKIT, app.lastSource())
    }

    @Test
    fun deeplWithAKeyUntilTheNetworkIsLostOrTheKeyCleared() {
        app.setUpHost().start()
        app.click("Einstellungen öffnen").pick("Cloud-Anbieter", "DeepL")
        app.type("DeepL-API-Schlüssel", "test:fx").click("Fertig").click("Start")
        app.sayAndAwait("hallo", "[DeepL→EN] hallo")
        assertEquals(TranslationSource.CLOUD_DEEPL, app.lastSource())

        // The network goes away: the next sentence is translated offline.
        val manager = app.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // The active network info is kept so it can be restored once the test brings the network
        // back.
        val network = manager.activeNetworkInfo
        // The shadow is taken offline in three ways, with no active network info, the default
        // network inactive and onLost sent to every registered callback, so the app sees the loss
        // whichever of them it consults.
        connectivity.setActiveNetworkInfo(null)
        connectivity.setDefaultNetworkActive(false)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(0)) }
        app.sayAndAwait("tschuess", "[de→en] tschuess")

        // Back online, but with the key cleared: still offline.
        connectivity.setActiveNetworkInfo(network)
        // Going back online mirrors the loss: the default network is made active again and every
        // callback gets onAvailable with the restored network.
        connectivity.setDefaultNetworkActive(true)
        connectivity.networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        app.click("Einstellungen öffnen")
        // "Online" in the dialog confirms the app saw the network return before the key is
        // cleared, so the next offline translation is caused by the missing key alone.
        assertTrue(app.isShown("Online"))
        app.type("DeepL-API-Schlüssel", "").click("Fertig")
        app.sayAndAwait("bis bald", "[de→en] bis bald")
        assertEquals(TranslationSource.OFFLINE_MLKIT, app.lastSource())
    }

    @Test
    fun geminiKeyModeFormalityAndTimeoutSurviveARestart() {
        app.setUpHost().start()
        app.click("Einstellungen öffnen").pick("Übersetzungsmodus", "Nur offline")
        app.type("Gemini-API-Schlüssel", "mein-gemini-key")
        app.pick("DeepL-Förmlichkeit", "Eher formell (Sie)")
        app.pick("Cloud-Zeitlimit", "6 Sekunden")
        app.click("Fertig")

        // recreate destroys and rebuilds the activity, so every value checked afterwards must have
        // come from saved settings.
        app.scenario.recreate()
        app.wait(300).click("Einstellungen öffnen")
        assertTrue(app.isShown("Eigener Schlüssel gesetzt"))
        assertTrue(app.isShown("mein-gemini-key"))
        assertTrue(app.isShown("Eher formell (Sie)"))
        assertTrue(app.isShown("6 Sekunden"))
        assertTrue(app.isShown("Nur offline"))
        // Switching back to hybrid with the saved Gemini key sends the next sentence to Gemini.
        app.pick("Übersetzungsmodus", "Hybrid (Cloud, sonst offline)")
        app.click("Fertig").click("Start").sayAndAwait("danke", "[Gemini→English] danke")
        assertEquals(TranslationSource.CLOUD_GEMINI, app.lastSource())
    }

    /** The offline engine of the rule tests: marks the text, German to [target]. */
    private class FakeOffline(source: String = "de", target: String = "en") : TranslationEngine {
        /**
         * Both languages are plain flows, which a test can set through the constructor, for
         * example en to de for the DeepL request.
         */
        override val currentSourceLang = MutableStateFlow(source)
        override val currentTargetLang = MutableStateFlow(target)
        override suspend fun prepareTranslator(sourceLang: String, targetLang: String) = Result.success(Unit)
        /**
         * Preparation and downloads always succeed, and every translation is the input prefixed
         * with "offline: ", so a fallback is easy to recognise.
         */
        override suspend fun translateText(text: String) = Result.success("offline: $text")
        override suspend fun downloadModel(languageCode: String) = Result.success(Unit)
        override suspend fun isModelDownloaded(languageCode: String) = true
        override fun release() = Unit
    }

    /**
     * The monitor always reports a network, so the hybrid manager tries the cloud first and
     * reaches the offline engine only through a failure or timeout.
     */
    private val online = object : NetworkConnectivityMonitor {
        override val isNetworkAvailable = MutableStateFlow(true)
    }

    /** Gemini with a key and the shortest timeout, 500 ms. */
    private fun hybrid(client: CloudTranslationClient) = HybridTranslationManager(
        FakeOffline(), client, online,
        TranslationPreferences(InMemoryTranslationStorage()) { "key" }.apply { saveCloudTimeoutMs(500) },
    )

    /**
     * Every translate call returns answer(), whatever the text, languages and formality.
     */
    private fun cloud(answer: suspend () -> Result<String>) = object : CloudTranslationClient {
        override suspend fun translate(sourceText: String, sourceLang: String, targetLang: String, formality: DeeplFormality) = answer()
    }

    @Test
    fun aFailingThrowingOrSlowCloudFallsBackOffline() = runBlocking {
        // The four clients fail in different ways: a returned failure, a thrown exception, a
        // ten-second delay that cancellation can interrupt, and a blocking five-second sleep on
        // the IO dispatcher.
        val failing = hybrid(cloud { Result.failure(IllegalStateException("HTTP 500")) })
        val throwing = hybrid(cloud { throw IllegalStateException("no route") })
        val slow = hybrid(cloud { delay(10_000); Result.success("zu spät") })
        // A request blocked in the network, which no cancellation reaches.
        val blocked = hybrid(cloud { withContext(Dispatchers.IO) { Thread.sleep(5_000) }; Result.success("zu spät") })
        // With the 500 ms timeout, every manager must answer well within 2.5 s, far below the 5 s
        // or 10 s its client would take, and must do so with the offline result.
        for (manager in listOf(failing, throwing, slow, blocked)) {
            val started = System.currentTimeMillis()
            val result = manager.translateWithSource("hallo")
            assertTrue(System.currentTimeMillis() - started < 2_500)
            assertEquals("offline: hallo", result.getOrThrow().text)
            assertEquals(TranslationSource.OFFLINE_MLKIT, result.getOrThrow().source)
        }
    }

    @Test
    fun formalityKeyAndLanguagesReachTheDeeplRequest() = runBlocking {
        val prefs = TranslationPreferences(InMemoryTranslationStorage())
        prefs.saveCloudProvider(CloudTranslationProvider.DEEPL)
        prefs.saveDeeplApiKey("pro-key")
        prefs.saveFormality(DeeplFormality.PREFER_MORE)
        // The lambda passed to DefaultDeepLTranslationClient takes the place of the HTTP call: it
        // records the url, headers and body and returns a fixed DeepL-style JSON answer.
        var request: Triple<String, Map<String, String>, String>? = null
        val deepl = DefaultDeepLTranslationClient({ prefs.loadDeeplApiKey() }) { url, headers, body ->
            request = Triple(url, headers, body)
            """{"translations":[{"text":"Wie geht es Ihnen?"}]}"""
        }
        // The offline engine's current pair, en to de, supplies the languages of the DeepL
        // request.
        val manager = HybridTranslationManager(FakeOffline(source = "en", target = "de"), deepl, online, prefs)

        val result = manager.translateWithSource("how are you").getOrThrow()

        // latencyMs is copied from the result because it varies between runs, so only the text and
        // source are really compared.
        assertEquals(TranslationResult("Wie geht es Ihnen?", TranslationSource.CLOUD_DEEPL, result.latencyMs), result)
        val (url, headers, body) = request!!
        // The endpoint is chosen from the key, and for "pro-key" the request is expected at
        // PRO_ENDPOINT with the key in a DeepL-Auth-Key header.
        assertEquals(DefaultDeepLTranslationClient.PRO_ENDPOINT, url)
        assertEquals("DeepL-Auth-Key pro-key", headers["Authorization"])
        val json = JSONObject(body)
        // In the body, formality is sent in lower case and the language codes in upper case.
        assertEquals("prefer_more", json.getString("formality"))
        assertEquals("DE", json.getString("target_lang"))
        assertEquals("EN", json.getString("source_lang"))
    }
}
