/*
 * Manages microphone and playback routing and runs one AudioRecord capture loop that turns raw PCM
 * into 16 kHz float chunks and level meters. Device callbacks, the selection setters and sustained
 * read errors all lead into evaluateAudioDevices. It classifies the connected devices, resolves
 * the saved input and output selections into state flows, switches between Bluetooth communication
 * routing and MODE_NORMAL, and restarts capture when the resolved mic changes. startCapture and
 * startMonitoring share startCaptureInternal, which builds the first workable AudioRecord
 * candidate and launches a read loop on the caller's scope. stopCaptureInternal is the only path
 * that resets the meters and releases a running record.
 */
package com.alvodex.ojtranslator.core.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The AudioManager device callback registered in init stays registered until teardown is called.
 * The preferences object seeds both selections at construction and persists every change made
 * through the setters.
 */
class AudioHardwareManager(
    private val context: Context,
    private val preferences: AudioRoutingPreferences = AudioRoutingPreferences.fromContext(context)
) {
    private val tag = "AudioHardwareManager"
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // -------------------------------------------------------------------------
    // State flows
    // -------------------------------------------------------------------------

    private val _availableInputDevices = MutableStateFlow<List<AudioDeviceDescriptor>>(emptyList())
    /**
     * Descriptors for every device AudioManager reports, replaced as a whole on each
     * evaluateAudioDevices call and not filtered by the current selection.
     */
    val availableInputDevices: StateFlow<List<AudioDeviceDescriptor>> = _availableInputDevices.asStateFlow()

    private val _availableOutputDevices = MutableStateFlow<List<AudioDeviceDescriptor>>(emptyList())
    val availableOutputDevices: StateFlow<List<AudioDeviceDescriptor>> = _availableOutputDevices.asStateFlow()

    /**
     * Seeded from persisted preferences, so a saved selection already applies to the first
     * evaluateAudioDevices call in init.
     */
    private val _inputSelection = MutableStateFlow(preferences.loadInputSelection())
    val inputSelection: StateFlow<AudioInputSelection> = _inputSelection.asStateFlow()

    private val _outputSelection = MutableStateFlow(preferences.loadOutputSelection())
    val outputSelection: StateFlow<AudioOutputSelection> = _outputSelection.asStateFlow()

    /**
     * Starts as InternalMic and is overwritten during init. startCaptureInternal reads its
     * deviceInfo to choose the record's preferred device, so capture follows the latest resolved
     * state rather than the raw selection.
     */
    private val _inputDeviceState = MutableStateFlow<AudioInputDeviceState>(AudioInputDeviceState.InternalMic)
    val inputDeviceState: StateFlow<AudioInputDeviceState> = _inputDeviceState.asStateFlow()

    /**
     * Output resolution keeps only this state. The resolved output device itself is discarded, and
     * nothing in this class routes playback to it.
     */
    private val _outputDeviceState = MutableStateFlow<AudioOutputDeviceState>(AudioOutputDeviceState.PhoneSpeaker)
    val outputDeviceState: StateFlow<AudioOutputDeviceState> = _outputDeviceState.asStateFlow()

    // Audio streaming
    private val _audioFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    /**
     * Primary stream of mono 16 kHz chunks, emitted only during full capture. The 64-slot extra
     * buffer holds about 6.4 s of 100 ms chunks. Once it fills behind a slow collector, emit
     * suspends the read loop under the default overflow policy. With no collectors, values are not
     * kept.
     */
    val audioFlow: SharedFlow<FloatArray> = _audioFlow.asSharedFlow()

    private val _speakerLeftFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    /**
     * Per-channel chunks: the left and right channels for 48 kHz stereo input, otherwise the same
     * mono chunk on both this flow and the right flow.
     */
    val speakerLeftFlow: SharedFlow<FloatArray> = _speakerLeftFlow.asSharedFlow()

    private val _speakerRightFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    val speakerRightFlow: SharedFlow<FloatArray> = _speakerRightFlow.asSharedFlow()

    // Diagnostics
    private val _audioLevelDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    /**
     * Level of the mono stream in dBFS. -100 is the idle value written at construction and on
     * stop. The read loop treats anything above -52 as signal.
     */
    val audioLevelDbfs: StateFlow<Float> = _audioLevelDbfs.asStateFlow()

    private val _speakerLeftDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    val speakerLeftDbfs: StateFlow<Float> = _speakerLeftDbfs.asStateFlow()

    private val _speakerRightDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    val speakerRightDbfs: StateFlow<Float> = _speakerRightDbfs.asStateFlow()

    private val _isSignalDetected = MutableStateFlow(false)
    val isSignalDetected: StateFlow<Boolean> = _isSignalDetected.asStateFlow()

    private val _isSpeakerLeftSignalDetected = MutableStateFlow(false)
    val isSpeakerLeftSignalDetected: StateFlow<Boolean> = _isSpeakerLeftSignalDetected.asStateFlow()

    private val _isSpeakerRightSignalDetected = MutableStateFlow(false)
    val isSpeakerRightSignalDetected: StateFlow<Boolean> = _isSpeakerRightSignalDetected.asStateFlow()

    private val _isStereoInputActive = MutableStateFlow(false)
    /**
     * True only while a 48 kHz stereo candidate is being read. Each mono-path read resets it, and
     * so does a stop.
     */
    val isStereoInputActive: StateFlow<Boolean> = _isStereoInputActive.asStateFlow()

    private val _captureDiagnostics = MutableStateFlow(AudioCaptureDiagnostics())
    /**
     * Snapshot of the active configuration, status, device name and level. Later updates mostly go
     * through copy, so fields that are not being changed survive.
     */
    val captureDiagnostics: StateFlow<AudioCaptureDiagnostics> = _captureDiagnostics.asStateFlow()

    // -------------------------------------------------------------------------
    // Internal AudioRecord state
    // -------------------------------------------------------------------------

    private var audioRecord: AudioRecord? = null
    /**
     * Set only after startRecording succeeds and cleared by stopCaptureInternal. The read loop
     * exits as soon as it sees false.
     */
    private var isRecording = false
    /**
     * Separates meter-only capture (levels updated, no chunks emitted) from full capture.
     * startCaptureInternal compares it with the requested mode to decide whether a running capture
     * can be kept.
     */
    private var isMonitoringOnly = false
    private var recordingJob: Job? = null
    /**
     * Kept so evaluateAudioDevices can restart capture on the same scope when the mic changes. It
     * survives a stop and is cleared only by teardown.
     */
    private var activeRecordingScope: CoroutineScope? = null

    // Format of the emitted audio stream
    val sampleRate = AudioResampler.TARGET_STT_SAMPLE_RATE
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    /**
     * Every AudioRecord candidate uses this encoding, so all capture is 16-bit PCM whatever the
     * rate or channel count.
     */
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Sizes the 16 kHz float buffers in the read loop: 1600 samples at 16000 Hz is 100 ms. A chunk
     * that fills the buffer is emitted whole. A shorter one is trimmed to the converted count.
     */
    val chunkSize = 1600 // 100ms of 16kHz audio

    // -------------------------------------------------------------------------
    // Audio device callbacks
    // -------------------------------------------------------------------------

    private val deviceCallback = object : AudioDeviceCallback() {
        // Both added and removed ignore their arrays and rescan everything, because
        // evaluateAudioDevices rebuilds all state from AudioManager.getDevices. They run on the
        // main-looper handler given at registration.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            evaluateAudioDevices()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            evaluateAudioDevices()
        }
    }

    /**
     * The order matters. Routing is reset to MODE_NORMAL first, then the callback is registered,
     * then an initial evaluation fills the device lists and resolved states before the constructor
     * returns.
     */
    init {
        // Reset any leftover communication mode / Bluetooth SCO state on startup
        enforceModeNormal()
        // Register device connect/disconnect callbacks
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        // Perform initial evaluation
        evaluateAudioDevices()
    }

    /**
     * Helper accessor to get the current active input device object.
     */
    fun getActiveInputDevice(): AudioDeviceInfo? {
        // Reflects the resolved state, not the selection. If a USB or Bluetooth selection fell
        // back, the state is InternalMic, and this returns whatever device that state carries.
        return _inputDeviceState.value.deviceInfo
    }

    /**
     * Helper accessor to get the current active output device object.
     */
    fun getActiveOutputDevice(): AudioDeviceInfo? {
        // Like the input accessor, this reads the resolved output state rather than the stored
        // selection.
        return _outputDeviceState.value.deviceInfo
    }

    // -------------------------------------------------------------------------
    // MODE_NORMAL Enforcement / SCO Bypass
    // -------------------------------------------------------------------------

    /**
     * Enforce MODE_NORMAL to prevent Bluetooth HFP downsampling.
     */
    fun enforceModeNormal() {
        // Three independent steps, each undoing only what is active: leave any non-normal mode,
        // stop SCO if it is on, and on API 31+ clear the communication device.
        // evaluateAudioDevices calls this whenever the resolved input is not a Bluetooth mic.
        // startCaptureInternal calls it before building a non-Bluetooth record.
        if (audioManager.mode != AudioManager.MODE_NORMAL) {
            Log.w(tag, "Enforcing MODE_NORMAL: reverting from mode ${audioManager.mode}")
            audioManager.mode = AudioManager.MODE_NORMAL
        }

        // Explicitly ensure Bluetooth SCO is not active
        if (audioManager.isBluetoothScoOn) {
            Log.w(tag, "Disabling Bluetooth SCO to prevent HFP downsampling")
            // Stopping SCO is followed by clearing the isBluetoothScoOn flag. This mirrors how
            // evaluateAudioDevices sets both on older API levels.
            audioManager.stopBluetoothSco()
            @Suppress("DEPRECATION")
            audioManager.isBluetoothScoOn = false
        }

        // Clear any active communication device on Android 12+ (S)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // clearCommunicationDevice exists only from API 31, hence the guard. Older versions
            // rely on the SCO calls above.
            audioManager.clearCommunicationDevice()
        }
    }

    // -------------------------------------------------------------------------
    // Device Selection Resolution
    // -------------------------------------------------------------------------

    fun setInputSelection(selection: AudioInputSelection) {
        // Publishes, persists, then re-evaluates, so a new choice takes effect at once. This
        // includes restarting an active capture if the resolved mic id changes.
        _inputSelection.value = selection
        preferences.saveInputSelection(selection)
        evaluateAudioDevices()
    }

    /**
     * Same order as the input setter. Only the output state changes as a result, because output
     * resolution has no side effects on capture.
     */
    fun setOutputSelection(selection: AudioOutputSelection) {
        _outputSelection.value = selection
        preferences.saveOutputSelection(selection)
        evaluateAudioDevices()
    }

    /**
     * Query active routing devices, classify them, resolve to concrete devices based on user choice,
     * and populate state flows.
     */
    fun evaluateAudioDevices() {
        // Both lists are fetched fresh on each call. Every later step, including the restart
        // decision, derives from these two snapshots.
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()

        Log.i(tag, "Evaluated input devices (${inputs.size}): ${inputs.joinToString { "[id=${it.id}, type=${it.type}, name=${it.productName}]" }}")
        Log.i(tag, "Evaluated output devices (${outputs.size}): ${outputs.joinToString { "[id=${it.id}, type=${it.type}, name=${it.productName}]" }}")

        // Store descriptive descriptors in state
        _availableInputDevices.value = inputs.map { AudioDeviceClassifier.toDescriptor(it) }
        _availableOutputDevices.value = outputs.map { AudioDeviceClassifier.toDescriptor(it) }

        // Resolve selections to active concrete devices & states
        val selectedInput = _inputSelection.value
        val (resolvedInputDevice, resolvedInputState) = resolveInput(inputs, selectedInput)
        // Read before the state is overwritten below, because the restart check compares the old
        // device id with the newly resolved one.
        val currentInputDevice = _inputDeviceState.value.deviceInfo

        _inputDeviceState.value = resolvedInputState

        // The old and new states' devices are compared (InternalMic carries none, as capture is
        // built for it), with ids through safe calls, so null before and null after counts as
        // unchanged.
        // Example: AUTO is recording from a Bluetooth mic with id 12 and a USB mic with id 20
        // appears. AUTO now prefers the wired/USB input, the ids differ, and the record is torn
        // down and rebuilt.
        if (isRecording && activeRecordingScope != null && currentInputDevice?.id != resolvedInputState.deviceInfo?.id) {
            Log.i(tag, "Active input device changed while recording (${currentInputDevice?.productName} -> ${resolvedInputDevice?.productName}). Restarting capture...")
            val scope = activeRecordingScope
            if (scope != null) {
                // stopCaptureInternal resets isMonitoringOnly, so the mode is read before it.
                val wasMonitoringOnly = isMonitoringOnly
                stopCaptureInternal()
                startCaptureInternal(scope, wasMonitoringOnly)
            }
        } else if (audioRecord != null) {
            val updated = audioRecord?.setPreferredDevice(resolvedInputDevice)
            Log.i(tag, "AudioRecord setPreferredDevice: $updated (${resolvedInputDevice?.productName ?: "Default"})")
        }

        // Route capture through SCO / the communication device if the active device is a Bluetooth mic
        if (resolvedInputState is AudioInputDeviceState.BluetoothMicActive && resolvedInputDevice != null) {
            Log.i(tag, "Activating Bluetooth SCO/communication for microphone capture: ${resolvedInputDevice.productName}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.setCommunicationDevice(resolvedInputDevice)
            } else {
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = true
            }
        } else {
            // Revert back to MODE_NORMAL if Bluetooth mic is not needed
            enforceModeNormal()
        }

        // Resolve output selection
        val selectedOutput = _outputSelection.value
        // Only the state is kept. The first element of the pair, the resolved output device, is
        // dropped.
        val (_, resolvedOutputState) = resolveOutput(outputs, selectedOutput)
        _outputDeviceState.value = resolvedOutputState
        Log.i(tag, "Resolved active output state: ${resolvedOutputState.displayName}")
    }

    /**
     * Maps a selection to a device plus a state, with no side effect besides logging. AUTO tries,
     * in order: the device from findDjiMic, the first wired/USB input, the first Bluetooth input,
     * then the first built-in input. USB_MIC and BLUETOOTH_MIC either find their kind or fall back
     * to InternalMic with a null device, which leaves routing to the system; SPECIFIC_DEVICE falls
     * back to AUTO.
     */
    private fun resolveInput(
        devices: List<AudioDeviceInfo>,
        selection: AudioInputSelection
    ): Pair<AudioDeviceInfo?, AudioInputDeviceState> {
        return when (selection.mode) {
            AudioInputMode.AUTO -> {
                // Priority 1: DJI Mic
                val dji = AudioDeviceClassifier.findDjiMic(devices)
                if (dji != null) {
                    Pair(dji, AudioInputDeviceState.DjiMicLocked(dji))
                }
                // Priority 2: Generic external/wired mic
                else {
                    val externalMic = devices.firstOrNull { AudioDeviceClassifier.isExternalWiredOrUsbInput(it) }
                    if (externalMic != null) {
                        Pair(externalMic, AudioInputDeviceState.ExternalMicActive(externalMic))
                    }
                    // Priority 3: Bluetooth Mic
                    else {
                        val btMic = devices.firstOrNull { AudioDeviceClassifier.isBluetoothInput(it) }
                        if (btMic != null) {
                            Pair(btMic, AudioInputDeviceState.BluetoothMicActive(btMic))
                        }
                        // Priority 4: Internal Mic
                        else {
                            val internal = devices.firstOrNull { AudioDeviceClassifier.isBuiltinInput(it) }
                            // This step also covers an empty device list: internal is null and the
                            // state is still InternalMic.
                            Pair(internal, AudioInputDeviceState.InternalMic)
                        }
                    }
                }
            }
            AudioInputMode.BUILTIN_MIC -> {
                val internal = devices.firstOrNull { AudioDeviceClassifier.isBuiltinInput(it) }
                Pair(internal, AudioInputDeviceState.InternalMic)
            }
            // findDjiMic is preferred over other wired/USB inputs. isDjiDevice then picks the
            // state, so a generic external mic gets ExternalMicActive rather than DjiMicLocked.
            AudioInputMode.USB_MIC -> {
                // Try to find DJI first, fall back to any external wired/USB mic
                val usb = AudioDeviceClassifier.findDjiMic(devices)
                    ?: devices.firstOrNull { AudioDeviceClassifier.isExternalWiredOrUsbInput(it) }

                if (usb != null) {
                    if (AudioDeviceClassifier.isDjiDevice(usb)) {
                        Pair(usb, AudioInputDeviceState.DjiMicLocked(usb))
                    } else {
                        Pair(usb, AudioInputDeviceState.ExternalMicActive(usb))
                    }
                } else {
                    // Fallback to internal mic
                    Log.w(tag, "Preferred USB/external mic unavailable. Falling back to internal mic.")
                    Pair(null, AudioInputDeviceState.InternalMic)
                }
            }
            AudioInputMode.BLUETOOTH_MIC -> {
                val bt = devices.firstOrNull { AudioDeviceClassifier.isBluetoothInput(it) }
                if (bt != null) {
                    Pair(bt, AudioInputDeviceState.BluetoothMicActive(bt))
                } else {
                    Log.w(tag, "Preferred Bluetooth mic unavailable. Falling back to internal mic.")
                    Pair(null, AudioInputDeviceState.InternalMic)
                }
            }
            AudioInputMode.SPECIFIC_DEVICE -> {
                // Matches the persisted id against the current device ids. An id belonging to an
                // unplugged device finds nothing.
                val deviceId = selection.selectedDeviceId
                val matched = devices.firstOrNull { it.id == deviceId }
                if (matched != null) {
                    // The order of checks decides the state: isDjiDevice first, then Bluetooth,
                    // then built-in, and anything else counts as a generic external mic.
                    val state = when {
                        AudioDeviceClassifier.isDjiDevice(matched) -> AudioInputDeviceState.DjiMicLocked(matched)
                        AudioDeviceClassifier.isBluetoothInput(matched) -> AudioInputDeviceState.BluetoothMicActive(matched)
                        AudioDeviceClassifier.isBuiltinInput(matched) -> AudioInputDeviceState.InternalMic
                        else -> AudioInputDeviceState.ExternalMicActive(matched)
                    }
                    Pair(matched, state)
                } else {
                    Log.w(tag, "Specific device $deviceId not found. Falling back to AUTO.")
                    // The recursion is at most one level deep, since AUTO never recurses. Example:
                    // saved id 7 while devices 3 and 5 are connected logs a warning and resolves
                    // as AUTO.
                    resolveInput(devices, AudioInputSelection(AudioInputMode.AUTO))
                }
            }
        }
    }

    /**
     * AUTO and BLUETOOTH share one chain: findSamsungBuds, then the first Bluetooth media output.
     * Both end in PhoneSpeaker. AUTO pairs it with the first built-in output, while BLUETOOTH
     * pairs it with a null device.
     */
    private fun resolveOutput(
        devices: List<AudioDeviceInfo>,
        selection: AudioOutputSelection
    ): Pair<AudioDeviceInfo?, AudioOutputDeviceState> {
        return when (selection.mode) {
            AudioOutputMode.AUTO -> {
                // Priority 1: Samsung Buds
                val buds = AudioDeviceClassifier.findSamsungBuds(devices)
                if (buds != null) {
                    Pair(buds, AudioOutputDeviceState.SamsungBudsConnected(buds))
                }
                // Priority 2: Generic Bluetooth media output
                else {
                    val btAudio = devices.firstOrNull { AudioDeviceClassifier.isBluetoothMediaOutput(it) }
                    if (btAudio != null) {
                        Pair(btAudio, AudioOutputDeviceState.BluetoothAudioConnected(btAudio))
                    }
                    // Priority 3: Internal Speaker
                    else {
                        val speaker = devices.firstOrNull { AudioDeviceClassifier.isBuiltinOutput(it) }
                        Pair(speaker, AudioOutputDeviceState.PhoneSpeaker)
                    }
                }
            }
            AudioOutputMode.PHONE_SPEAKER -> {
                val speaker = devices.firstOrNull { AudioDeviceClassifier.isBuiltinOutput(it) }
                Pair(speaker, AudioOutputDeviceState.PhoneSpeaker)
            }
            AudioOutputMode.BLUETOOTH -> {
                val buds = AudioDeviceClassifier.findSamsungBuds(devices)
                if (buds != null) {
                    Pair(buds, AudioOutputDeviceState.SamsungBudsConnected(buds))
                } else {
                    val btAudio = devices.firstOrNull { AudioDeviceClassifier.isBluetoothMediaOutput(it) }
                    if (btAudio != null) {
                        Pair(btAudio, AudioOutputDeviceState.BluetoothAudioConnected(btAudio))
                    } else {
                        Log.w(tag, "Preferred Bluetooth output unavailable. Falling back to speaker.")
                        Pair(null, AudioOutputDeviceState.PhoneSpeaker)
                    }
                }
            }
            AudioOutputMode.SPECIFIC_DEVICE -> {
                val deviceId = selection.selectedDeviceId
                val matched = devices.firstOrNull { it.id == deviceId }
                if (matched != null) {
                    val state = when {
                        // isBudsDevice is checked before the generic Bluetooth media test, so a
                        // match gets SamsungBudsConnected. Devices matching none of the checks
                        // become ExternalAudioConnected.
                        AudioDeviceClassifier.isBudsDevice(matched) -> AudioOutputDeviceState.SamsungBudsConnected(matched)
                        AudioDeviceClassifier.isBluetoothMediaOutput(matched) -> AudioOutputDeviceState.BluetoothAudioConnected(matched)
                        AudioDeviceClassifier.isBuiltinOutput(matched) -> AudioOutputDeviceState.PhoneSpeaker
                        else -> AudioOutputDeviceState.ExternalAudioConnected(matched)
                    }
                    Pair(matched, state)
                } else {
                    Log.w(tag, "Specific output device $deviceId not found. Falling back to AUTO.")
                    // The same one-level fallback as input resolution: a missing saved id resolves
                    // as AUTO.
                    resolveOutput(devices, AudioOutputSelection(AudioOutputMode.AUTO))
                }
            }
        }
    }

    /**
     * Tries candidate configurations in order and returns the first record that reaches
     * STATE_INITIALIZED, paired with the candidate that produced it, or null when none does.
     * External wired/USB mics get seven candidates, starting with 48 kHz stereo on the resolved
     * device and ending with two system-routed ones. Any other input, including a null device,
     * gets four, starting at 16 kHz mono. The chosen candidate's rate and channel count later
     * select the conversion path in the read loop.
     */
    private fun buildResilientAudioRecord(resolvedDevice: AudioDeviceInfo?): Pair<AudioRecord, AudioRecordCandidate>? {
        val isExternalMic = resolvedDevice != null && AudioDeviceClassifier.isExternalWiredOrUsbInput(resolvedDevice)

        val candidates = mutableListOf<AudioRecordCandidate>()

        if (isExternalMic) {
            // External USB mics: try stereo 48 kHz first.
            // Try specific VOICE_RECOGNITION routing first, then MIC, then VOICE_RECOGNITION mono, etc.
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Stereo USB (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.MIC, resolvedDevice, "48 kHz Stereo USB (MIC)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Mono USB (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.MIC, resolvedDevice, "48 kHz Mono USB (MIC)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "16 kHz Mono USB (VOICE_RECOGNITION)"))
            
            // Fallback system routing if specific USB routing / lock fails
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "48 kHz Stereo System Routing"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "16 kHz Mono System Routing"))
        } else {
            // Non-external inputs: 16 kHz mono first
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "16 kHz Mono (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.MIC, resolvedDevice, "16 kHz Mono (MIC)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Mono (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "16 kHz Mono System Routing"))
        }

        // Each failure stays local to its candidate. A non-positive minimum buffer size skips it,
        // a record that is not initialized is released, and an exception from building or locking
        // is logged before moving on.
        for (candidate in candidates) {
            try {
                val minBuf = AudioRecord.getMinBufferSize(candidate.sampleRate, candidate.channelMask, audioFormat)
                if (minBuf <= 0) {
                    Log.w(tag, "getMinBufferSize returned $minBuf for ${candidate.description}")
                    continue
                }
                
                // Buffer holds at least 4 chunks of 100 ms 16-bit samples
                val framesPer100Ms = candidate.sampleRate / 10
                // Worked example: 48 kHz stereo gives framesPer100Ms 4800 and 2 × 2 × 4800 × 4 =
                // 76800 bytes, which is 400 ms. 16 kHz mono gives 2 × 1 × 1600 × 4 = 12800 bytes.
                // The platform minimum wins if it is larger.
                val rawBufferSize = 2 * candidate.channelCount * framesPer100Ms * 4
                val optimizedBufferSize = max(minBuf, rawBufferSize)
                
                val builder = AudioRecord.Builder()
                    .setAudioSource(candidate.audioSource)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(candidate.sampleRate)
                            .setChannelMask(candidate.channelMask)
                            .build()
                    )
                    .setBufferSizeInBytes(optimizedBufferSize)

                val newRecord = builder.build()
                
                // Set explicit preferred AudioDevice for hardware native lock
                if (candidate.targetDevice != null) {
                    // The lock result is only logged. A refused preferred device does not
                    // disqualify the candidate; only the state check below does.
                    val locked = newRecord.setPreferredDevice(candidate.targetDevice)
                    Log.d(tag, "AudioRecord setPreferredDevice for ${candidate.description}: $locked")
                }
                
                // The record is returned without being started. The caller starts it and from then
                // on owns its release.
                if (newRecord.state == AudioRecord.STATE_INITIALIZED) {
                    Log.i(tag, "Successfully initialized AudioRecord with ${candidate.description}")
                    return Pair(newRecord, candidate)
                } else {
                    Log.w(tag, "AudioRecord state was not INITIALIZED for ${candidate.description}")
                    newRecord.release()
                }
            } catch (e: Exception) {
                Log.w(tag, "Candidate ${candidate.description} failed: ${e.message}")
            }
        }
        return null
    }

    // -------------------------------------------------------------------------
    // Recording control
    // -------------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    fun startCapture(scope: CoroutineScope) {
        // Full capture. If meter-only monitoring is running, startCaptureInternal stops it and
        // builds a new record for full capture.
        startCaptureInternal(scope, isMonitoring = false)
    }

    @SuppressLint("MissingPermission")
    fun startMonitoring(scope: CoroutineScope) {
        // Monitoring never downgrades an active full capture. It starts a session only when
        // nothing runs, or restarts one that is already monitoring-only.
        if (isRecording && !isMonitoringOnly) {
            // Already recording regular chunks, do nothing
            return
        }
        startCaptureInternal(scope, isMonitoring = true)
    }

    fun stopMonitoring() {
        // Stops only a meter-only session, so a full capture started elsewhere keeps running.
        if (isMonitoringOnly) {
            stopCaptureInternal()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startCaptureInternal(scope: CoroutineScope, isMonitoring: Boolean) {
        // A running capture in the same mode is kept as is. A mode switch stops the old record
        // first, because only one record and one read loop exist at a time.
        if (isRecording && isMonitoringOnly == isMonitoring) return
        if (isRecording) {
            stopCaptureInternal()
        }

        // Stored before building, so both stay set even if building or starting fails below.
        this.activeRecordingScope = scope
        this.isMonitoringOnly = isMonitoring

        // Uses the device from the last resolved state, which evaluateAudioDevices sets; init runs
        // it once before any capture can start.
        val resolvedDevice = _inputDeviceState.value.deviceInfo

        // Only a Bluetooth mic keeps the communication route; everything else runs in MODE_NORMAL
        if (_inputDeviceState.value !is AudioInputDeviceState.BluetoothMicActive) {
            enforceModeNormal()
        }

        // On failure no record is kept, isRecording stays false, and only the diagnostics status
        // reports the problem.
        val buildResult = buildResilientAudioRecord(resolvedDevice)
        if (buildResult == null) {
            Log.e(tag, "Critical: Could not initialize any AudioRecord candidate configuration!")
            _captureDiagnostics.value = _captureDiagnostics.value.copy(status = "Fehler: Initialisierung fehlgeschlagen")
            return
        }

        val (record, activeCandidate) = buildResult
        audioRecord = record
        
        // Track the device the record is actually routed to
        record.addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener { routingRecord ->
            val actualDevice = routingRecord.routedDevice
            val actualDeviceName = actualDevice?.productName?.toString() ?: "Standard"
            Log.d(tag, "Active AudioRecord routing changed: $actualDeviceName (Type: ${actualDevice?.type})")
            _captureDiagnostics.value = _captureDiagnostics.value.copy(deviceName = actualDeviceName)
        }, null)

        try {
            // If starting throws, the record is released and cleared right here. isRecording stays
            // false, so the read loop never launches.
            record.startRecording()
        } catch (e: Exception) {
            Log.e(tag, "Failed to startRecording() on AudioRecord", e)
            record.release()
            audioRecord = null
            _captureDiagnostics.value = _captureDiagnostics.value.copy(status = "Fehler: Start fehlgeschlagen")
            return
        }

        // Set before the loop launches, because the loop condition checks it on entry.
        isRecording = true

        // Replaces the whole diagnostics value rather than copying it, so levels and config from a
        // previous session do not carry over.
        _captureDiagnostics.value = AudioCaptureDiagnostics(
            activeSampleRate = activeCandidate.sampleRate,
            activeChannels = activeCandidate.channelCount,
            status = "Aufnahme aktiv",
            deviceName = resolvedDevice?.productName?.toString() ?: if (activeCandidate.targetDevice != null) "Gesperrt" else "System-Standard",
            isSignalDetected = false,
            dbfs = AudioMath.MIN_DBFS,
            activeCandidateConfig = activeCandidate.description
        )

        // Runs on Dispatchers.IO inside the caller's scope, so cancelling that scope also ends the
        // loop. The buffers below are allocated once and reused on every read.
        recordingJob = scope.launch(Dispatchers.IO) {
            val framesPer100Ms = activeCandidate.sampleRate / 10
            // One read holds 100 ms of interleaved samples: 48 kHz stereo gives 4800 × 2 = 9600
            // shorts, and 16 kHz mono gives 1600.
            val shortBuffer = ShortArray(framesPer100Ms * activeCandidate.channelCount)
            val floatBuffer16k = FloatArray(chunkSize)

            // Stereo buffers for side-by-side processing
            val leftFloat16k = FloatArray(chunkSize)
            val rightFloat16k = FloatArray(chunkSize)

            var consecutiveReadErrors = 0

            // Exits when the job is cancelled, when stopCaptureInternal clears isRecording, or
            // when the record reference is cleared.
            while (isActive && isRecording) {
                val currentRecord = audioRecord ?: break
                // read returns the number of shorts read or a negative error code. That count is
                // what every conversion below receives.
                val shortsRead = currentRecord.read(shortBuffer, 0, shortBuffer.size)

                if (shortsRead > 0) {
                    consecutiveReadErrors = 0

                    var monoCount: Int
                    var monoDbfs: Float
                    val leftSource: AudioSourceDiagnostics
                    val rightSource: AudioSourceDiagnostics

                    // Only 48 kHz stereo takes the split path. 48 kHz mono and 16 kHz mono both go
                    // to the mono branch.
                    if (activeCandidate.sampleRate == AudioResampler.NATIVE_USB_SAMPLE_RATE && activeCandidate.channelCount == 2) {
                        // Stereo 48 kHz processing
                        _isStereoInputActive.value = true
                        
                        // Process Left and Right channels separately
                        val (leftCount, leftDbfs) = AudioResampler.extractAndDownsampleChannel(shortBuffer, shortsRead, 0, leftFloat16k)
                        // Channel indexes 0 and 1 pick the left and right interleaved samples into
                        // separate 16 kHz buffers. Each call returns a sample count and that
                        // channel's dBFS level.
                        val (rightCount, rightDbfs) = AudioResampler.extractAndDownsampleChannel(shortBuffer, shortsRead, 1, rightFloat16k)

                        // Level values
                        _speakerLeftDbfs.value = leftDbfs
                        // -52 dBFS is the one signal threshold, applied to each channel and to the
                        // mono level alike.
                        val leftHasSignal = leftDbfs > -52f
                        _isSpeakerLeftSignalDetected.value = leftHasSignal

                        _speakerRightDbfs.value = rightDbfs
                        val rightHasSignal = rightDbfs > -52f
                        _isSpeakerRightSignalDetected.value = rightHasSignal
                        leftSource = AudioSourceDiagnostics("Links", peakDbfs(leftFloat16k, leftCount), leftHasSignal)
                        rightSource = AudioSourceDiagnostics("Rechts", peakDbfs(rightFloat16k, rightCount), rightHasSignal)

                        // Emit side streams
                        if (!isMonitoringOnly) {
                            // Side streams are emitted only during full capture. copyOf gives each
                            // collector its own array, because these buffers are overwritten on
                            // the next read. A full 1600-sample chunk is copied whole; a shorter
                            // one is trimmed to its count.
                            if (leftCount > 0) {
                                val emitLeft = if (leftCount == chunkSize) leftFloat16k.copyOf() else leftFloat16k.copyOf(leftCount)
                                _speakerLeftFlow.emit(emitLeft)
                            }
                            if (rightCount > 0) {
                                val emitRight = if (rightCount == chunkSize) rightFloat16k.copyOf() else rightFloat16k.copyOf(rightCount)
                                _speakerRightFlow.emit(emitRight)
                            }
                        }

                        // Mono downmix for the primary audio stream
                        val monoStats = AudioResampler.processStereo48kToMono16k(shortBuffer, shortsRead, floatBuffer16k)
                        // The same interleaved read is mixed down separately for the primary
                        // stream, so the mono level is computed independently of the two channel
                        // levels.
                        monoCount = monoStats.first
                        monoDbfs = monoStats.second
                    } else {
                        // Mono path
                        _isStereoInputActive.value = false
                        
                        // 48 kHz mono is downsampled. Every other mono candidate is 16 kHz, so its
                        // samples are only converted to floats.
                        if (activeCandidate.sampleRate == AudioResampler.NATIVE_USB_SAMPLE_RATE) {
                            val monoStats = AudioResampler.downsample48kMonoTo16kFloats(shortBuffer, shortsRead, floatBuffer16k)
                            monoCount = monoStats.first
                            monoDbfs = monoStats.second
                        } else {
                            // Already 16 kHz Mono
                            monoDbfs = AudioMath.pcm16ToNormalizedFloats(shortBuffer, floatBuffer16k, shortsRead)
                            // Caps the count at the 1600-sample buffer. Example: a 1600-short read
                            // yields a full chunk, and a 900-short read yields a 900-sample chunk.
                            monoCount = min(shortsRead, floatBuffer16k.size)
                        }

                        // Update stereo state flows to regular mono levels for fallback
                        _speakerLeftDbfs.value = monoDbfs
                        // Without stereo input, both channel meters mirror the mono level, and
                        // both side flows get the same chunk below.
                        _speakerRightDbfs.value = monoDbfs
                        val hasSig = monoDbfs > -52f
                        _isSpeakerLeftSignalDetected.value = hasSig
                        _isSpeakerRightSignalDetected.value = hasSig
                        // The mono reading stands for both channels; the right one is labelled
                        // as not captured on its own, so the input does not count as stereo.
                        leftSource = AudioSourceDiagnostics("Mono", peakDbfs(floatBuffer16k, monoCount), hasSig)
                        rightSource = leftSource.copy(label = AudioCaptureDiagnostics.REASON_NOT_ACTIVE)

                        if (!isMonitoringOnly && monoCount > 0) {
                            val emit = if (monoCount == chunkSize) floatBuffer16k.copyOf() else floatBuffer16k.copyOf(monoCount)
                            // One copy is emitted on both side flows, so their collectors receive
                            // the same array instance.
                            _speakerLeftFlow.emit(emit)
                            _speakerRightFlow.emit(emit)
                        }
                    }

                    // Global/Primary mono stream calculations
                    _audioLevelDbfs.value = monoDbfs
                    val isPrimarySignalDetected = monoDbfs > -52f
                    _isSignalDetected.value = isPrimarySignalDetected

                    _captureDiagnostics.value = _captureDiagnostics.value.copy(
                        isSignalDetected = isPrimarySignalDetected,
                        dbfs = monoDbfs,
                        leftSource = leftSource,
                        rightSource = rightSource
                    )

                    // The meters above are updated in monitoring mode too. Only this emission and
                    // the side-stream emissions are skipped, which is the whole difference between
                    // monitoring and capture.
                    if (!isMonitoringOnly && monoCount > 0) {
                        val emitMono = if (monoCount == chunkSize) floatBuffer16k.copyOf() else floatBuffer16k.copyOf(monoCount)
                        _audioFlow.emit(emitMono)
                    }
                } else {
                    // Reads of zero or less count toward recovery. Any successful read resets the
                    // counter to zero.
                    consecutiveReadErrors++

                    // Log every failed read, and the record state every 25 failures
                    Log.w(tag, "AudioRecord.read returned $shortsRead (Error: $consecutiveReadErrors)")
                    
                    // Every 25th consecutive failure adds the record's state and recording state
                    // to the log.
                    if (consecutiveReadErrors % 25 == 0) {
                        Log.e(tag, "Consecutive AudioRecord read errors reached $consecutiveReadErrors. State: ${currentRecord.state}, RecordingState: ${currentRecord.recordingState}")
                    }

                    // Recovery after sustained read errors
                    if (consecutiveReadErrors >= 50) {
                        // With the 20 ms pause after each failure, 50 failures take at least about
                        // a second. After a further 200 ms the loop re-resolves devices and exits.
                        // evaluateAudioDevices restarts capture only if the resolved mic id
                        // changed; otherwise the failing record is stopped and released, so the
                        // state no longer claims a capture and the next start builds a new one.
                        Log.e(tag, "AudioRecord encountered sustained read errors ($consecutiveReadErrors). Triggering hardware re-evaluation.")
                        delay(200)
                        evaluateAudioDevices() // Re-resolves the input device and routing
                        if (audioRecord === currentRecord) stopCaptureInternal()
                        break
                    }
                    // Short pause so a failing record is not polled in a tight loop.
                    delay(20)
                }
            }
        }
    }

    /**
     * Peak level in dBFS of the first count samples of a 16 kHz float buffer.
     */
    private fun peakDbfs(buffer: FloatArray, count: Int): Float {
        var peak = 0f
        for (i in 0 until min(count, buffer.size)) peak = max(peak, abs(buffer[i]))
        return AudioMath.calculateDbfsFromRms(peak)
    }

    /**
     * Stops whichever mode is active, full capture or monitoring.
     */
    fun stopCapture() {
        stopCaptureInternal()
    }

    private fun stopCaptureInternal() {
        // Flags are cleared first, so the loop condition fails at its next check even before
        // cancellation takes effect.
        isRecording = false
        isMonitoringOnly = false
        recordingJob?.cancel()
        recordingJob = null
        try {
            // stop and release share one try. The finally block clears the reference and resets
            // every meter to its idle value (-100 dBFS, no signal, mono) even when either call
            // throws.
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.e(tag, "Error releasing AudioRecord", e)
        } finally {
            audioRecord = null
            _audioLevelDbfs.value = AudioMath.MIN_DBFS
            _speakerLeftDbfs.value = AudioMath.MIN_DBFS
            _speakerRightDbfs.value = AudioMath.MIN_DBFS
            _isSignalDetected.value = false
            _isSpeakerLeftSignalDetected.value = false
            _isSpeakerRightSignalDetected.value = false
            _isStereoInputActive.value = false
            // Diagnostics keep the last rate, channel count and device name. Only status, signal
            // flag, level and the two channel readings are reset.
            _captureDiagnostics.value = _captureDiagnostics.value.copy(
                status = "Inaktiv",
                isSignalDetected = false,
                dbfs = AudioMath.MIN_DBFS,
                leftSource = AudioSourceDiagnostics(),
                rightSource = AudioSourceDiagnostics()
            )
        }
    }

    /**
     * Final cleanup: stops capture, forgets the restart scope and unregisters the device callback,
     * so later device changes no longer trigger evaluation. Unregister errors are only logged.
     */
    fun teardown() {
        stopCaptureInternal()
        activeRecordingScope = null
        try {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
        } catch (e: Exception) {
            Log.e(tag, "Error unregistering AudioDeviceCallback", e)
        }
    }
}
