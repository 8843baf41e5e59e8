/*
 * Test support, no part of the app: works the app under Robolectric the way a user would. It sets up
 * the host (a built-in microphone and speaker, optionally a USB microphone, TextToSpeech languages),
 * plays WAV files as the microphone (or makes its reads fail), starts MainActivity, answers its
 * permission request, clicks and types by visible text or content description, lets time pass, and
 * records what TextToSpeech spoke, the toasts and the started intents. The launcher and the tests
 * share it.
 */
package com.alvodex.ojtranslator

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvodex.stubserver.SpeechWav
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Locale
import java.util.WeakHashMap
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

class AppDriver(private val compose: ComposeTestRule) {
    val application: Application = ApplicationProvider.getApplicationContext()
    private val audioManager = application.getSystemService(AudioManager::class.java)
    lateinit var scenario: ActivityScenario<MainActivity>
    val toasts = mutableListOf<String>()
    val startedIntents = mutableListOf<Intent>()

    /** The host's hardware: built-in microphone and speaker, and TTS voices for the app's languages. */
    fun setUpHost(usbMicrophone: Boolean = false): AppDriver {
        shadowOf(audioManager).setInputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Telefon-Mikrofon")))
        shadowOf(audioManager).setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Telefon-Lautsprecher")))
        if (usbMicrophone) addUsbMicrophone()
        listOf(Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH, Locale("es"), Locale.ITALIAN)
            .forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
        ShadowAudioRecord.setSourceProvider(Microphone)
        Microphone.reset()
        return this
    }

    fun addUsbMicrophone() =
        shadowOf(audioManager).addInputDevice(device(AudioDeviceInfo.TYPE_USB_DEVICE, 3, USB_MICROPHONE), true)

