/*
 * Job 4: source and target are picked from the language lists and swapped; the pill shows the pair
 * and the next sentence is translated and spoken with it.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.alvodex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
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
        app.scenario.close()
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
}
