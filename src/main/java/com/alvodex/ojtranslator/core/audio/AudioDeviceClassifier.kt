/*
 * Sorts Android audio devices into builtin, USB, wired, Bluetooth and other kinds, picks a
 * preferred external microphone and a preferred Bluetooth media output from a device list, and
 * turns raw names into German display labels. Each predicate checks isSource or isSink first, so a
 * device never passes a test meant for the other direction, even when its type matches.
 * toDescriptor combines the fallback name, direction, category and keyword checks into one
 * AudioDeviceDescriptor. The object holds no mutable state, so its methods can be called in any
 * order.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

object AudioDeviceClassifier {

    fun isUsbInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        return device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
    }

    /**
     * Broader input test used by findDjiMic. It accepts USB inputs plus wired headset, analog
     * line, digital line and dock sources. Builtin and Bluetooth inputs never pass.
     */
    fun isExternalWiredOrUsbInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        return isUsbInput(device) ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            device.type == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
            device.type == AudioDeviceInfo.TYPE_DOCK
    }

    fun isBuiltinInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        return device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
    }

    /**
     * TYPE_BLE_HEADSET also appears in isBluetoothMediaOutput, and the isSource or isSink check
     * decides which of the two tests it passes.
     */
    fun isBluetoothInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    }

    fun isBluetoothMediaOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_HEARING_AID
    }

    fun isBuiltinOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        return device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }

    fun isUsbOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        return device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
    }

    /**
     * Unlike the predicates, this ignores direction, so a builtin mic and a builtin speaker both
     * map to BUILTIN. Unlisted types, TYPE_DOCK among them, fall to OTHER even though
     * isExternalWiredOrUsbInput accepts docks.
     */
    fun classifyCategory(device: AudioDeviceInfo): AudioDeviceCategory {
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            -> AudioDeviceCategory.BUILTIN

            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
            -> AudioDeviceCategory.USB

            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLE_BROADCAST,
            -> AudioDeviceCategory.BLUETOOTH

            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_AUX_LINE,
            -> AudioDeviceCategory.WIRED

            else -> AudioDeviceCategory.OTHER
        }
    }

    fun toDescriptor(device: AudioDeviceInfo): AudioDeviceDescriptor {
        // A null or blank productName falls back to a label chosen by type. For example, a USB
        // device with a blank name gets "USB-Audio", and an unlisted type with id 7 gets
        // "Audio-Geraet (7)".
        val name = device.productName?.toString()?.takeIf { it.isNotBlank() } ?: when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Internes Mikrofon"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Telefon-Lautsprecher"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            -> "USB-Audio"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Externes Headset / Dongle"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            -> "Bluetooth-Geraet"
            else -> "Audio-Geraet (${device.id})"
        }
        // Any device that is not a source is reported as OUTPUT.
        return AudioDeviceDescriptor(
            id = device.id,
            displayName = name,
            type = device.type,
            direction = if (device.isSource) AudioDirection.INPUT else AudioDirection.OUTPUT,
            category = classifyCategory(device),
            isDjiDevice = isDjiDevice(device),
            isSamsungBuds = isBudsDevice(device),
        )
    }

    /**
     * Keywords match as case-insensitive substrings, so short ones such as "rx" or "mic" also
     * match inside longer words of a product name.
     */
    private val DJI_KEYWORDS = listOf("dji", "wireless", "mic", "receiver", "rx", "transmitter", "tx", "adapter")
    private val BUDS_KEYWORDS = listOf("buds", "galaxy", "samsung")

    /**
     * A missing product name becomes empty, so it matches no keyword.
     */
    fun isDjiDevice(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        val name = device.productName?.toString().orEmpty()
        return DJI_KEYWORDS.any { name.contains(it, ignoreCase = true) }
    }

    fun isBudsDevice(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        val name = device.productName?.toString().orEmpty()
        return BUDS_KEYWORDS.any { name.contains(it, ignoreCase = true) }
    }

    /**
     * Searches external wired or USB inputs in tiers and returns the first device, in iteration
     * order, from the highest tier that has one. The tiers are: names containing the first keyword
     * of the list, then names containing wireless, mic, receiver or rx, then any USB input, then
     * any external input. For example, with a USB input named "Audio Adapter" listed before a
     * wired input named "Wireless RX", the second tier returns the wired one. It returns null when
     * there is no external input.
     */
    fun findDjiMic(devices: Iterable<AudioDeviceInfo>): AudioDeviceInfo? {
        val inputs = devices.filter { isExternalWiredOrUsbInput(it) }
        inputs.firstOrNull { device ->
            val name = device.productName?.toString().orEmpty()
            name.contains("dji", ignoreCase = true)
        }?.let { return it }

        inputs.firstOrNull { device ->
            val name = device.productName?.toString().orEmpty()
            name.contains("wireless", ignoreCase = true) || name.contains("mic", ignoreCase = true) ||
                name.contains("receiver", ignoreCase = true) || name.contains("rx", ignoreCase = true)
        }?.let { return it }

        inputs.firstOrNull { isUsbInput(it) }?.let { return it }
        return inputs.firstOrNull()
    }

    /**
     * Runs the same tiered search over Bluetooth media outputs: names containing "buds", then
     * names with the other two keywords, then the first Bluetooth media output, or null if there
     * is none.
     */
    fun findSamsungBuds(devices: Iterable<AudioDeviceInfo>): AudioDeviceInfo? {
        val outputs = devices.filter { isBluetoothMediaOutput(it) }
        outputs.firstOrNull { device ->
            val name = device.productName?.toString().orEmpty()
            name.contains("buds", ignoreCase = true)
        }?.let { return it }

        outputs.firstOrNull { device ->
            val name = device.productName?.toString().orEmpty()
            name.contains("galaxy", ignoreCase = true) || name.contains("samsung", ignoreCase = true)
        }?.let { return it }

        return outputs.firstOrNull()
    }

    /**
     * A preferred input always gets the fixed label, whatever its name. Otherwise the checks run
     * in order, so a name containing both "Bluetooth" and "USB" gets the Bluetooth label. A null
     * or blank name gives the internal-mic label, and any other name is returned unchanged.
     */
    fun formatInputLabel(deviceName: String?, isPreferred: Boolean): String {
        if (isPreferred) return "DJI Mic (USB)"
        return when {
            deviceName?.contains("Buds", ignoreCase = true) == true ->
                "Bluetooth-Headset"
            deviceName?.contains("Bluetooth", ignoreCase = true) == true ->
                "Bluetooth-Headset"
            deviceName?.contains("USB", ignoreCase = true) == true ->
                "USB-Mikrofon"
            deviceName.isNullOrBlank() -> "Internes Mikrofon"
            else -> deviceName
        }
    }

    /**
     * isA2dp takes precedence over the name, so an A2DP device named "Speaker" still gets a
     * Bluetooth label. Only non-A2DP names are checked for speaker words, and a null or blank name
     * gives the generic speaker label.
     */
    fun formatOutputLabel(deviceName: String?, isA2dp: Boolean): String {
        return when {
            isA2dp && deviceName?.contains("Buds", ignoreCase = true) == true -> "Galaxy Buds"
            isA2dp -> "Bluetooth-Kopfh\u00f6rer"
            deviceName?.contains("Speaker", ignoreCase = true) == true -> "Telefon-Lautsprecher"
            deviceName?.contains("Lautsprecher", ignoreCase = true) == true -> "Telefon-Lautsprecher"
            deviceName.isNullOrBlank() -> "Lautsprecher"
            else -> deviceName
        }
    }
}