    /** Robolectric's builder sets only the type: the port also gets its id, direction and name here. */
    private fun device(type: Int, id: Int, name: String): AudioDeviceInfo {
        val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        ReflectionHelpers.setField(port, "mRole", if (id == 2) AudioPort.ROLE_SINK else AudioPort.ROLE_SOURCE)
        ReflectionHelpers.setField(port, "mName", name)
        // The builder knows only the output form of a type, so a source takes its input form here
        // (else a built-in microphone reads as of unknown type).
        if (id != 2) ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod<Int>(
            AudioDeviceInfo::class.java, "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, type)))
        return info
    }

    /** Starts MainActivity and answers its permission request as the user would. */
    fun start(grantPermissions: Boolean = true): AppDriver {
        if (grantPermissions) shadowOf(application).grantPermissions(*PERMISSIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The host's TextToSpeech engine reports that it is ready, as a device's does after binding.
        tts()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        answerPermissionRequest(grantPermissions)
        return wait(300)
    }

    fun answerPermissionRequest(grant: Boolean) {
        val request = shadowOf(activity()).lastRequestedPermission ?: return
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    fun activity(): MainActivity {
        var current: MainActivity? = null
        scenario.onActivity { current = it }
        return current!!
    }

    /**
     * The clickable node whose text or content description is [label]; where several match, the one
     * in the topmost window (a dialog or menu lies above the screen).
     */
    fun node(label: String): SemanticsNodeInteraction {
        val matcher = hasText(label) or hasContentDescription(label)
        val clickable = compose.onAllNodes(matcher and hasClickAction())
        return if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable.onLast()
        else compose.onAllNodes(matcher, useUnmergedTree = true).onFirst()
    }

    fun click(label: String): AppDriver {
        node(label).apply { runCatching { performScrollTo() } }.performClick()
        return wait(200)
    }

    /** Types [text] into the field labelled [label]. */
    fun type(label: String, text: String): AppDriver {
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()
            .apply { runCatching { performScrollTo() } }.performTextReplacement(text)
        return wait(200)
    }

    fun isShown(label: String) =
        compose.onAllNodes(hasText(label, substring = true) or hasContentDescription(label, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** Plays [wav] as the microphone from now on, converted to each recording's format. */
    fun play(wav: File): AppDriver {
        Microphone.samples = ShortArray(0)
        Microphone.wav = wav
        return this
    }

    /** Says [sentences] into a mono microphone, one after another with a pause between. */
    fun say(vararg sentences: String): AppDriver {
        val wav = File.createTempFile("say", ".wav").apply { deleteOnExit() }
        SpeechWav.writeMono(wav, *sentences)
        return play(wav)
    }

    /** Plays a stereo conversation: each turn is (0 = left / speaker A, 1 = right / speaker B, sentence). */
    fun converse(vararg turns: Pair<Int, String>): AppDriver {
        val wav = File.createTempFile("conversation", ".wav").apply { deleteOnExit() }
        SpeechWav.writeStereo(wav, *turns)
        return play(wav)
    }

    /**
     * Stopp and Start in one go, from a coroutine on the main thread, so that the stopped session
     * is still ending when the next one starts.
     */
    fun restartAtOnce(): AppDriver {
        activity().run { lifecycleScope.launch { viewModel.stopTranslation(); viewModel.startTranslation() } }
        return wait(500)
    }

    /** Lets [millis] pass: the main looper runs its due work while the app's threads go on. */
    fun wait(millis: Long): AppDriver {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            record()
            Thread.sleep(STEP)
        } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
        return this
    }

    /** Waits up to [millis] until [condition] holds. */
    fun waitUntil(millis: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            wait(100)
        }
        return condition()
    }

    private fun record() {
        val app = shadowOf(application)
        app.shownToasts.drop(toasts.size).forEach { toasts += ReflectionHelpers.getField<String>(shadowOf(it), "text") }
        generateSequence { app.nextStartedActivity }.forEach { startedIntents += it }
        generateSequence { app.nextStartedService }.forEach { startedIntents += it }
    }

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList } ?: emptyList()

    fun tts(): TextToSpeech? = ShadowTextToSpeech.getLastTextToSpeechInstance()

    fun screen(): String = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)

    /**
     * The microphone: serves the current WAV file to every recording, in the recording's rate and
     * channel count, at real-time pace, and silence after its end. Recordings left running by an
     * earlier test (an older host) hear only silence.
     */
    object Microphone : ShadowAudioRecord.AudioRecordSourceProvider {
        @Volatile var wav: File? = null
        @Volatile var samples = ShortArray(0)
        /** While set, every read fails as a broken microphone's does. */
        @Volatile var failing = false
        /** The app's recording that read last, to see what it was built for. */
        @Volatile var record: AudioRecord? = null
        private var position = 0
        private var format = 0 to 0
        private var host = 0
        private val hosts = WeakHashMap<AudioRecord, Int>()

        @Synchronized
        fun reset() {
            host++
            failing = false
            wav = null
            record = null
            samples = ShortArray(0)
        }

        override fun get(record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
            val rate = record.sampleRate
            val channels = record.channelCount
            // Robolectric asks for the source at every read, so each recording keeps the host it first read in.
            val recordHost = synchronized(Microphone) { hosts.getOrPut(record) { host } }
            if (recordHost == host) this.record = record
            val started = System.nanoTime()
            var served = 0L
            return object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    if (failing && recordHost == host) return AudioRecord.ERROR_INVALID_OPERATION
                    synchronized(Microphone) {
                        if (recordHost != host) { audioData.fill(0, offset, offset + size); return@synchronized }
                        wav?.let { samples = convert(it, rate, channels); position = 0; format = rate to channels; wav = null }
                        if (format != rate to channels) { samples = ShortArray(0); position = 0 }
                        for (i in 0 until size) audioData[offset + i] = if (position < samples.size) samples[position++] else 0
                    }
                    served += size / channels
                    val due = started + served * 1_000_000_000L / rate
                    val sleep = (due - System.nanoTime()) / 1_000_000
                    if (sleep > 0) Thread.sleep(sleep)
                    return size
                }
            }
        }

        /** The WAV's 16-bit samples at [rate] Hz with [channels] channels (nearest sample, channels averaged or copied). */
        private fun convert(file: File, rate: Int, channels: Int): ShortArray {
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var sourceChannels = 1
            var sourceRate = rate
            var pos = 12
            var data = ShortArray(0)
            while (pos + 8 <= bytes.limit()) {
                val id = String(file.readBytes(), pos, 4)
                val length = bytes.getInt(pos + 4)
                if (id == "fmt ") {
                    sourceChannels = bytes.getShort(pos + 10).toInt()
                    sourceRate = bytes.getInt(pos + 12)
                } else if (id == "data") {
                    data = ShortArray(length / 2) { bytes.getShort(pos + 8 + it * 2) }
                }
                pos += 8 + length
            }
            val sourceFrames = data.size / sourceChannels
            val frames = (sourceFrames.toLong() * rate / sourceRate).toInt()
            return ShortArray(frames * channels) { i ->
                val frame = ((i / channels).toLong() * sourceRate / rate).toInt()
                when {
                    sourceChannels == channels -> data[frame * channels + i % channels]
                    channels == 1 -> ((data[frame * 2] + data[frame * 2 + 1]) / 2).toShort()
                    else -> data[frame * sourceChannels]
                }
            }
        }
    }

    companion object {
        const val STEP = 20L
        const val USB_MICROPHONE = "USB-Mikrofon"
        val PERMISSIONS = arrayOf(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }
}
