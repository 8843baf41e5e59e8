/*
 * The start command: opens the app under Robolectric, its host here, as a user would, then carries
 * out the steps given in the system property "app" (separated by ';'), and prints the screen (the
 * semantics tree of every window), what TextToSpeech spoke, the toasts and the started intents.
 *
 *   click=LABEL        click the control with this text or content description
 *   type=LABEL|TEXT    type TEXT into the field labelled LABEL
 *   say=SENTENCE|...   speak sentences into the microphone (mono)
 *   converse=A:...|B:...  a stereo conversation, A on the left channel, B on the right
 *   play=FILE.wav      play a WAV file as the microphone
 *   wait=MILLIS        let time pass
 *   recreate           restart the activity (the settings stay)
 *   print              print the screen now
 * Before the app starts: usb-mic (a USB microphone beside the built-in one), deny (deny the
 * permissions), updates=FOLDER (the local update server serves that folder).
 * The local stand-in server of stubs/ runs for the whole run.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alvodex.stubserver.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val steps = System.getProperty("app", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val options = steps.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        StubServer.start(options["updates"]?.let { File(it) })
        try {
            val app = AppDriver(compose).setUpHost(usbMicrophone = "usb-mic" in options)
            app.start(grantPermissions = "deny" !in options).wait(1000)
            for (step in steps) {
                val (name, value) = step.substringBefore('=') to step.substringAfter('=', "")
                println("> $step")
                when (name) {
                    "click" -> app.click(value)
                    "type" -> app.type(value.substringBefore('|'), value.substringAfter('|'))
                    "say" -> app.say(*value.split('|').toTypedArray())
                    "converse" -> app.converse(*value.split('|').map {
                        (if (it.startsWith("B:")) 1 else 0) to it.substringAfter(':')
                    }.toTypedArray())
                    "play" -> app.play(File(value))
                    "wait" -> app.wait(value.toLong())
                    "recreate" -> app.scenario.recreate().also { app.wait(500) }
                    "print" -> println(app.screen())
                }
            }
            app.wait(500)
            println(app.screen())
            println("Spoken: ${app.spoken()}")
            println("Toasts: ${app.toasts}")
            println("Started intents: ${app.startedIntents.map { "$it ${it.extras?.keySet() ?: ""}" }}")
        } finally {
            StubServer.stop()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
