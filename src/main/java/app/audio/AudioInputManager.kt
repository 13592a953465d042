/*
 * Manages a shared audio session for recording on Android. It claims and releases transient
 * voice-communication audio focus, puts the device into communication mode with speakerphone and
 * Bluetooth SCO, holds a timed partial wake lock, and reports the current input and output
 * devices. One instance is obtained through getOrCreate: setup() registers a headset-plug
 * receiver, activate() checks the audio mode and requests focus, and deactivate() or clean() undo
 * that work. Focus changes from either the API 26 request or the legacy listener all reach
 * onAudioFocusChange, which flips isActive and reports losses through the error callback.
 * isActive, focusRequest and wakeLock together record whether focus is held and what must still be
 * released.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.util.Locale

/**
 * The constructor is private, so every caller shares the instance held in the companion. The
 * context is kept for the instance's lifetime and used for system services and for registering
 * receivers.
 */
class AudioInputManager private constructor(private val context: Context?) {
    companion object {
        /**
         * Set once, by the first getOrCreate call that passes a non-null context, and never
         * cleared here, not even by clean().
         */
        private var instance: AudioInputManager? = null

        /**
         * Synchronized so that concurrent first calls cannot create two instances.
         */
        @Synchronized
        fun getOrCreate(context: Context?): AudioInputManager {
            // A context passed after the instance exists is ignored. The first call must pass a
            // non-null context; otherwise instance is still null and the !! below throws
            // NullPointerException.
            if (instance == null && context != null) {
                instance = AudioInputManager(context)
            }
            return instance!!
        }
    }

    /**
     * Assigned in init from the context. Every device query, mode change and focus call goes
     * through it.
     */
    private val audioManager: AudioManager

    // Audio focus request (API 26+)
    private var focusRequest: AudioFocusRequest? = null

