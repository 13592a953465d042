/*
 * Coordinates the Android audio session around voice recording: before recording it checks the
 * current audio mode, switches to communication mode with the speakerphone and Bluetooth SCO
 * requested, requests transient audio focus and holds a partial wake lock while focus is held. The
 * focus listener reports losses through the error callback and clears focusGranted, and
 * focusRequest, focusGranted and wakeLock are the shared state that activate(),
 * handleFocusChange(), deactivate() and release() read and reset. The expected order is
 * getInstance(), setup() to register the headset receiver, setErrorCallback(), then activate(),
 * with deactivate() or release() to undo it. checkOtherAppAudioConflict() can be called separately
 * to refuse recording when another microphone client is active.
 */
package app.audio

import android.annotation.SuppressLint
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

/**
 * Built only through getInstance(); the private constructor keeps one shared instance per process,
 * so all callers see the same focus, wake-lock and receiver state.
 */
class AudioRecorderManager private constructor(context: Context?) {
    private val context = context
    /**
     * A null context makes this cast throw, so construction needs a non-null context. getInstance()
     * only calls the constructor with a non-null one.
     */
    private val audioManager =
        context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * True from a granted focus request until deactivate(), release() or a focus loss in
     * handleFocusChange().
     */
    private var focusGranted = false
    /**
     * When true, setPreferredInput() ignores its argument and selects the built-in path; a headset
     * plug or checkAudioMode() clears it, and release() resets it to false.
     */
    private var useBuiltInMic = false
    /**
     * Non-null only on API 26+ after a granted request, and kept after a focus loss so a later
     * AUDIOFOCUS_GAIN or release() can still use it; deactivate() and release() set it back to
     * null.
     */
    private var focusRequest: android.media.AudioFocusRequest? = null
    /** The listener of legacy focus requests, so abandonAudioFocus() releases the focus it holds. */
    private val legacyFocusListener = android.media.AudioManager.OnAudioFocusChangeListener { focusChange ->
        this.handleFocusChange(focusChange)
    }
    /**
     * Invoked on focus denial in activate() and on each loss in handleFocusChange(); release()
     * clears it, so no loss is reported after release.
     */
    private var errorCallback: ((AudioError) -> Unit)? = null
    /**
     * Replaced on each acquireWakeLock() call; releaseWakeLock() must run first or the older lock
     * object is dropped while still held.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    
    // 监听设备插拔状态
    private val deviceReceivers = mutableListOf<BroadcastReceiver>()
    
    init {
        Log.d("TLAudioRecorderAudioManager", "TLAudioRecorderAudioManager initialized")
    }
    
    fun activate() {
        Log.d("TLAudioRecorderAudioManager", "Activating audio manager with enhanced AudioFocusRequest")
        try {
            // Runs before the mode is changed below. It throws during a call, or during
            // communication while this manager holds no focus nor focus request, and activate()
            // rethrows that.
            this.checkAudioMode()
            // On API 26+, a request that is held, or was lost for a while, is abandoned with its
            // wake lock and requested again, so the request carries the listener built below. On
            // the legacy path focusRequest is null, so an active manager returns early instead.
            if (this.focusRequest != null) {
                Log.d("TLAudioRecorderAudioManager", "Audio manager already active, re-requesting audio focus to update listener")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.audioManager.abandonAudioFocusRequest(this.focusRequest!!)
                } else {
                    @Suppress("DEPRECATION")
                    this.audioManager.abandonAudioFocus(this.legacyFocusListener)
                }
                this.releaseWakeLock()
                this.focusGranted = false
                this.focusRequest = null
            } else if (this.focusGranted) {
                Log.d("TLAudioRecorderAudioManager", "Audio manager already active")
                return
            }
            
            // The mode is set only after checkAudioMode() has passed, so checkAudioMode() sees the
            // mode left by other apps or by an earlier activation rather than this one.
            this.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            this.audioManager.isSpeakerphoneOn = true
            this.audioManager.startBluetoothSco()
            this.audioManager.isBluetoothScoOn = true
            Log.d("TLAudioRecorderAudioManager", "Audio mode set to MODE_IN_COMMUNICATION")
            Log.d("TLAudioRecorderAudioManager", "Current audio mode: ${this.audioManager.mode}")
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                
                // A transient gain with delayed gain disabled, so the result is either granted or
                // failed and the code only needs to test for AUDIOFOCUS_REQUEST_GRANTED.
                val request = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener { focusChange ->
                        this.handleFocusChange(focusChange)
                    }
                    .build()
                
                // The request is stored in focusRequest only when granted, so a denied request
                // never has to be abandoned.
                val result = this.audioManager.requestAudioFocus(request)
                Log.d("TLAudioRecorderAudioManager", "Audio focus request result: $result")
                
                // On denial the mode, speakerphone and SCO set above are undone, the error callback
                // fires, then the exception is logged and rethrown by the outer catch. focusGranted
                // stays false and no wake lock is taken.
                if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    this.focusRequest = request
                    this.focusGranted = true
                    this.acquireWakeLock()
                    Log.d("TLAudioRecorderAudioManager", "Audio manager activated successfully with AudioFocusRequest")
                } else {
                    this.resetPreferredInput()
                    this.audioManager.isSpeakerphoneOn = false
                    this.errorCallback?.invoke(AudioError.requestDenied(IllegalStateException("Audio focus request denied, microphone may be in use by another app")))
                    throw Exception("Audio focus request denied")
                }
                
            } else {
                // The legacy request is tied to legacyFocusListener on the voice-call stream;
                // focusRequest stays null on this path, so later abandon calls go through the same
                // listener.
                @Suppress("DEPRECATION")
                val result = this.audioManager.requestAudioFocus(this.legacyFocusListener, android.media.AudioManager.STREAM_VOICE_CALL, android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                
                if (result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    this.focusGranted = true
                    this.acquireWakeLock()
                    Log.d("TLAudioRecorderAudioManager", "Audio manager activated successfully with legacy API")
                } else {
                    this.resetPreferredInput()
                    this.audioManager.isSpeakerphoneOn = false
                    this.errorCallback?.invoke(AudioError.requestDenied(IllegalStateException("Audio focus request denied, microphone may be in use by another app")))
                    throw Exception("Audio focus request denied")
                }
            }
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to activate audio manager: ${e.message}")
            throw e
        }
    }
    
    /**
     * 检测当前音频模式，支持铃声播放期间的录音
     */
    private fun checkAudioMode() {
        // Every exception, including the IllegalStateException thrown for a call, is caught below
        // and rethrown as a new IllegalStateException. For example, during a call activate() sees
        // the message "Failed to check audio focus state: Cannot start recording during active
        // call (mode: 2)".
        try {
            val currentMode = audioManager.mode
            Log.d("TLAudioRecorderAudioManager", "Current audio mode: $currentMode")
            
            when (currentMode) {
                // A ringtone does not block recording; only a call, or a communication session
                // that this manager does not own, does.
                android.media.AudioManager.MODE_RINGTONE -> {
                    Log.w("TLAudioRecorderAudioManager", "Audio mode indicates ringtone is playing, allowing recording to start")
                }
                android.media.AudioManager.MODE_IN_CALL -> {
                    Log.e("TLAudioRecorderAudioManager", "Audio mode indicates call is in progress, blocking recording")
                    throw IllegalStateException("Cannot start recording during active call (mode: $currentMode)")
                }
                // activate() sets this mode itself; it tells of another app's call only while
                // this manager holds no focus, nor a request that lost focus for a while.
                android.media.AudioManager.MODE_IN_COMMUNICATION -> if (!focusGranted && focusRequest == null) {
                    Log.e("TLAudioRecorderAudioManager", "Audio mode indicates communication is in progress, blocking recording")
                    throw IllegalStateException("Cannot start recording during communication (mode: $currentMode)")
                }
                else -> {
                    Log.d("TLAudioRecorderAudioManager", "Audio mode is normal or acceptable, allowing recording")
                    
                    // 检查蓝牙连接状态
                    if (isBluetoothConnected()) {
                        Log.d("TLAudioRecorderAudioManager", "Bluetooth device detected, requires dynamic permission to switch to Bluetooth")
                    }
                    
                    // 检查有线耳机状态
                    if (audioManager.isWiredHeadsetOn) {
                        Log.d("TLAudioRecorderAudioManager", "Wired headset detected, automatically switching to external microphone")
                        useBuiltInMic = false
                        setPreferredInput("wired_headset")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("TLAudioRecorderAudioManager", "Failed to check current audio focus state: ${e.message}")
            throw IllegalStateException("Failed to check audio focus state: ${e.message}")
        }
    }
    
    /**
     * Also called from resetPreferredInput(), so the denial path in activate(), deactivate() and
     * release() all end any SCO link that activate() started.
     */
    private fun stopBluetoothSco() {
        try {
            // Stopped even when the flag is off (a wired headset clears it), so the SCO connection
            // activate() started never stays requested. Failures are only logged, so deactivate()
            // and release() keep going.
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            Log.d("TLAudioRecorderAudioManager", "Bluetooth SCO connection stopped")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to stop Bluetooth SCO connection: ${e.message}")
        }
    }
    
    private fun handleFocusChange(focusChange: Int) {
        // The mode is read only for logging and the regain message; it does not change how
        // focusGranted is updated.
        val currentMode = audioManager.mode
        Log.d("TLAudioRecorderAudioManager", "Audio focus change detected: $focusChange, current mode: $currentMode")
        
        // Ducking, transient and permanent loss are all treated as loss: the callback fires, then
        // the flag clears. Any other value leaves focusGranted unchanged, and focusRequest is kept
        // either way.
        when (focusChange) {
            // A regain sets focusGranted again without a new request, because focusRequest was
            // kept through the loss.
            android.media.AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d("TLAudioRecorderAudioManager", "Audio focus gained")
                focusGranted = true
                if (currentMode == android.media.AudioManager.MODE_NORMAL) {
                    Log.d("TLAudioRecorderAudioManager", "Audio focus regained after ringtone, recording can continue")
                }
            }
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.e("TLAudioRecorderAudioManager", "Audiomanager Audio focus lost, can duck, stopping recording")
                errorCallback?.invoke(AudioError.focusLost(IllegalStateException("Audio focus request denied, microphone may be in use by another app")))
                focusGranted = false
            }
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, android.media.AudioManager.AUDIOFOCUS_LOSS -> {
                Log.e("TLAudioRecorderAudioManager", "Audiomanager Audio focus lost transiently or permanently, stopping recording")
                errorCallback?.invoke(AudioError.focusLost(IllegalStateException("Audio focus request denied, microphone may be in use by another app")))
                focusGranted = false
            }
        }
    }
    
    /**
     * An early return when focusGranted is false means that, after a focus loss, this method
     * leaves the mode, speakerphone, focusRequest and wake lock as they are; release() is the call
     * that cleans those up.
     */
    fun deactivate() {
        Log.d("TLAudioRecorderAudioManager", "Deactivating audio manager with AudioFocusRequest")
        try {
            if (!this.focusGranted) {
                Log.d("TLAudioRecorderAudioManager", "Audio manager already inactive")
                return
            } else {
                this.stopBluetoothSco()
                this.audioManager.isBluetoothScoOn = false
                
                // The API check and the null check together choose the branch: on API 26+ with a
                // stored request it abandons that request, and otherwise it abandons through
                // legacyFocusListener, which activate() used on the legacy path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.focusRequest != null) {
                    this.audioManager.abandonAudioFocusRequest(this.focusRequest!!)
                    this.focusRequest = null
                    Log.d("TLAudioRecorderAudioManager", "Audio focus abandoned with AudioFocusRequest API")
                } else {
                    @Suppress("DEPRECATION")
                    this.audioManager.abandonAudioFocus(this.legacyFocusListener)
                    Log.d("TLAudioRecorderAudioManager", "Audio focus abandoned with legacy API")
                }
                
                // The mode, speaker and wake lock are reset only after focus is abandoned, and
                // focusGranted is cleared last, so an exception before that point leaves the
                // manager marked active and rethrows.
                this.audioManager.mode = AudioManager.MODE_NORMAL
                this.audioManager.isSpeakerphoneOn = false
                this.releaseWakeLock()
                this.focusGranted = false
                Log.d("TLAudioRecorderAudioManager", "Audio manager deactivated successfully")
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to deactivate audio manager: ${e.message}")
            throw e
        }
    }
    
    /**
     * 设置首选输入设备
     */
    fun setPreferredInput(deviceType: String? = null) {
        // With a null argument, the target comes from defaultDeviceType(). Errors are logged and
        // never thrown, so callers inside activate() or the headset receiver do not fail on a
        // routing error.
        Log.d("TLAudioRecorderAudioManager", "Setting preferred input device: $deviceType")
        try {
            if (useBuiltInMic) {
                audioManager.isBluetoothScoOn = false
                audioManager.mode = android.media.AudioManager.MODE_NORMAL
                Log.d("TLAudioRecorderAudioManager", "Switched to built-in microphone")
            } else {
                // With no wired headset the target is "unknown", which matches no branch, so only
                // the log lines run; "bluetooth" also only logs.
                val targetDevice = deviceType ?: defaultDeviceType()
                when (targetDevice) {
                    "bluetooth" -> {
                        Log.d("TLAudioRecorderAudioManager", "Starting Bluetooth SCO connection...")
                    }
                    "wired_headset" -> {
                        audioManager.isBluetoothScoOn = false
                        audioManager.mode = android.media.AudioManager.MODE_NORMAL
                        Log.d("TLAudioRecorderAudioManager", "Switched to wired headset microphone")
                    }
                }
            }
            Log.d("TLAudioRecorderAudioManager", "Preferred input device set successfully")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to set preferred input: ${e.message}")
        }
    }
    
    /**
     * Only a wired headset is detected; Bluetooth is never returned, so the bluetooth branch of
     * setPreferredInput() runs only when it is named explicitly.
     */
    private fun defaultDeviceType(): String {
        return when {
            audioManager.isWiredHeadsetOn -> "wired_headset"
            else -> "unknown"
        }
    }
    
    /**
     * Public and also used by the denial path of activate() and by release(); it returns routing
     * to normal mode but does not touch the speakerphone or focus.
     */
    fun resetPreferredInput() {
        Log.d("TLAudioRecorderAudioManager", "Resetting preferred input device")
        try {
            stopBluetoothSco()
            audioManager.mode = android.media.AudioManager.MODE_NORMAL
            Log.d("TLAudioRecorderAudioManager", "Preferred input device reset")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to reset preferred input: ${e.message}")
        }
    }
    
    /**
     * 检测蓝牙连接状态
     */
    @SuppressLint("MissingPermission")
    private fun isBluetoothConnected(): Boolean {
        try {
            // Only input devices are listed, so a Bluetooth headset that is connected for output
            // alone is not counted here.
            val devices = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS)
            for (device in devices) {
                // 蓝牙 SCO (类型 7) 或蓝牙 A2DP (类型 8)
                if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    Log.d("TLAudioRecorderAudioManager", "Bluetooth device connected (new method): ${device.productName}")
                    return true
                }
            }
            // Fallback when no Bluetooth input is listed: an SCO flag that is still on, for
            // example from an earlier activate(), counts as connected.
            if (audioManager.isBluetoothScoOn) {
                Log.d("TLAudioRecorderAudioManager", "Bluetooth SCO mode is enabled, determined that the Bluetooth device is connected")
                return true
            }
        } catch (e: Exception) {
        }
        // Also reached when getDevices() throws, since the catch above is empty, so errors read as
        // "not connected".
        return false
    }
    
    fun setUseBuiltInMic(useBuiltIn: Boolean) {
        useBuiltInMic = useBuiltIn
    }
    
    fun setErrorCallback(callback: ((AudioError) -> Unit)?) {
        errorCallback = callback
    }
    
    fun isFocusGranted(): Boolean {
        return focusGranted
    }
    
    fun isUseBuiltInMic(): Boolean {
        return useBuiltInMic
    }
    
    /**
     * 获取当前输入信息
     */
    fun getInputInfo(): Map<String, String> {
        // The checks run in priority order: an SCO flag that is on wins over a plugged headset.
        // For example, with SCO on and a headset plugged in, the result is device_type
        // "bluetooth". Any exception yields an empty map.
        return try {
            val info = mutableMapOf<String, String>()
            when {
                audioManager.isBluetoothScoOn -> {
                    info["device_id"] = "bluetooth"
                    info["device_name"] = "Bluetooth"
                    info["device_type"] = "bluetooth"
                }
                audioManager.isWiredHeadsetOn -> {
                    info["device_id"] = "wired_headset"
                    info["device_name"] = "Wired headset"
                    info["device_type"] = "headset"
                }
                else -> {
                    info["device_id"] = "builtin_mic"
                    info["device_name"] = "Built_in microphone"
                    info["device_type"] = "builtin"
                }
            }
            info
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to get input info: ${e.message}")
            mapOf()
        }
    }
    
    /**
     * 监听设备插拔状态
     */
    private fun setupDeviceConnectionObservers() {
        Log.d("TLAudioRecorderAudioManager", "Setting up device connection observers")
        
        try {
            // Without a context nothing is registered, and deviceReceivers stays empty.
            val context = this.context ?: return
            
            // 监听有线耳机插拔
            val headsetReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
                        // The extra defaults to -1 when absent. Only state 1 (plugged) is acted
                        // on; an unplug leaves useBuiltInMic and the routing unchanged.
                        val state = intent.getIntExtra("state", -1)
                        when (state) {
                            1 -> {
                                Log.d("TLAudioRecorderAudioManager", "Headset plugged in")
                                // 设置优先使用外接麦克风标志
                                this@AudioRecorderManager.setUseBuiltInMic(false)
                                // 切换到有线耳机
                                setPreferredInput("wired_headset")
                            }
                        }
                    }
                }
            }
            
            // 注册广播接收器
            try {
                val headsetFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
                // Only a SecurityException is caught here; other registration errors reach the
                // outer catch and are logged, so setup() does not rethrow them.
                context.registerReceiver(headsetReceiver, headsetFilter)
                deviceReceivers.add(headsetReceiver)
            } catch (e: SecurityException) {
                Log.e("TLAudioRecorderAudioManager", "Permission denied for headset receiver: ${e.message}")
            }
            
            Log.d("TLAudioRecorderAudioManager", "Device connection observers setup completed")
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to setup device connection observers: ${e.message}")
        }
    }
    
    /**
     * 清理设备监听器
     */
    private fun clearDeviceConnectionObservers() {
        Log.d("TLAudioRecorderAudioManager", "Cleaning up device connection observers")
        
        try {
            val context = this.context ?: return
            // Each receiver is unregistered in its own try, so one failure does not stop the
            // others, and the list is cleared even when some calls fail.
            deviceReceivers.forEach { receiver ->
                try {
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    Log.w("TLAudioRecorderAudioManager", "Failed to unregister receiver: ${e.message}")
                }
            }
            deviceReceivers.clear()
            
            Log.d("TLAudioRecorderAudioManager", "Device connection observers cleaned up")
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to cleanup device connection observers: ${e.message}")
        }
    }
    
    /**
     * 检测其他应用占用麦克风
     */
    @SuppressLint("NewApi")
    fun checkOtherAppAudioConflict() {
        val androidVersion = Build.VERSION.SDK_INT
        // A null manufacturer becomes an empty string, which matches neither name and so skips the
        // check.
        val manufacturer = Build.MANUFACTURER?.lowercase() ?: ""
        
        // 仅针对特定厂商
        val isSamsungOrGoogle = manufacturer.contains("samsung") || manufacturer.contains("google")
        val isHighVersion = androidVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        
        Log.d("TLAudioRecorderAudioManager", "Other app audio conflict detection - Manufacturer: $manufacturer, Check needed: $isSamsungOrGoogle, Android version: $androidVersion")
        
        // The check runs only when both the manufacturer and the SDK level match; in every other
        // case the method returns without querying recording configurations.
        if (isSamsungOrGoogle && isHighVersion) {
            try {
                // 延迟 50ms
                Thread.sleep(50)
                
                // Read after a 50 ms sleep on the calling thread, so callers should not call this
                // method from a thread that must not block.
                val recordingConfigurations = audioManager.activeRecordingConfigurations
                
                // 当本应用自身正在录音时，应检测是否有其他应用占用麦克风
                val otherAppRecording = if (focusGranted) {
                    // 已授权状态下，检测是否有其他录音配置
                    recordingConfigurations.size > 1
                } else {
                    // 未授权状态下，任何录音配置都可能是其他应用
                    recordingConfigurations.isNotEmpty()
                }
                
                // When focus is held, this app is assumed to be one of the active configurations,
                // so the threshold is above one. For example, focusGranted true with 2
                // configurations counts as another app; with focusGranted false, 1 configuration
                // already does.
                Log.d("TLAudioRecorderAudioManager", "[Other app recording detection] Active audio recording configurations: ${recordingConfigurations.size}, Current app recording state: active=$focusGranted")
                
                if (otherAppRecording) {
                    // 仅当存在麦克风类音源时才认为冲突
                    for (config in recordingConfigurations) {
                        // Any configuration using a microphone, voice-communication or
                        // voice-recognition source triggers the error, including this app's own.
                        // With only other source types the method returns normally.
                        val audioSource = config.audioSource
                        if (audioSource == MediaRecorder.AudioSource.MIC || audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION || audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
                            Log.e("TLAudioRecorderAudioManager", "[Other app recording detection] Detected another app using microphone, recording configurations: ${recordingConfigurations.size}")
                            throw IllegalStateException("Microphone in use by another app")
                        }
                    }
                } else {
                    Log.d("TLAudioRecorderAudioManager", "[Other app recording detection] No audio conflict detected")
                }
            } catch (e: IllegalStateException) {
                // 重新抛出状态异常
                throw e
            } catch (e: Exception) {
                // 其他异常记录警告但不阻止操作
                Log.w("TLAudioRecorderAudioManager", "[Other app recording detection] Audio conflict detection process error: ${e.message}")
            }
        } else {
            Log.d("TLAudioRecorderAudioManager", "Skipping other app audio conflict detection (Check needed:$isSamsungOrGoogle, Android16+:$isHighVersion)")
        }
    }
    
    /**
     * 获取 Wake Lock 防止设备休眠
     */
    private fun acquireWakeLock() {
        try {
            val context = this.context ?: return
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // The lock is partial, keeping the CPU running while the screen may turn off, and it
            // has a timeout, so it expires on its own if release never runs.
            wakeLock = powerManager.newWakeLock(
                android.os.PowerManager.PARTIAL_WAKE_LOCK,
                "VoiceApp:AudioRecorderWakeLock"
            )
            // 最大持有 20 分钟
            wakeLock?.acquire(20 * 60 * 1000L)
            Log.d("TLAudioRecorderAudioManager", "Wake Lock acquired for audio recording")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to acquire Wake Lock: ${e.message}")
        }
    }
    
    /**
     * 释放 Wake Lock
     */
    private fun releaseWakeLock() {
        try {
            // The isHeld check skips release() when the timeout has already expired, and the
            // reference is cleared in either case.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("TLAudioRecorderAudioManager", "Wake Lock released")
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to release Wake Lock: ${e.message}")
        }
    }
    
    /**
     * 立即清理所有资源
     */
    fun release() {
        Log.d("TLAudioRecorderAudioManager", "#AudioService# " + AudioRecorderManager::class.java.simpleName + ".clean: ...")
        
        try {
            // deactivate() runs only while focus is held; it resets the mode, speakerphone and
            // wake lock, and the code below repeats the abandon and release steps for the
            // lost-focus case.
            if (focusGranted) {
                deactivate()
            }
            
            // Focus is abandoned and the wake lock released here even when deactivate() was
            // skipped. This covers the case where a focus loss cleared focusGranted but left
            // focusRequest and the wake lock set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                try {
                    audioManager.abandonAudioFocusRequest(focusRequest!!)
                } catch (e: Exception) {
                    Log.w("TLAudioRecorderAudioManager", "Failed to abandon audio focus request: ${e.message}")
                }
                focusRequest = null
            } else {
                try {
                    @Suppress("DEPRECATION")
                    audioManager.abandonAudioFocus(legacyFocusListener)
                } catch (e: Exception) {
                    Log.w("TLAudioRecorderAudioManager", "Failed to abandon audio focus: ${e.message}")
                }
            }
            // Safe to repeat after deactivate(), since releaseWakeLock() only releases a lock that
            // is still held.
            releaseWakeLock()
            
            // Receivers are removed here, so a later activate() on the same instance has no
            // headset listener until setup() is called again.
            clearDeviceConnectionObservers()
            
            focusGranted = false
            useBuiltInMic = false
            // Clearing the callback before the routing reset means any focus change from here on
            // only updates focusGranted.
            errorCallback = null
            
            // Routing is reset last and in its own try, so a failure here is logged without
            // undoing the flag and callback resets above.
            try {
                resetPreferredInput()
                audioManager.mode = android.media.AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
            } catch (e: Exception) {
                Log.w("TLAudioRecorderAudioManager", "Failed to reset audio manager state: ${e.message}")
            }
            
            Log.d("TLAudioRecorderAudioManager", "#AudioService# " + AudioRecorderManager::class.java.simpleName + ".clean: done")
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "#AudioService# " + AudioRecorderManager::class.java.simpleName + ".clean: error - ${e.message}", e)
            
            // If an unexpected exception escapes, the flags are still cleared, so the next
            // activate() starts a fresh request instead of treating the manager as active.
            focusGranted = false
            focusRequest = null
        }
    }
    
    /**
     * 初始化方法
     */
    fun setup() {
        Log.d("TLAudioRecorderAudioManager", "Setting up audio manager")
        
        try {
            setupDeviceConnectionObservers()
            Log.d("TLAudioRecorderAudioManager", "Audio manager setup completed")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderAudioManager", "Failed to setup audio manager: ${e.message}")
            throw e
        }
    }
    companion object {
        
        /**
         * Never reset, even by release(), so getInstance() after release() returns the same
         * object, which needs setup() again to register its receiver.
         */
        private var instance: AudioRecorderManager? = null
        
        /**
         * 获取单例实例
         */
        @Synchronized
        fun getInstance(context: Context?): AudioRecorderManager {
            // The lock is the companion object, so two threads cannot both create an instance; the
            // context is used only on the first creation and ignored afterwards.
            if (instance == null && context != null) {
                instance = AudioRecorderManager(context)
            }
            // The first call must pass a non-null context, since otherwise instance is still null
            // and the non-null assertion throws.
            return instance!!
        }
    }
}
