/*
 * Exposes the recording, clip-listing, cache and silence-detection operations of the AudioService
 * singleton to React Native JavaScript, and forwards native audio events back as device events.
 * Each bridge method calls the matching AudioService method and resolves its promise with a map of
 * code, message and data. Code 0 means success; otherwise it is an AudioError's errorCode. Only an
 * exception thrown while making the call rejects the promise. A successful startRecording stores
 * the clip path, starts a one-second tick timer, installs exception, visualizer and silence
 * handlers and registers a screen-lock receiver; stopRecording takes these down before asking
 * AudioService to stop. Outgoing events pass through sendEventToJavaScript, which drops them once
 * the React Native instance is gone, and two helpers convert plain Kotlin maps to and from bridge
 * maps.
 */
package com.quadatec.mobile.keyboard.Bridges.TLAudioRecorderModule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import app.audio.AudioError
import app.audio.AudioService
import app.audio.AudioVisualizer
import app.audio.ExceptionHandler
import app.audio.SilenceDetector
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.quadatec.mobile.keyboard.KeyboardRNService
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import kotlin.math.sqrt

/**
 * The name in ReactModule and the one returned by getName are the same string, because JavaScript
 * finds the module under that name in NativeModules.
 */
@ReactModule(name = "TLAudioRecorderModule")
class TLAudioRecorderModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Set by addListener and cleared by removeListeners, the two methods that React Native's
     * NativeEventEmitter calls on Android when JavaScript subscribes and unsubscribes.
     */
    private var hasListeners = false
    private var isRecording = false
    private var audioFile: File? = null
    private var fileOutputStream: FileOutputStream? = null
    private var recordingThread: Thread? = null

    // Audio chunk timer
    private var audioChunkTimer: Timer? = null
    /**
     * Clips directory of the running recording, taken from the startRecording result and handed to
     * the tick timer; stopRecording resets it to null.
     */
    private var currentClipFilesPath: String? = null
    /** Registered by setupScreenLockListener, unregistered by removeScreenLockListener. */
    private var screenLockReceiver: BroadcastReceiver? = null

    companion object {
        private const val TAG = "TLAudioRecorderModule"
    }

    override fun getName(): String {
        return "TLAudioRecorderModule"
    }

    override fun initialize() {
        super.initialize()
        Log.d(TAG, "TLAudioRecorderModule initialized")
    }

    /**
     * Runs when the React instance is torn down. The screen-lock receiver is registered on the
     * application context, so it is unregistered here; otherwise it would keep delivering
     * broadcasts after the module is gone.
     */
    override fun invalidate() {
        removeScreenLockListener()
        super.invalidate()
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // count is only logged. Any call clears the flag and the exception observers, whatever
        // number of JavaScript subscriptions it reports.
        hasListeners = false
        Log.d(TAG, "Listeners removed, count: $count")
        
        // Remove exception observers
        try {
            // ExceptionHandler is a process-wide singleton, so this removes the observers that
            // setupTLAudioRecorderListeners installed. A failure is logged and swallowed, so
            // unsubscribing never throws back into JavaScript.
            val exceptionHandler = ExceptionHandler.getInstance()
            exceptionHandler.removeExceptionObservers()
            Log.d(TAG, "Exception observers removed")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove exception observers: ${e.message}")
        }
    }

    // ============================================================================
    // Bridge Methods
    // ============================================================================

    @ReactMethod
    fun addListener(eventName: String) {
        // The flag is not tied to an event name, so subscribing to any one event sets it for all
        // of them.
        hasListeners = true
        Log.d(TAG, "Listener added for event: $eventName")
    }

    @ReactMethod
    fun setupService(promise: Promise) {
        try {
            // Resolves the success envelope at once, with code 0, an empty message and an empty
            // data array, without touching AudioService. The catch runs only if building this map
            // throws.
            val result = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "")
                putArray("data", WritableNativeArray())

            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("SETUP_ERROR", "Failed to setup audio service: ${e.message}")
        }
    }

    @ReactMethod
    fun getAudioClipFiles(audioClipFilesPath: String, promise: Promise) {
        try {
            // getInstance hands every bridge method the same shared service. The result arrives in
            // the callback, and the promise is settled there rather than when this method returns.
            val audioService = AudioService.getInstance(reactApplicationContext)
            audioService.getAudioClipFiles(audioClipFilesPath) { audioFiles, error ->
                Log.d(TAG, "Get audio clip files: $audioFiles, $error")
                // Three outcomes, all resolved rather than rejected. An AudioError gives its
                // errorCode. An empty list gives code -1 with the message No files returned.
                // Otherwise each file's map is copied into data.
                if (error != null) {
                    Log.e(TAG, "Failed to get audio clip files: ${error.message}")
                    val result = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(result)
                } else if (audioFiles.size == 0) {
                    Log.w(TAG, "Failed to get audio clip files: No files returned")
                    val result = WritableNativeMap().apply {
                        putInt("code", -1)
                        putString("message", "No files returned")
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(result)
                }else {
                    val audioFilesArray = WritableNativeArray()
                    audioFiles.forEach { fileInfo ->
                        val fileMap = WritableNativeMap().apply {
                            // Each value is copied by its runtime type. Long has no bridge setter,
                            // so it becomes a double: a size of 123456L arrives as 123456.0. Other
                            // unmatched types are sent as their toString text, and a null value is
                            // written as JavaScript null.
                            fileInfo.forEach { (key, value) ->
                                when (value) {
                                    is String -> putString(key, value)
                                    is Int -> putInt(key, value)
                                    is Long -> putDouble(key, value.toDouble())
                                    is Double -> putDouble(key, value)
                                    is Boolean -> putBoolean(key, value)
                                    null -> putNull(key)
                                    else -> putString(key, value.toString())
                                }
                            }
                        }
                        audioFilesArray.pushMap(fileMap)
                    }
                    
                    val result = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putArray("data", audioFilesArray)
                    }
                    promise.resolve(result)
                    
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get audio clip files: ${e.message}")
            promise.reject("GET_AUDIO_CLIP_FILES_ERROR", "Failed to get audio clip files: ${e.message}")
        }
    }

    @ReactMethod
    fun startService(options: ReadableMap, promise: Promise) {
        try {
            Log.d(TAG, "Starting audio service with options: $options")
            // Options are copied into a plain map before they reach AudioService. Every number
            // arrives as a Double, so a sampleRate of 16000 is read as 16000.0.
            val optionsMap = readableMapToMap(options)
            val audioService = AudioService.getInstance(reactApplicationContext)
            // An error resolves with an empty data map. On success the result is converted by
            // mapToWritableMap, so its numbers reach JavaScript as doubles and nesting beyond
            // three map levels is dropped.
            audioService.startService(optionsMap) { result, error -> 
               if (error != null) {
                   Log.e(TAG, "Failed to start audio service: ${error.message}")
                   val errorResult = WritableNativeMap().apply {
                       putInt("code", error.errorCode)
                       putString("message", error.message)
                       putMap("data", WritableNativeMap())
                   }
                   promise.resolve(errorResult)
               } else {
                   val resultWritableMap = WritableNativeMap().apply {
                       putInt("code", 0)
                       putString("message", "")
                       putMap("data", mapToWritableMap(result))
                   }
                   promise.resolve(resultWritableMap)
               }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start audio service: ${e.message}")
            promise.reject("START_SERVICE_ERROR", "Failed to start audio service: ${e.message}")
        }
    }

    @ReactMethod
    fun startRecording(options: ReadableMap, promise: Promise) {
        try {
            Log.d(TAG, "Starting audio recording with options: $options")
            val optionsMap = readableMapToMap(options)
            // Get opusCompression from options if provided, otherwise default to false
            val opusCompression = optionsMap["opusCompression"] as? Boolean ?: false
            val audioService = AudioService.getInstance(reactApplicationContext)
            // This callback settles the promise and also changes module state: the tick timer, the
            // native listeners and KeyboardRNService's recording flag are set up here on success.
            audioService.startRecording(optionsMap) { result, error ->
                if (error != null) {
                    // Update KeyboardRNService recording state
                    KeyboardRNService.setRecording(false)
                    
                    Log.e(TAG, "Failed to start audioRecorder recording: ${error.message},${error.errorCode}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putMap("data", WritableNativeMap())
                    }
                    // The promise is resolved before the exception path runs. JavaScript therefore
                    // gets the start error first and then, once AudioService.stopService
                    // completes, an audio_exception event.
                    promise.resolve(errorResult)
                    // An interruption error is reported as interruption_began and any other start
                    // error as start_audiorecord_fail. Both paths stop the service and emit status
                    // idle; they differ only in code and event name.
                    if (error.errorCode == AudioError.onInterruption.errorCode) {
                        this.audioExceptionHandler("interruption_began")
                    } else {
                        this.audioExceptionHandler("start_audiorecord_fail")
                    }
                } else {
                    // Get the appropriate clips path based on opusCompression setting
                    val clipsPath = if (opusCompression) {
                        result?.get("oggClipsPath") as? String
                    } else {
                        result?.get("wavClipsPath") as? String
                    }
                    // A null result, or a missing or non-string key, leaves clipsPath null.
                    // startAudioChunkTimer then logs and returns without a timer, but the
                    // listeners are still installed and the recording flag is still set to true.
                    currentClipFilesPath = clipsPath
                    // startAudioChunkTimer cancels any existing timer first, so a second
                    // successful start replaces the old timer instead of adding another.
                    startAudioChunkTimer(clipsPath)
                    
                    // Setup TLAudioRecorder event listeners (includes screen lock listener)
                    setupTLAudioRecorderListeners()

                    // Update KeyboardRNService recording state
                    KeyboardRNService.setRecording(true)
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putMap("data", mapToWritableMap(result))
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording---222: ${e.message}")
            promise.reject("START_RECORDING_ERROR", "Failed to start recording: ${e.message}")
        }
    }

    @ReactMethod
    fun convertMainAudioFileToOgg(wavFilePath: String, promise: Promise) {
        try {
            Log.d(TAG, "convertMainAudioFileToOgg: Starting conversion of main file to OGG format, path: $wavFilePath")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // Unlike the other bridge methods, this conversion is a direct call that returns its
            // outcome map, so the promise is settled before this method returns.
            val result = audioService.convertMainAudioFileToOgg(wavFilePath)
            
            Log.d(TAG, "convertMainAudioFileToOgg: Conversion completed, result: $result")
            
            val resultMap = WritableNativeMap().apply {
                // Missing or wrongly typed entries fall back to defaults. For example, success
                // true, code 0 and a text message pass through unchanged, but a code stored as a
                // Long instead of an Int reads as -1. This envelope has success, code and message
                // and no data field.
                putBoolean("success", result["success"] as? Boolean ?: false)
                putInt("code", result["code"] as? Int ?: -1)
                putString("message", result["message"] as? String ?: "unknown error")
            }
            
            promise.resolve(resultMap)
        } catch (e: Exception) {
            Log.e(TAG, "convertMainAudioFileToOgg: Conversion failed: ${e.message}", e)
            // Conversion failures resolve with success false and code -1 instead of rejecting, so
            // JavaScript handles every outcome through the same three fields.
            val errorResult = WritableNativeMap().apply {
                putBoolean("success", false)
                putInt("code", -1)
                putString("message", "Conversion failed: ${e.message}")
            }
            promise.resolve(errorResult)
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            Log.d(TAG, "Stopping audio recording")
            
            // Stop audio chunk timer first
            stopAudioChunkTimer()
            // Local teardown comes before the stop request. The timer is cancelled, the path
            // cleared and the receiver unregistered, so no further ticks are scheduled and no
            // screen-lock events arrive, even if stopping fails afterwards.
            currentClipFilesPath = null
            removeScreenLockListener()
            
            // Remove exception handler observers when stopping recording
            try {
                // Observer removal has its own try, so a failure here is logged and the stop
                // request below still goes out.
                val exceptionHandler = ExceptionHandler.getInstance()
                exceptionHandler.removeExceptionObservers()
                Log.d(TAG, "Exception observers removed during stop recording")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove exception observers during stop recording: ${e.message}")
            }
            
            val audioService = AudioService.getInstance(reactApplicationContext)
            audioService.stopRecording { result, error ->
                // Update KeyboardRNService recording state
                KeyboardRNService.setRecording(false)
                
                // KeyboardRNService's recording flag is cleared before error is checked, so it
                // reads as not recording even when stopping fails.
                if (error != null) {
                    Log.e(TAG, "Failed to stop recording: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putMap("data", WritableNativeMap())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putMap("data", mapToWritableMap(result))
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording: ${e.message}")
            promise.reject("STOP_RECORDING_ERROR", "Failed to stop recording: ${e.message}")
        } 
    }


    @ReactMethod
    fun stopService(promise: Promise) {
        try {
            Log.d(TAG, "Stopping audio service")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // Same envelope as startService: an error gives an empty data map, and success gives
            // the converted result map.
            audioService.stopService { result, error ->
                if (error != null) {
                    Log.e(TAG, "Failed to stop audio service: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putMap("data", WritableNativeMap())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putMap("data", mapToWritableMap(result))
                    }
                    promise.resolve(resultWritableMap)
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop audio service: ${e.message}")
            promise.reject("STOP_SERVICE_ERROR", "Failed to stop audio service: ${e.message}")
        }
    }

    @ReactMethod
    fun shareAudioFile(promise: Promise) {
        try {
            Log.d(TAG, "Sharing audio file")
            // currentActivity is read once into a local, so the null check and the share call
            // below see the same activity.
            val currentActivity = this.currentActivity
            // Without a current activity the sessions cannot be shared, so this resolves
            // code -1 instead of rejecting.
            if (currentActivity == null) {
                Log.e(TAG, "Current activity is null, cannot share audio file")
                val errorResult = WritableNativeMap().apply {
                    putInt("code", -1)
                    putString("message", "Current activity is null")
                    putArray("data", WritableNativeArray())
                }
                promise.resolve(errorResult)
                return
            }
            val audioService = AudioService.getInstance(reactApplicationContext)
            // The result reports only the outcome of the share. data is always
            // an empty array.
            audioService.shareAudioFile(currentActivity) { error ->
                if (error != null) {
                    Log.e(TAG, "Failed to share audio file: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putArray("data", WritableNativeArray())   
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share audio file: ${e.message}")
            promise.reject("SHARE_AUDIO_FILE_ERROR", "Failed to share audio file: ${e.message}")
        }
    }

    @ReactMethod
    fun audioCacheSize(promise: Promise) {
        try {
            Log.d(TAG, "Getting audio cache size")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // data here is a number, not a map or array. A size of 2048L becomes 2048.0, and an
            // error reports 0.0.
            audioService.getAudioCacheSize { cacheSize, error ->
                if (error != null) {
                    Log.e(TAG, "Failed to get audio cache size: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putDouble("data", 0.0)
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putDouble("data", cacheSize.toDouble())
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get audio cache size: ${e.message}")
            promise.reject("AUDIO_CACHE_SIZE_ERROR", "Failed to get audio cache size: ${e.message}")
        }
    }


    @ReactMethod
    fun clearAllAudioCache(promise: Promise) {
        try {
            Log.d(TAG, "Clearing all audio cache")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // Clearing reports only success or an AudioError, and data is an empty array in both
            // envelopes.
            audioService.clearAllAudioCache { error ->
                if (error != null) {
                    Log.e(TAG, "Failed to clear all audio cache: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear all audio cache: ${e.message}")
            promise.reject("CLEAR_ALL_AUDIO_CACHE_ERROR", "Failed to clear all audio cache: ${e.message}")
        }
    }

    @ReactMethod
    fun clearAudioCache(audioFilePath: String, promise: Promise) {
        try {
            Log.d(TAG, "Clearing audio cache for path: $audioFilePath")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // The path goes to AudioService unchanged and is not checked here. The envelope
            // matches clearAllAudioCache, with data always an empty array.
            audioService.clearAudioCache(audioFilePath) { error ->
                if (error != null) {
                    Log.e(TAG, "Failed to clear audio cache: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putArray("data", WritableNativeArray())
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear audio cache: ${e.message}")
            promise.reject("CLEAR_AUDIO_CACHE_ERROR", "Failed to clear audio cache: ${e.message}")
        }
    }


    @ReactMethod
    fun startSilentDetection(promise: Promise) {
        try {
            Log.d(TAG, "Starting silent detection")
            val audioService = AudioService.getInstance(reactApplicationContext)
            // On success the converted result map is resolved. Silence events from the detector go
            // to the handler that setupTLAudioRecorderListeners installs, not to this promise.
            audioService.startSilentDetection { result, error ->
                if (error != null) {
                    Log.e(TAG, "Failed to start silent detection: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putMap("data", WritableNativeMap())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putMap("data", mapToWritableMap(result))
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start silent detection: ${e.message}")
            promise.reject("SILENT_DETECTION_ERROR", "Failed to start silent detection: ${e.message}")
        }
    }

    @ReactMethod
    fun stopSilentDetection(promise: Promise) {
        try {
            Log.d(TAG, "Stopping silent detection")
            val audioService = AudioService.getInstance(reactApplicationContext)
            audioService.stopSilentDetection { result, error ->
                if (error != null) {
                    Log.e(TAG, "Failed to stop silent detection: ${error.message}")
                    val errorResult = WritableNativeMap().apply {
                        putInt("code", error.errorCode)
                        putString("message", error.message)
                        putMap("data", WritableNativeMap())
                    }
                    promise.resolve(errorResult)
                } else {
                    val resultWritableMap = WritableNativeMap().apply {
                        putInt("code", 0)
                        putString("message", "")
                        putMap("data", mapToWritableMap(result))
                    }
                    promise.resolve(resultWritableMap)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop silent detection: ${e.message}")
            promise.reject("STOP_SILENT_DETECTION_ERROR", "Failed to stop silent detection: ${e.message}")
        }
    }

    @ReactMethod
    fun stopAudioChunkTimer(promise: Promise) {
        try {
            // Lets JavaScript stop the ticks without stopping the recording. currentClipFilesPath
            // is left as it is, and only another successful startRecording starts the timer again.
            stopAudioChunkTimer()
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop audio chunk timer: ${e.message}")
            promise.reject("STOP_TIMER_ERROR", "Failed to stop audio chunk timer: ${e.message}")
        }
    }

    // ============================================================================
    // Event Handling
    // ============================================================================

    private fun setupTLAudioRecorderListeners() {
        // Runs after every successful startRecording, so it can run more than once per module
        // instance. The screen-lock step checks for an existing receiver and does not register a
        // second one.
        Log.d(TAG, "Setting up TLAudioRecorder event listeners")
        
        // Set up exception handler for audio interruption events and exceptions
        val exceptionHandler = ExceptionHandler.getInstance()
        // setContext is called before the observers are set up, giving ExceptionHandler the
        // application context. The callback passes each exception type string to
        // audioExceptionHandler.
        exceptionHandler.setContext(reactApplicationContext)
        exceptionHandler.setExceptionHandler { exceptionType ->
            audioExceptionHandler(exceptionType)
        }
        exceptionHandler.setupExceptionObservers()
        
        // Set up audio visualization data handler
        val visualizer = AudioVisualizer.getInstance()
        // Each list of levels becomes a JavaScript array of doubles, sent as the params of an
        // audio_ripples_data event. Three levels arrive as {action: audio_ripples_data, params:
        // [l1, l2, l3]}.
        visualizer.setLevelHandler { audioLevels ->
            val rippleData = WritableNativeArray().apply {
                audioLevels.forEach { level ->
                    pushDouble(level.toDouble())
                }
            }
            sendEventToJavaScript("audio_ripples_data", rippleData)
        }
        
        // Set up silence detection handler
        val silenceDetector = SilenceDetector.getInstance()
        silenceDetector.setSilenceHandler { isSilent, duration ->
            val silenceData = WritableNativeMap().apply {
                putBoolean("isSilent", isSilent)
                putDouble("duration", duration.toDouble())
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            // Silence data is built but not sent to JavaScript
        }
        
        // Set up screen lock listener
        setupScreenLockListener()
        
        Log.d(TAG, "TLAudioRecorder event listeners setup completed")
    }

    private fun sendEventToJavaScript(action: String, params: Any?) {
        // Every event is wrapped as {action, params} and emitted under action as its event name. A
        // bridge map or array is passed as is, any Number becomes a double, and any other object
        // becomes its toString text.
        val eventData = WritableNativeMap().apply {
            putString("action", action)
            when (params) {
                is WritableMap -> putMap("params", params)
                is WritableArray -> putArray("params", params)
                is String -> putString("params", params)
                is Number -> putDouble("params", params.toDouble())
                is Boolean -> putBoolean("params", params)
                null -> putNull("params")
                else -> putString("params", params.toString())
            }
        }
        
        // The payload is built first, and only the emit is skipped when the bridge is gone. A
        // timer tick or callback that arrives after teardown is logged and dropped instead of
        // reaching a destroyed instance.
        if (!isReactNativeContextActive()) {
            Log.w(TAG, "React Native bridge is destroyed, skip sending event: $action")
            return
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(action, eventData)
    }

    private fun audioExceptionHandler(exceptionType: String) {
        Log.d(TAG, "Audio exception handler called: $exceptionType")
        
        // A type with no matching branch stops nothing and emits nothing.
        when (exceptionType) {
            "interruption_began" -> {
                // Interruption began - stop audio already recording and notify JavaScript
                AudioService.getInstance(reactApplicationContext).stopService { stopResult, stopError ->
                    val eventData = WritableNativeMap().apply {
                        // The event is sent from the stopService callback, so JavaScript hears
                        // about the interruption after the service has been asked to stop. data is
                        // an empty map if stopping failed.
                        putInt("code", AudioError.onInterruption.errorCode)
                        putString("event", "interruption_began")
                        putMap("data", if (stopError != null) WritableNativeMap() else mapToWritableMap(stopResult))
                        putString("status", "idle")
                    }
                    sendEventToJavaScript("audio_exception", eventData)
                }
            }
            "interruption_ended" -> {
                // Interruption ended - restart the audio service and notify JavaScript
                AudioService.getInstance(reactApplicationContext).startService(null) { result, error ->
                    val eventData = WritableNativeMap().apply {
                        // The restart passes null options to startService. status is active only
                        // if the restart succeeded and idle otherwise.
                        putInt("code", -20002)
                        putString("event", "interruption_ended")
                        putMap("data", if (error != null) WritableNativeMap() else mapToWritableMap(result))
                        putString("status", if (error != null) "idle" else "active")
                    }
                    sendEventToJavaScript("audio_exception", eventData)
                }
            }
            "route_device_change" -> {
                // Route device change - event data is built but not sent
                val eventData = WritableNativeMap().apply {
                    putInt("code", -20003)
                    putString("event", "route_device_change")
                    putMap("data", WritableNativeMap())
                    putString("status", "active")
                }
            }
            "start_audiorecord_fail" -> {
                // Start audiorecord fail - stop audio already recording and notify JavaScript
                AudioService.getInstance(reactApplicationContext).stopService { stopResult, stopError ->
                    val eventData = WritableNativeMap().apply {
                        // Sent after a failed startRecording. The code comes from
                        // AudioError.onStartRecording, not from the error startRecording received,
                        // so JavaScript sees one code for every start failure other than an
                        // interruption.
                        putInt("code", AudioError.onStartRecording.errorCode)
                        putString("event", "start_audiorecord_fail")
                        putMap("data", if (stopError != null) WritableNativeMap() else mapToWritableMap(stopResult))
                        putString("status", "idle")
                    }
                    sendEventToJavaScript("audio_exception", eventData)
                }
            }
        }
    }

    private fun startAudioChunkTimer(clipFilesPath: String?) {
        // Stop any existing timer first
        stopAudioChunkTimer()
        
        // A null or empty path means no timer at all, because the previous timer was already
        // cancelled above.
        if (clipFilesPath.isNullOrEmpty()) {
            Log.w(TAG, "clipFilesPath is empty, cannot start audio chunk timer")
            return
        }
        
        Log.d(TAG, "Starting audio chunk timer for path: $clipFilesPath")
        
        // Start timer that sends a tick event to JavaScript every second
        audioChunkTimer = Timer().apply {
            // scheduleAtFixedRate runs the task on the Timer's own background thread, first after
            // 1000 ms and then every 1000 ms, catching up on late runs. A recording of 5.5 s
            // therefore gives ticks at 1, 2, 3, 4 and 5 s: five in all.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    try {
                        // A task may cancel its own Timer. The current run returns and no later
                        // run is scheduled, which ends the ticks if the React instance goes away
                        // during a recording.
                        if (!isReactNativeContextActive()) {
                            Log.w(TAG, "React Native context is not active, stopping audio chunk timer")
                            stopAudioChunkTimer()
                            return
                        }
                        // Create timer event data
                        val timerEvent = WritableNativeMap().apply {
                            // clipFilesPath is the value captured when the timer was created, not
                            // the field, so clearing currentClipFilesPath does not change what
                            // later ticks carry.
                            putString("clipFilesPath", clipFilesPath)
                            putDouble("timestamp", System.currentTimeMillis().toDouble())
                        }
                        
                        // Send timer event to JavaScript for processing
                        sendEventToJavaScript("audio_chunk_timer_tick", timerEvent)
                        
                        Log.d(TAG, "Audio chunk timer tick sent, path: $clipFilesPath")
                    } catch (e: Exception) {
                        // Every exception in a run is caught here, because an uncaught one would
                        // end the Timer's thread and silently stop all later ticks.
                        Log.e(TAG, "Error in audio chunk timer: ${e.message}")
                    }
                }
            }, 1000L, 1000L) // Start after 1 second, repeat every 1 second
        }
        
        Log.d(TAG, "Audio chunk timer started successfully")
    }
    
    private fun stopAudioChunkTimer() {
        // With no timer this does nothing beyond the log. cancel stops future runs but does not
        // interrupt a run already in progress.
        audioChunkTimer?.cancel()
        audioChunkTimer = null
        Log.d(TAG, "Audio chunk timer stopped")
    }

    private fun sendVisualizationData(dataBuffer: ByteArray, readResult: Int) {
        // RMS amplitude over 16-bit little-endian samples
        var sum = 0.0
        for (i in 0 until readResult step 2) {
            // Convert bytes to short (16-bit)
            val sample = ((dataBuffer[i + 1].toInt() shl 8) or (dataBuffer[i].toInt() and 0xFF)).toShort()
            sum += sample * sample
        }
        // The sum is divided by the sample count, which is half the byte count. Four bytes holding
        // samples 3 and -4 give a sum of 25 and an amplitude of sqrt(25 / 2), about 3.54.
        val amplitude = sqrt(sum / (readResult / 2))
        // Send amplitude data for visualization
        val visualizationData = WritableNativeMap().apply {
            putDouble("amplitude", amplitude / Short.MAX_VALUE) // Normalize to 0-1
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }

        sendEventToJavaScript("audio_ripples_data", visualizationData)
    }

    /**
     * SCREEN_OFF and SCREEN_ON reach only receivers registered at runtime, not ones declared in
     * the manifest. All three actions are system broadcasts, so registration without an export
     * flag is accepted. The receiver is registered on the application context and reports through
     * onScreenLockStateChange. A recording start registers it unless it is registered already;
     * stopRecording and teardown unregister it.
     */
    private fun setupScreenLockListener() {
        Log.d(TAG, "Setting up screen lock listener")
        if (this.screenLockReceiver != null) return
        try {
            // A receiver registered this way without a handler gets onReceive on the main thread.
            // Each action is turned into a lock or open state.
            val screenLockReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action
                    Log.d(TAG, "Screen lock broadcast received: $action")
                    
                    when (action) {
                        Intent.ACTION_SCREEN_OFF -> {
                            Log.d(TAG, "Screen locked, ensuring audio recording continues")
                            // Send screen lock event to JavaScript
                            handleScreenLockState("lock")
                        }
                        // SCREEN_ON and USER_PRESENT both report open. Turning the screen on and
                        // then passing the keyguard therefore sends open twice, while each
                        // SCREEN_OFF sends lock once.
                        Intent.ACTION_SCREEN_ON -> {
                            Log.d(TAG, "Screen unlocked")
                            // Send screen unlock event to JavaScript
                            handleScreenLockState("open")
                        }
                        Intent.ACTION_USER_PRESENT -> {
                            Log.d(TAG, "User present, screen unlocked")
                            // Send screen unlock event to JavaScript
                            handleScreenLockState("open")
                        }
                    }
                }
            }
            
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            
            reactApplicationContext.registerReceiver(screenLockReceiver, filter)
            // The field is set only after registerReceiver returns, so a failed registration
            // leaves it null and the next setup tries again.
            this.screenLockReceiver = screenLockReceiver
            Log.d(TAG, "Screen lock listener registered successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup screen lock listener: ${e.message}")
        }
    }

    private fun removeScreenLockListener() {
        // unregisterReceiver is reached only for a receiver that was stored after a successful
        // registration, and the field is cleared afterwards. Calling this twice, as stopRecording
        // and then invalidate do, unregisters once.
        screenLockReceiver?.let { reactApplicationContext.unregisterReceiver(it) }
        screenLockReceiver = null
    }

    /**
     * Emits onScreenLockStateChange directly with only {state}, without going through
     * sendEventToJavaScript, so this event has no action and params wrapper.
     */
    private fun handleScreenLockState(state: String) {
        try {
            // Send screen lock state change to JavaScript
            val eventData = WritableNativeMap().apply {
                putString("state", state)
            }
            
            if (isReactNativeContextActive()) {
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("onScreenLockStateChange", eventData)
                Log.d(TAG, "Screen lock state change sent to JavaScript: $state")
            }
            
            // lock adds only a log line; nothing in this module changes the recording in response
            // to screen state.
            if (state == "lock") {
                Log.d(TAG, "Screen locked, ensuring audio recording continues")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle screen lock state: ${e.message}")
        }
    }
    
    // ============================================================================
    // Helper Methods for Data Conversion
    // ============================================================================
    
    private fun readableMapToMap(map: ReadableMap): Map<String, Any?> {
        // Copies a bridge map into a Kotlin map by type. Every number becomes a Double, JavaScript
        // null becomes an empty string, and nested maps are copied recursively to any depth. For
        // example, {gain: 2, tag: null} yields gain 2.0 and tag as an empty string.
        val result = mutableMapOf<String, Any?>()
        val iterator = map.keySetIterator()
        
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (map.getType(key)) {
                com.facebook.react.bridge.ReadableType.Boolean -> result[key] = map.getBoolean(key)
                com.facebook.react.bridge.ReadableType.Number -> result[key] = map.getDouble(key)
                com.facebook.react.bridge.ReadableType.String -> result[key] = map.getString(key) ?: ""
                com.facebook.react.bridge.ReadableType.Null -> result[key] = ""
                com.facebook.react.bridge.ReadableType.Map -> {
                    val nestedMap = map.getMap(key)
                    // A nested map or array that reads back null leaves its key out of the result
                    // instead of storing null.
                    if (nestedMap != null) {
                        result[key] = readableMapToMap(nestedMap)
                    }
                }
                // Arrays are copied one level deep. Booleans, numbers and strings keep their
                // values; nested arrays, maps and nulls become empty strings, so [1, [2]] yields
                // 1.0 and an empty string.
                com.facebook.react.bridge.ReadableType.Array -> {
                    val array = map.getArray(key)
                    if (array != null) {
                        val nestedList = mutableListOf<Any>()
                        for (i in 0 until array.size()) {
                            when (array.getType(i)) {
                                com.facebook.react.bridge.ReadableType.Boolean -> nestedList.add(array.getBoolean(i))
                                com.facebook.react.bridge.ReadableType.Number -> nestedList.add(array.getDouble(i))
                                com.facebook.react.bridge.ReadableType.String -> nestedList.add(array.getString(i) ?: "")
                                else -> nestedList.add("")
                            }
                        }
                        result[key] = nestedList
                    }
                }
            }
        }
        return result
    }
    
    private fun mapToWritableMap(map: Map<String, Any?>?): WritableMap {
        // Converts a Kotlin map back for the bridge, at most three map levels deep. A null input
        // gives an empty map. Null values become JavaScript null only at the top level and are
        // dropped below it.
        val writableMap = WritableNativeMap()
        map?.forEach { (key, value) ->
            when (value) {
                // A value of any type not matched below is left out of the result, because this
                // when has no else branch.
                null -> writableMap.putNull(key)
                is String -> writableMap.putString(key, value)
                is Number -> writableMap.putDouble(key, value.toDouble())
                is Boolean -> writableMap.putBoolean(key, value)
                is Map<*, *> -> {
                    // Convert nested Map to WritableMap
                    val nestedMap = WritableNativeMap()
                    value.forEach { (nestedKey, nestedValue) ->
                        if (nestedKey is String) {
                            // Keys that are not strings are skipped. A second-level value that is
                            // not a string, number, boolean, map or list is also skipped, because
                            // this when has no else branch.
                            when (nestedValue) {
                                null -> { /* Skip null values in nested maps */ }
                                is String -> nestedMap.putString(nestedKey, nestedValue)
                                is Number -> nestedMap.putDouble(nestedKey, nestedValue.toDouble())
                                is Boolean -> nestedMap.putBoolean(nestedKey, nestedValue)
                                is Map<*, *> -> {
                                    // Handle one more level of nested Map
                                    val deepNestedMap = WritableNativeMap()
                                    // At the third level only strings, numbers and booleans are
                                    // kept. {a: {b: {c: 1}}} arrives intact, but {a: {b: {c: {d:
                                    // 1}}}} arrives as {a: {b: {}}}.
                                    nestedValue.forEach { (deepKey, deepValue) ->
                                        if (deepKey is String) {
                                            when (deepValue) {
                                                is String -> deepNestedMap.putString(deepKey, deepValue)
                                                is Number -> deepNestedMap.putDouble(deepKey, deepValue.toDouble())
                                                is Boolean -> deepNestedMap.putBoolean(deepKey, deepValue)
                                                else -> { /* Skip unsupported types */ }
                                            }
                                        }
                                    }
                                    nestedMap.putMap(nestedKey, deepNestedMap)
                                }
                                is List<*> -> {
                                    // Handle nested List
                                    val nestedArray = WritableNativeArray()
                                    // List items that are not strings, numbers or booleans, null
                                    // included, are pushed as empty strings so that positions are
                                    // kept.
                                    nestedValue.forEach { item ->
                                        when (item) {
                                            is String -> nestedArray.pushString(item)
                                            is Number -> nestedArray.pushDouble(item.toDouble())
                                            is Boolean -> nestedArray.pushBoolean(item)
                                            else -> nestedArray.pushString("")
                                        }
                                    }
                                    nestedMap.putArray(nestedKey, nestedArray)
                                }
                            }
                        }
                    }
                    writableMap.putMap(key, nestedMap)
                }
                is List<*> -> {
                    // Handle List/Array conversion
                    val array = WritableNativeArray()
                    // Top-level lists hold primitives or maps. A map item keeps only its primitive
                    // values with string keys, and any other item, null or a nested list included,
                    // becomes an empty string.
                    value.forEach { item ->
                        when (item) {
                            is String -> array.pushString(item)
                            is Number -> array.pushDouble(item.toDouble())
                            is Boolean -> array.pushBoolean(item)
                            is Map<*, *> -> {
                                // Handle Map in List
                                val nestedMap = WritableNativeMap()
                                item.forEach { (nestedKey, nestedValue) ->
                                    if (nestedKey is String) {
                                        when (nestedValue) {
                                            is String -> nestedMap.putString(nestedKey, nestedValue)
                                            is Number -> nestedMap.putDouble(nestedKey, nestedValue.toDouble())
                                            is Boolean -> nestedMap.putBoolean(nestedKey, nestedValue)
                                            else -> { /* Skip unsupported types */ }
                                        }
                                    }
                                }
                                array.pushMap(nestedMap)
                            }
                            else -> array.pushString("")
                        }
                    }
                    writableMap.putArray(key, array)
                }
            }
        }
        return writableMap
    }
    
    /**
     * Asks AudioService to schedule a restart and only logs the outcome. Nothing is emitted to
     * JavaScript, and reported or thrown errors both end here.
     */
    private fun restartOnRouteChange() {
        try {
            Log.d(TAG, "Restarting audio engine for route change")
            
            // Restart the audio engine through AudioService
            AudioService.getInstance(reactApplicationContext).scheduleRouteRestart { _, error ->
                if (error != null) {
                    Log.e(TAG, "Failed to restart audio engine for route change: ${error.message}")
                } else {
                    Log.d(TAG, "Audio engine restarted successfully for route change")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restart audio engine for route change: ${e.message}")
        }
    }
    
    private fun isReactNativeContextActive(): Boolean {
        return try {
            // Check if ReactApplicationContext is still active
            val isActive = reactApplicationContext.catalystInstance != null
            if (!isActive) {
                Log.d(TAG, "CatalystInstance is null, bridge is destroyed")
            }
            isActive
        } catch (e: IllegalStateException) {
            Log.d(TAG, "React Native context is not active (IllegalStateException): ${e.message}")
            false
        } catch (e: Exception) {
            Log.w(TAG, "Error checking React Native context: ${e.message}")
            false
        }
    }
}