    // Listener of legacy focus requests (before API 26); abandonAudioFocus releases focus by it
    private val legacyListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
                onAudioFocusChange(focusChange)
            }

    // Wake lock for audio recording
    private var wakeLock: PowerManager.WakeLock? = null

    // Device configuration
    var isPreferBuiltInMic: Boolean = false

    /**
     * Set by activate() only when focus is granted and by onAudioFocusChange on gain or loss;
     * cleared by deactivate() and clean(). It does not by itself tell whether a focus request
     * object is still stored.
     */
    var isActive: Boolean = false
        private set

    /**
     * Invoked from the focus listener on a loss and from activate() on a denial, with the value
     * built by AudioError. clean() sets it back to null, so later focus changes report nothing.
     */
    private var errorCallback: ((Any) -> Unit)? = null

    // Hardware device connection listeners
    private val deviceReceivers: MutableList<BroadcastReceiver> = ArrayList()

    init {
        // The constructor is only reached from getOrCreate with a non-null context, so the cast
        // receives the platform AudioManager.
        audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d("TLAudioRecorderAudioManager", "TLAudioRecorderAudioManager initialized")
    }

    fun setErrorCallback(callback: (Any) -> Unit) {
        this.errorCallback = callback
    }

    /**
     * Unified method to manage audio focus (deactivate)
     */
    fun deactivate() {
        // Undoes activate() in order: stop SCO, give up focus, return to normal mode with
        // speakerphone off, release the wake lock, and clear isActive last. If any step throws,
        // the exception is rethrown and isActive stays true.
        Log.d("TLAudioRecorderAudioManager", "Deactivating audio manager with AudioFocusRequest")

        try {
            // Calling this when inactive only releases a wake lock that a focus loss left held,
            // which lets clean() and repeated calls be harmless.
            if (!isActive) {
                Log.d("TLAudioRecorderAudioManager", "Audio manager already inactive")
                releaseWakeLock()
                // The early return skips abandoning focus. After a focus loss, focusRequest can
                // still be stored, and only activate() or clean() release it.
                return
            }

            // Stop Bluetooth connection
            stopBluetoothSco()
            // Repeats the flag that stopBluetoothSco() already sets, and runs even if that stop
            // call failed and the failure was swallowed.
            audioManager.isBluetoothScoOn = false

            // Use AudioFocusRequest to abandon audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                // Clearing focusRequest afterwards makes a later activate() take the fresh-request
                // path instead of the re-request path.
                audioManager.abandonAudioFocusRequest(focusRequest!!)
                focusRequest = null
                Log.d("TLAudioRecorderAudioManager", "Audio focus abandoned with AudioFocusRequest API")
            } else {
                // Fallback for older versions
                audioManager.abandonAudioFocus(legacyListener)
                // Also taken on API 26+ whenever focusRequest is null.
                Log.d("TLAudioRecorderAudioManager", "Audio focus abandoned with legacy API")
            }

            // Restores the mode and speakerphone state that activate() switched to
            // MODE_IN_COMMUNICATION and true.
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false

            // Release Wake Lock
            releaseWakeLock()

            isActive = false
            Log.d("TLAudioRecorderAudioManager", "Audio manager deactivated successfully")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to deactivate audio manager: " + e.message)
            // Rethrown so the caller sees the failure. Steps after the failing one, including
            // releasing the wake lock, are skipped.
            throw e
        }
    }

    /**
     * Switch the preferred audio input device
     */
    fun setPreferredInput(deviceId: String? = null) {
        // Only changes routing flags on AudioManager; it does not touch focus, isActive or the
        // wake lock. Failures are logged and swallowed.
        Log.d("TLAudioRecorderAudioManager", "Setting preferred input device: $deviceId")

        try {
            // While this flag is true, any deviceId is ignored and only the built-in path runs.
            // The headset receiver and checkAudioMode clear the flag before calling in.
            if (isPreferBuiltInMic) {
                // Switch to built-in microphone
                audioManager.isBluetoothScoOn = false
                audioManager.mode = AudioManager.MODE_NORMAL
                Log.d("TLAudioRecorderAudioManager", "Switched to built-in microphone")
            } else {
                // Use specified device or the default one
                val targetDevice = deviceId ?: getDefaultInputDevice()

                // Without a deviceId, the target comes from getDefaultInputDevice, which yields
                // only wired_headset or unknown. Unknown, or any other string, matches no branch,
                // so nothing changes but the success log. Example: with no headset and deviceId
                // null, the target is unknown and routing is left as is.
                when (targetDevice) {
                    "bluetooth" -> {
                        Log.d("TLAudioRecorderAudioManager", "Starting Bluetooth SCO connection...")
                    }

                    "wired_headset" -> {
                        // Both the built-in and wired-headset choices clear the SCO flag and leave
                        // communication mode. While activate()'s MODE_IN_COMMUNICATION is set,
                        // this call moves the device back to MODE_NORMAL.
                        audioManager.isBluetoothScoOn = false
                        audioManager.mode = AudioManager.MODE_NORMAL
                        Log.d("TLAudioRecorderAudioManager", "Switched to wired headset microphone")
                    }
                }
            }

            Log.d("TLAudioRecorderAudioManager", "Preferred input device set successfully")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to set preferred input: " + e.message)
            // Don't throw exception, let recording continue with current device
        }
    }

    /**
     * Set up audio device connection observers
     */
    fun setup() {
        // Only registers the headset observer. It neither requests focus nor changes routing, so
        // it can run before activate(). Each call adds one more receiver to deviceReceivers.
        Log.d("TLAudioRecorderAudioManager", "Setting up audio manager")

        try {
            // Set up device connection observers
            registerDeviceObservers()
            Log.d("TLAudioRecorderAudioManager", "Audio manager setup completed")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to setup audio manager: " + e.message)
            throw e
        }
    }


    /**
     * Set up audio device connection observers
     */
    private fun registerDeviceObservers() {
        // Without a context, nothing is registered and the call produces nothing beyond this log.
        Log.d("TLAudioRecorderAudioManager", "Setting up device connection observers")
        try {
            val ctx = context
            if (ctx != null) {
                val headsetReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // The state extra is 1 on plug and 0 on unplug, and defaults to -1 here if
                        // absent. Only a plug is acted on, so unplugging leaves routing as it was.
                        if (Intent.ACTION_HEADSET_PLUG == intent?.action) {
                            val state = intent.getIntExtra("state", -1)
                            if (state == 1) {
                                // Headset connected
                                Log.d("TLAudioRecorderAudioManager", "Headset plugged in")
                                // Clearing isPreferBuiltInMic first is needed because
                                // setPreferredInput ignores its argument while that flag is set.
                                isPreferBuiltInMic = false
                                setPreferredInput("wired_headset")
                            }
                        }
                    }
                }
                val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
                
                try {
                    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering can deliver the
                    // current plug state at once and switch to the headset immediately.
                    ctx.registerReceiver(headsetReceiver, filter)
                    // Only receivers that registered successfully are recorded, so
                    // unregisterDeviceObservers never tries to unregister one that failed.
                    deviceReceivers.add(headsetReceiver)
                } catch (e: SecurityException) {
                    Log.e("TLAudioRecorderAudioManager", "Permission denied for headset receiver: " + e.message)
                }
                Log.d("TLAudioRecorderAudioManager", "Device connection observers setup completed")
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to setup device connection observers: " + e.message)
        }
    }


    /**
     * Stop Bluetooth SCO connection
     */
    private fun stopBluetoothSco() {
        // Failures are logged and swallowed, so deactivate(), resetPreferredInput() and clean()
        // carry on with their remaining steps.
        try {
            // stopBluetoothSco() is called even when the flag is off (a wired headset clears it),
            // so the SCO connection activate() started never stays requested; the flag is forced
            // off too.
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            Log.d("TLAudioRecorderAudioManager", "Bluetooth SCO connection stopped")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to stop Bluetooth SCO connection: " + e.message)
        }
    }

    private fun acquireWakeLock() {
        try {
            // Without a context, no wake lock is taken and activation still succeeds.
            val ctx = context ?: return
            val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Each call creates a new wake lock and replaces the field's reference. The re-request
            // path in activate() releases the old one first.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ExampleApp:AudioRecorderWakeLock"
            )
            // The timeout is 20 × 60 × 1000 = 1,200,000 ms. After that the system releases the
            // lock even if deactivate() is never called; releaseWakeLock then finds it not held
            // and only clears the field.
            wakeLock?.acquire(20 * 60 * 1000L /*20 minutes*/)
            Log.d("TLAudioRecorderAudioManager", "Wake Lock acquired for audio recording")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to acquire Wake Lock: " + e.message)
        }
    }

    /**
     * Copies the platform array into a list so callers can use firstOrNull. The flags select
     * inputs or outputs.
     */
    private fun getAudioDevices(flags: Int): List<AudioDeviceInfo> {
        return audioManager.getDevices(flags).toList()
    }

    /**
     * Check if audio mode indicates conflicts
     */
    private fun checkAudioMode() {
        // Run first by activate(), so a blocking mode stops activation before any mode,
        // speakerphone or focus change. Any exception, including the two thrown below, is rethrown
        // as a new IllegalStateException whose message carries the focus-check prefix.
        try {
            val currentMode = audioManager.mode
            Log.d("TLAudioRecorderAudioManager", "Current audio mode: $currentMode")

            when (currentMode) {
                // Returning here skips the Bluetooth and wired-headset checks below, unlike the
                // other allowed modes, which fall through to them.
                AudioManager.MODE_RINGTONE -> {
                    Log.w(
                        "TLAudioRecorderAudioManager",
                        "Audio mode indicates ringtone is playing, allowing recording to start"
                    )
                    // MODE_RINGTONE means ringtone is playing, but recording can still start
                    return
                }

                AudioManager.MODE_IN_CALL -> {
                    Log.e(
                        "TLAudioRecorderAudioManager",
                        "Audio mode indicates call is in progress, blocking recording"
                    )
                    throw IllegalStateException("Cannot start recording during active call (mode: $currentMode)")
                }

                // activate() sets this mode itself; it tells of another app's call only while
                // this manager is inactive and holds no request that lost focus for a while.
                AudioManager.MODE_IN_COMMUNICATION -> if (!isActive && focusRequest == null) {
                    // Example: after clean(), a first activate() finds focusRequest null and
                    // isActive false, so MODE_IN_COMMUNICATION left by another app blocks it.
                    // After a focus loss on API 26+, the stored request lets a second activate()
                    // pass.
                    Log.e(
                        "TLAudioRecorderAudioManager",
                        "Audio mode indicates communication is in progress, blocking recording"
                    )
                    throw IllegalStateException("Cannot start recording during communication (mode: $currentMode)")
                }

                AudioManager.MODE_NORMAL -> {
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Audio mode is normal or acceptable, allowing recording"
                    )
                }

                else -> {
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Audio mode is normal or acceptable, allowing recording"
                    )

                }
            }

            // Check for Bluetooth device connection status
            if (isBluetoothDeviceConnected()) {
                Log.d(
                    "TLAudioRecorderAudioManager",
                    "Bluetooth device detected, requires dynamic permission to switch to Bluetooth"
                )
                // Bluetooth is not enabled automatically here
            }

            // Auto-detect wired headphones
            if (audioManager.isWiredHeadsetOn) {
                Log.d(
                    "TLAudioRecorderAudioManager",
                    "Wired headset detected, automatically switching to external microphone"
                )
                // Clearing the built-in preference lets setPreferredInput act on wired_headset.
                // This overrides a preference the caller set before activate().
                isPreferBuiltInMic = false
                setPreferredInput("wired_headset")
            }
        } catch (e: Exception) {
            Log.w(
                "TLAudioRecorderAudioManager",
                "Failed to check current audio focus state: " + e.message
            )
            // Wrapping turns every failure, including the blocking checks above, into one
            // IllegalStateException, which activate() logs and rethrows.
            throw IllegalStateException("Failed to check audio focus state: " + e.message)
        }
    }


    /**
     * Each receiver is unregistered in its own try, so one failure does not stop the rest. The
     * list is cleared afterwards either way, so a second call does nothing.
     */
    private fun unregisterDeviceObservers() {
        Log.d("TLAudioRecorderAudioManager", "Cleaning up device connection observers")
        try {
            val ctx = context
            if (ctx != null) {
                for (receiver in deviceReceivers) {
                    try {
                        ctx.unregisterReceiver(receiver)
                    } catch (e: Exception) {
                        Log.w(
                            "TLAudioRecorderAudioManager",
                            "Failed to unregister receiver: " + e.message
                        )
                    }
                }
                deviceReceivers.clear()
                Log.d("TLAudioRecorderAudioManager", "Device connection observers cleaned up")
            }
        } catch (e: Exception) {
            Log.e(
                "TLAudioRecorderAudioManager",
                "Failed to cleanup device connection observers: " + e.message
            )
        }
    }


    /**
     * Picks the reported input by precedence: on API 31+ the communication device matched among
     * inputs; then an SCO input while the SCO flag is on; then a wired-headset input while a
     * headset is reported; then the built-in mic; then the first input; then a fixed entry.
     * Example: with the SCO flag on but no SCO input listed, the fixed bluetooth map is returned
     * rather than falling through.
     */
    private fun resolveInputDevice(): Map<String, Any> {
        val inputDevices = getAudioDevices(AudioManager.GET_DEVICES_INPUTS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.let { commDevice ->
                val fromComm = inputDevices.firstOrNull {
                    // An input of the same type as the communication device counts as a match even
                    // when the ids differ.
                    it.id == commDevice.id || it.type == commDevice.type
                }
                if (fromComm != null) {
                    return describeDevice(fromComm)
                }
            }
        }

        if (audioManager.isBluetoothScoOn) {
            val bluetooth =
                inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            if (bluetooth != null) {
                return describeDevice(bluetooth)
            }
            return buildDeviceInfo("bluetooth", "Bluetooth", "Bluetooth")
        }

        if (audioManager.isWiredHeadsetOn) {
            val wired = inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
            if (wired != null) {
                return describeDevice(wired)
            }
            return buildDeviceInfo("wired_headset", "Wired headset", "Wired")
        }

        val builtIn = inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
        if (builtIn != null) {
            return describeDevice(builtIn)
        }

        // With no inputs listed at all, the fixed builtin_mic entry is returned, so the result
        // always carries the three keys.
        return inputDevices.firstOrNull()?.let(::describeDevice)
            ?: buildDeviceInfo("builtin_mic", "Built-in microphone", "BuiltIn")
    }

    /**
     * Uses the same communication-device step as for inputs, then the first output found by the
     * fixed priority order, then any output, then an unknown_output entry. Example: with an A2DP
     * device and the built-in speaker both listed, A2DP wins because it comes earlier in priority.
     */
    private fun resolveOutputDevice(): Map<String, Any> {
        val outputDevices = getAudioDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.let { commDevice ->
                val fromComm = outputDevices.firstOrNull {
                    it.id == commDevice.id || it.type == commDevice.type
                }
                if (fromComm != null) {
                    return describeDevice(fromComm)
                }
            }
        }

        val priority = listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        )

        // The outer loop runs over priority, not over devices, so the order of outputDevices only
        // decides among devices of the same type.
        for (type in priority) {
            val device = outputDevices.firstOrNull { it.type == type }
            if (device != null) {
                return describeDevice(device)
            }
        }

        return outputDevices.firstOrNull()?.let(::describeDevice)
            ?: buildDeviceInfo("unknown_output", "Unknown output", "Unknown")
    }

    /**
     * Only the wired-headset flag is consulted and Bluetooth is never returned, so
     * setPreferredInput without an id changes nothing unless a headset is reported.
     */
    private fun getDefaultInputDevice(): String {
        if (audioManager.isWiredHeadsetOn) {
            return "wired_headset"
        }
        return "unknown"
    }

    /**
     * Returns the same three keys as buildDeviceInfo, with the numeric platform id as a string.
     * Example: a built-in mic with a blank product name gets device_name BuiltIn.
     */
    private fun describeDevice(device: AudioDeviceInfo): Map<String, Any> {
        val type = deviceTypeName(device.type)
        val name = device.productName?.toString()?.takeIf { it.isNotBlank() } ?: type
        return mapOf(
            "device_id" to device.id.toString(),
            "device_name" to name,
            "device_type" to type
        )
    }

    /**
     * Groups platform types into the labels used in device_type. USB and line types count as
     * Wired, and any type not listed becomes Unknown.
     */
    private fun deviceTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BuiltIn"

        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth"

        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "Wired"

        // Kept separate from the first branch but mapped to the same BuiltIn label.
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "BuiltIn"

        else -> "Unknown"
    }

    /**
     * Used for fallbacks when no AudioDeviceInfo matches. The ids here are fixed words rather than
     * numeric platform ids.
     */
    private fun buildDeviceInfo(
        id: String,
        name: String,
        type: String
    ): Map<String, Any> = mapOf(
        "device_id" to id,
        "device_name" to name,
        "device_type" to type
    )

    /**
     * Handle audio focus changes
     */
    private fun onAudioFocusChange(focusChange: Int) {
        // Shared by the API 26 request listener and legacyListener, so both paths update the same
        // state. Only gain and the three loss codes are handled; any other code only logs.
        val currentMode = audioManager.mode
        Log.d(
            "TLAudioRecorderAudioManager",
            "Audio focus change detected: " + focusChange + ", current mode: " + currentMode
        )

        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d("TLAudioRecorderAudioManager", "Audio focus gained")
                // On gain only isActive changes; the mode check below only logs.
                isActive = true

                // If currently in normal mode, check if it's from ringtone finishing
                if (currentMode == AudioManager.MODE_NORMAL) {
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Audio focus regained after ringtone, recording can continue"
                    )
                }
            }

            // Permanent and both transient losses are treated as fatal for recording: the error
            // callback fires and isActive is cleared, but the stored focus request is kept.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                Log.e(
                    "TLAudioRecorderAudioManager",
                    "Audiomanager Audio focus lost transiently or permanently, stopping recording"
                )
                // Stop recording and notify user
                errorCallback?.invoke(
                    AudioError.focusLost(
                        IllegalStateException("Audio focus request denied, microphone may be in use by another app")
                    )
                )
                // isActive is cleared after the callback runs, so a callback that reads isActive
                // still sees true.
                isActive = false
            }

            // Ducking is handled the same way as the losses above: the same callback value, and
            // isActive is cleared.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.e(
                    "TLAudioRecorderAudioManager",
                    "Audiomanager Audio focus lost, can duck, stopping recording"
                )
                // Stop recording and notify user
                errorCallback?.invoke(
                    AudioError.focusLost(
                        IllegalStateException("Audio focus request denied, microphone may be in use by another app")
                    )
                )
                isActive = false
            }
        }
    }

    /**
     * Check if Bluetooth device is connected
     */
    private fun isBluetoothDeviceConnected(): Boolean {
        // A2DP inputs are counted too, and the SCO flag alone is enough. Any exception during the
        // query gives false.
        try {
            // Check if there are connected Bluetooth audio devices (using new API)
            val inputDevices = getAudioDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in inputDevices) {
                if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Bluetooth device connected (new method): " + device.productName
                    )
                    return true
                }
            }

            // Check if Bluetooth SCO mode is already enabled (indicates Bluetooth device might be connected)
            if (audioManager.isBluetoothScoOn) {
                Log.d(
                    "TLAudioRecorderAudioManager",
                    "Bluetooth SCO mode is enabled, determined that the Bluetooth device is connected"
                )
                return true
            }
        } catch (e: Exception) {
            // Ignore exception, return false
        }

        return false
    }

    /**
     * Release Wake Lock
     */
    private fun releaseWakeLock() {
        // Releases only a lock that is still held, which a timed-out lock is not, then always
        // drops the reference, so calling it twice is harmless.
        try {
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
                Log.d("TLAudioRecorderAudioManager", "Wake Lock released")
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to release Wake Lock: " + e.message)
        }
    }

    /**
     * linkedMapOf keeps key order: the nested input and output maps come first, then the input's
     * three keys copied to the top level. Any exception while resolving either device yields an
     * empty map, not a partial one.
     */
    fun getInputInfo(): Map<String, Any> {
        return try {
            val info = linkedMapOf<String, Any>()
            val input = resolveInputDevice()
            val output = resolveOutputDevice()

            info["input_device"] = input
            info["output_device"] = output

            // The empty-string fallbacks are not reached with the maps built here, which always
            // carry all three keys.
            info["device_id"] = input["device_id"] ?: ""
            info["device_name"] = input["device_name"] ?: ""
            info["device_type"] = input["device_type"] ?: ""

            info
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to get input info: " + e.message)
            emptyMap()
        }
    }

    /**
     * Stops SCO and returns to MODE_NORMAL but leaves speakerphone unchanged. activate()'s denial
     * path and clean() turn speakerphone off separately.
     */
    fun resetPreferredInput() {
        Log.d("TLAudioRecorderAudioManager", "Resetting preferred input device")

        try {
            stopBluetoothSco()
            audioManager.mode = AudioManager.MODE_NORMAL
            Log.d("TLAudioRecorderAudioManager", "Preferred input device reset")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to reset preferred input: " + e.message)
        }
    }

    /**
     * Check for other app audio conflicts
     * Only checked on Samsung/Google devices
     */
    fun checkOtherAppRecording() {
        // Use AudioManager to detect active audio recording configurations
        val sdkInt = Build.VERSION.SDK_INT
        // Only check specific devices and higher Android versions
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
        // Runs only on Samsung or Google devices at API level VANILLA_ICE_CREAM or higher;
        // elsewhere it just logs and returns. The only failure a caller sees is the conflict
        // IllegalStateException; any other error is logged and swallowed. The manufacturer is
        // lowercased with Locale.ROOT, so a match does not depend on case.
        val isSamsung = manufacturer.contains("samsung")
        val isGoogle = manufacturer.contains("google")
        val isSamsungOrGoogle = (isSamsung || isGoogle)
        val isHighVersion = sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM


        Log.d(
            "TLAudioRecorderAudioManager",
            "Other app audio conflict detection - Manufacturer: " + manufacturer + ", Check needed: " + isSamsungOrGoogle + ", Android version: " + sdkInt
        )

        if (isSamsungOrGoogle && isHighVersion) {
            // The sleep blocks the calling thread for 50 ms before the configurations are read.
            try {
                // Delay check for 50ms, wait for audio focus to stabilize
                Thread.sleep(50)
                // Get current active audio recording configurations
                val configurations = audioManager.activeRecordingConfigurations

                // While this app is recording, its own configuration is counted, so more than one is required
                val hasOtherAppsRecording = if (isActive) {
                    // Example: while active with 1 configuration, that one is taken as this app's
                    // own and no conflict is reported; with 2, the sources are inspected. While
                    // inactive, any configuration at all triggers the inspection.
                    configurations.size > 1
                } else {
                    configurations.size >= 1
                }

                Log.d(
                    "TLAudioRecorderAudioManager",
                    "[Other app recording detection] Active audio recording configurations: " + configurations.size + ", Current app recording state: active=" + isActive
                )

                if (hasOtherAppsRecording) {
                    // Check if there are configurations using microphone
                    for (config in configurations) {
                        // AudioRecordingConfiguration does not directly provide API to get package name
                        // But we can infer conflicts by checking audio source type
                        val audioSource = config.audioSource
                        // Only these three sources count. If every configuration uses another
                        // source, the method returns without throwing and without the no-conflict
                        // log.
                        if (audioSource == MediaRecorder.AudioSource.MIC || audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION || audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
                            Log.e(
                                "TLAudioRecorderAudioManager",
                                "[Other app recording detection] Detected another app using microphone, recording configurations: " + configurations.size
                            )
                            throw IllegalStateException("Microphone in use by another app")
                        }
                    }
                    return
                }


                Log.d(
                    "TLAudioRecorderAudioManager",
                    "[Other app recording detection] No audio conflict detected"
                )
            } catch (e: IllegalStateException) {
                // Rethrown as is so the conflict reaches the caller; the Exception branch below
                // would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                Log.w(
                    "TLAudioRecorderAudioManager",
                    "[Other app recording detection] Audio conflict detection process error: " + e.message
                )
            }
        } else {
            Log.d(
                "TLAudioRecorderAudioManager",
                "Skipping other app audio conflict detection (Check needed:" + isSamsungOrGoogle + ", Android16+:" + isHighVersion + ")"
            )
        }
    }


    /**
     * Unified method to manage audio focus (activate)
     */
    @Throws(Exception::class)
    fun activate() {
        // Order matters. The mode check can throw before anything changes; then any stored request
        // is torn down, the device is switched into communication mode with speakerphone and SCO,
        // and focus is requested last. Only a granted request sets isActive and takes the wake
        // lock.
        Log.d(
            "TLAudioRecorderAudioManager",
            "Activating audio manager with enhanced AudioFocusRequest"
        )

        try {
            // Check current audio mode
            checkAudioMode()

            // With a stored request, held or lost for a while, the old focus and wake lock are
            // released and the state cleared, then execution falls through to request focus again so the new
            // listener is bound. On the legacy path focusRequest is never stored, so a repeat call
            // while active takes the early return below instead.
            if (focusRequest != null) {
                Log.d(
                    "TLAudioRecorderAudioManager",
                    "Audio manager already active, re-requesting audio focus to update listener"
                )
                // Destroy old audio focus request and re-request to update listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(focusRequest!!)
                } else {
                    audioManager.abandonAudioFocus(legacyListener)
                }
                releaseWakeLock()
                isActive = false
                focusRequest = null
            } else if (isActive) {
                Log.d("TLAudioRecorderAudioManager", "Audio manager already active")
                return
            }

            // Switch to communication mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true

            // Activate Bluetooth connection
            audioManager.startBluetoothSco()
            // SCO is started and its flag set whether or not a Bluetooth device is connected.
            // deactivate() and resetPreferredInput() stop it again.
            audioManager.isBluetoothScoOn = true

            Log.d(
                "TLAudioRecorderAudioManager",
                "Audio mode set to MODE_IN_COMMUNICATION"
            )
            Log.d(
                "TLAudioRecorderAudioManager",
                "Current audio mode: " + audioManager.mode
            )

            // Use AudioFocusRequest on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                // Transient gain with delayed gain turned off means the request is answered at
                // once, granted or failed, rather than delayed.
                val newFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener { focusChange ->
                            onAudioFocusChange(focusChange)
                    }
                    .build()

                // Request audio focus
                val result = audioManager.requestAudioFocus(newFocusRequest)
                Log.d("TLAudioRecorderAudioManager", "Audio focus request result: $result")

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // The request is stored only when granted, so a denied request leaves
                    // focusRequest null and the next call takes the fresh path.
                    focusRequest = newFocusRequest
                    isActive = true
                    // Acquire Wake Lock to prevent device sleep during audio recording
                    acquireWakeLock()
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Audio manager activated successfully with AudioFocusRequest"
                    )
                } else {
                    // Undo the mode, speakerphone and SCO set above: deactivate() skips them while
                    // inactive.
                    resetPreferredInput()
                    audioManager.isSpeakerphoneOn = false
                    errorCallback?.invoke(
                        AudioError.requestDenied(
                            IllegalStateException("Audio focus request denied, microphone may be in use by another app")
                        )
                    )
                    // The error callback fires before the throw, so a caller gets both the
                    // callback and the exception. The outer catch logs and rethrows it.
                    throw Exception("Audio focus request denied")
                }
            } else {
                // Legacy fallback before API 26: no request object is stored, so abandonment later
                // uses abandonAudioFocus with the same listener.
                val result = audioManager.requestAudioFocus(
                    legacyListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // No request object is kept on this path, so isActive alone marks that focus
                    // is held, and a repeat call returns early.
                    isActive = true
                    acquireWakeLock()
                    Log.d(
                        "TLAudioRecorderAudioManager",
                        "Audio manager activated successfully with legacy API"
                    )
                } else {
                    // Undo the mode, speakerphone and SCO set above: deactivate() skips them while
                    // inactive.
                    resetPreferredInput()
                    audioManager.isSpeakerphoneOn = false
                    errorCallback?.invoke(
                        AudioError.requestDenied(
                            IllegalStateException("Audio focus request denied, microphone may be in use by another app")
                        )
                    )
                    throw Exception("Audio focus request denied")
                }
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to activate audio manager: " + e.message)
            throw e
        }
    }


    /**
     * Clean up resources and state
     */
    fun clean() {
        // Tears everything down in a fixed order: deactivate if active, abandon any focus still
        // held, release the wake lock, unregister receivers, reset flags and the callback, then
        // restore routing. The instance itself stays in place, so it can be set up and activated
        // again.
        Log.d(
            "TLAudioRecorderAudioManager",
            "#AudioService# " + AudioInputManager::class.java.simpleName + ".clean: ..."
        )
        try {
            if (isActive) {
                // deactivate() clears focusRequest when it abandons focus, so after it runs, the
                // else branch below abandons with legacyListener instead.
                deactivate()
            }

            // Abandon audio focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                try {
                    audioManager.abandonAudioFocusRequest(focusRequest!!)
                } catch (e: Exception) {
                    Log.w(
                        "TLAudioRecorderAudioManager",
                        "Failed to abandon audio focus request: " + e.message
                    )
                }
                focusRequest = null
            } else {
                try {
                    audioManager.abandonAudioFocus(legacyListener)
                } catch (e: Exception) {
                    Log.w(
                        "TLAudioRecorderAudioManager",
                        "Failed to abandon audio focus: " + e.message
                    )
                }
            }

            // Also held when a focus loss cleared isActive and deactivate() was skipped.
            releaseWakeLock()

            // Runs even if deactivate() was skipped. Receivers registered by setup() are removed
            // here and nowhere else.
            unregisterDeviceObservers()
            isActive = false
            // Resetting the preference and dropping the callback mean a reused instance does not
            // carry the previous session's preference or callback.
            isPreferBuiltInMic = false
            errorCallback = null

            // Reset audio manager state
            try {
                // resetPreferredInput already returns to MODE_NORMAL; this block also turns
                // speakerphone off, which that method does not.
                resetPreferredInput()
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
            } catch (e: Exception) {
                Log.w(
                    "TLAudioRecorderAudioManager",
                    "Failed to reset audio manager state: " + e.message
                )
            }

            Log.d(
                "TLAudioRecorderAudioManager",
                "#AudioService# " + AudioInputManager::class.java.simpleName + ".clean: done"
            )
        } catch (e: Exception) {
            Log.e(
                "TLAudioRecorderAudioManager",
                "#AudioService# " + AudioInputManager::class.java.simpleName + ".clean: error - " + e.message,
                e
            )
            // Force cleanup even if some steps fail
            isActive = false
            // If any step threw, later steps such as unregistering receivers may not have run.
            // Only isActive and focusRequest are forced back here.
            focusRequest = null
        }
    }
}
