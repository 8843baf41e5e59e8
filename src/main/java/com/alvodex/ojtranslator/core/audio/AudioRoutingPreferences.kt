/*
 * Persists the chosen input and output routing (a mode, a device id and a device name) as flat
 * entries through an AudioRoutingStorage. Production code uses SharedPreferences and other code
 * can supply a map. A load falls back to AUTO mode and no device when keys are missing or hold an
 * unknown mode name. Each save writes its three keys through separate storage calls.
 */
package com.alvodex.ojtranslator.core.audio

import android.content.Context

class AudioRoutingPreferences(private val storage: AudioRoutingStorage) {
    
    companion object {
        private const val PREFS_NAME = "ojt_audio_routing_prefs"
        
        private const val KEY_INPUT_MODE = "audio_input_mode"
        private const val KEY_INPUT_DEVICE_ID = "audio_input_device_id"
        private const val KEY_INPUT_DEVICE_NAME = "audio_input_device_name"
        
        private const val KEY_OUTPUT_MODE = "audio_output_mode"
        private const val KEY_OUTPUT_DEVICE_ID = "audio_output_device_id"
        private const val KEY_OUTPUT_DEVICE_NAME = "audio_output_device_name"

        /**
         * Opens a private preferences file under the fixed name and wraps it in the
         * SharedPreferences-backed storage.
         */
        fun fromContext(context: Context): AudioRoutingPreferences {
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return AudioRoutingPreferences(SharedPreferencesAudioRoutingStorage(sp))
        }
    }

    fun loadInputSelection(): AudioInputSelection {
        // A null result, for instance a null kept in the in-memory store, also falls back to AUTO.
        val modeStr = storage.getString(KEY_INPUT_MODE, AudioInputMode.AUTO.name) ?: AudioInputMode.AUTO.name
        // valueOf throws for a name with no matching constant, and the catch turns that into AUTO.
        val mode = try {
            AudioInputMode.valueOf(modeStr)
        } catch (e: Exception) {
            AudioInputMode.AUTO
        }
        val deviceIdRaw = storage.getInt(KEY_INPUT_DEVICE_ID, -1)
        // -1 marks "no device"; any negative value reads as null, while id 0 is kept.
        val deviceId = if (deviceIdRaw >= 0) deviceIdRaw else null
        val deviceName = storage.getString(KEY_INPUT_DEVICE_NAME, null)

        return AudioInputSelection(mode, deviceId, deviceName)
    }

    fun saveInputSelection(selection: AudioInputSelection) {
        storage.putString(KEY_INPUT_MODE, selection.mode.name)
        // A null id is stored as -1 so that the load sentinel round-trips it.
        storage.putInt(KEY_INPUT_DEVICE_ID, selection.selectedDeviceId ?: -1)
        // With SharedPreferences, a null value removes the key, so a later load returns null.
        storage.putString(KEY_INPUT_DEVICE_NAME, selection.selectedDeviceName)
    }

    /**
     * Mirrors loadInputSelection with the output keys and AudioOutputMode.
     */
    fun loadOutputSelection(): AudioOutputSelection {
        val modeStr = storage.getString(KEY_OUTPUT_MODE, AudioOutputMode.AUTO.name) ?: AudioOutputMode.AUTO.name
        val mode = try {
            AudioOutputMode.valueOf(modeStr)
        } catch (e: Exception) {
            AudioOutputMode.AUTO
        }
        val deviceIdRaw = storage.getInt(KEY_OUTPUT_DEVICE_ID, -1)
        val deviceId = if (deviceIdRaw >= 0) deviceIdRaw else null
        val deviceName = storage.getString(KEY_OUTPUT_DEVICE_NAME, null)

        return AudioOutputSelection(mode, deviceId, deviceName)
    }

    fun saveOutputSelection(selection: AudioOutputSelection) {
        storage.putString(KEY_OUTPUT_MODE, selection.mode.name)
        storage.putInt(KEY_OUTPUT_DEVICE_ID, selection.selectedDeviceId ?: -1)
        storage.putString(KEY_OUTPUT_DEVICE_NAME, selection.selectedDeviceName)
    }
}
