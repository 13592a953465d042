/*
 * Watches system events that can disturb recording and reports each one as a string event
 * ("interruption_began", "interruption_ended", "route_device_change") to a single callback. The
 * events come from phone state broadcasts, headset plug broadcasts, audio focus changes and the
 * current audio mode. setContext must run before setupExceptionObservers, because that method
 * returns early without a context and only setContext fills audioManager. Setup posts to the main
 * looper after 100 ms. It requests focus, registers the headset receiver and then the phone
 * receiver, and keeps each receiver that registered in observers. removeExceptionObservers posts
 * after 300 ms to unregister them and abandon focus. Headset events also move the preferred input
 * through AudioRecorderManager before the event is emitted.
 */
package app.audio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

/** ExceptionHandler - Singleton for audio recorder exception handling
 * ExceptionHandling the event of Phone , AudioFocus swtich
 * WiredHeadsetPlug switcher
 */
class ExceptionHandler private constructor() {
    
    // Singleton pattern
    companion object {
        /**
         * Stays null until the first getInstance call; the process then keeps this single
         * instance.
         */
        private var instance: ExceptionHandler? = null
        
        /**
         * On a companion function this locks the companion object, so two threads cannot both see
         * null and build two handlers.
         */
        @Synchronized
        fun getInstance(): ExceptionHandler {
            if (instance == null) {
                instance = ExceptionHandler()
            }
            return instance!!
        }
    }
    
    /**
     * A single listener. While it is null, events are only logged and no one outside this class is
     * told.
     */
    private var exceptionHandler: ((String) -> Unit)? = null
    /**
     * Holds only receivers whose registerReceiver call returned without throwing, so the
     * unregister loops touch only registered receivers.
     */
    private var observers: MutableList<BroadcastReceiver> = mutableListOf()
    /**
     * Written from the phone receiver's onReceive and read by isInterrupted, which may run on
     * another thread, so the latest value must be visible.
     */
    @Volatile
    private var interrupted = false
    /**
     * Holds the application context set in setContext. Receivers are registered and unregistered
     * on this same object.
     */
    private var context: Context? = null
    private var audioManager: AudioManager? = null
    /**
     * Non-null only after a granted API 26+ request. abandonAudioFocus uses it to pick the new or
     * the legacy release path.
     */
    private var focusRequest: AudioFocusRequest? = null
    /** Listener of the legacy (before API 26) focus request; abandonAudioFocus releases focus by it. */
    private val focusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        // Sends legacy focus callbacks through the same handling the API 26+ request's listener
        // uses.
        override fun onAudioFocusChange(focusChange: Int) {
            onAudioFocusChanged(focusChange)
        }
    }
    
    /**
     * Only logs here; context and audioManager stay null until setContext.
     */
    init {
        Log.d("TLAudioRecorderException", "TLAudioRecorderException initialized")
    }
    
    /** setupExceptionObservers - Setup exception observers after a short delay
     */
    fun setupExceptionObservers() {
        Log.d("TLAudioRecorderException", "Setting up exception observers")
        
        // Nothing is scheduled in this case, so a later call is needed once setContext has run.
        if (context == null) {
            Log.e("TLAudioRecorderException", "Context not set, cannot setup observers")
            return
        }
        
        // Add observers after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main thread about 100 ms after the call, so no receiver exists yet when
            // setupExceptionObservers returns.
            addExceptionObservers()
            Log.d("TLAudioRecorderException", "Exception observers setup completed")
        }, 100) // Wait 100ms
    }
    
    /** addExceptionObservers - Add system exception observers
     * Added (unplugged, audio focus, phone state)
     */
    private fun addExceptionObservers() {
        // With no context the whole setup is skipped silently; no focus is requested and no
        // receiver is registered.
        context?.let { ctx ->
            try {
                // Request audio focus
                requestAudioFocus()
                
                // Add wired headset observer when headphones are plugged/unplugged
                addDeviceObservers()
                
                // Add phone state receiver for call detection
                val phoneStateReceiver = object : BroadcastReceiver() {
                    // A receiver registered without a scheduler Handler gets onReceive on the main
                    // thread, so handleException and the callback run there.
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val action = intent?.action
                        Log.d("TLAudioRecorderException", "Phone state broadcast received: $action")
                        
                        when (action) {
                            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                                handlePhoneState(intent)
                            }
                            else -> {
                                Log.w("TLAudioRecorderException", "Received unexpected broadcast action: $action")
                            }
                        }
                    }
                }
                
                // The filter carries only the phone state action, so the else branch below is
                // reached only by unexpected deliveries.
                val intentFilter = IntentFilter().apply {
                    addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                }
                
                // Has its own try so a denied phone receiver does not undo the focus request or
                // headset receiver already done above.
                try {
                    // Note: SecurityException may occur if READ_PHONE_STATE permission
                    // is not granted
                    ctx.registerReceiver(phoneStateReceiver, intentFilter)
                    // Added after registration succeeds, so a failed register leaves nothing in
                    // observers to unregister.
                    observers.add(phoneStateReceiver)
                    Log.d("TLAudioRecorderException", "Phone state receiver registered successfully")
                } catch (e: SecurityException) {
                    // The result of checkPhoneStatePermission is not used here; the call only adds
                    // a log line that tells whether the permission is granted.
                    Log.e("TLAudioRecorderException", "Permission denied for phone state receiver: ${e.message}")
                    // Check if we have the required permission
                    checkPhoneStatePermission()
                } catch (e: Exception) {
                    Log.e("TLAudioRecorderException", "Failed to register phone state receiver: ${e.message}")
                }
                
                Log.d("TLAudioRecorderException", "Exception observers added successfully")
                
            } catch (e: Exception) {
                // Catches anything thrown outside the inner try, such as an error while building
                // the receiver or filter.
                Log.e("TLAudioRecorderException", "Failed to add exception observers: ${e.message}")
            }
        }
    }

    /** addDeviceObservers - Setup audio device disconncted observers
     * Such as , wired headset plugged/unplugged
     */
    private fun addDeviceObservers() {
        Log.d("TLAudioRecorderException", "Setting up device connection observers")
        
        try {
            context?.let { ctx ->
                // Headset plug receiver
                val headsetReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the
                        // current state as soon as it registers. A route_device_change event
                        // therefore follows setup even when nothing was plugged or unplugged.
                        if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
                            // The platform sends 0 for unplugged and 1 for plugged. A missing
                            // extra gives -1, which matches no branch, so no route change or event
                            // occurs.
                            val state = intent.getIntExtra("state", -1)
                            when (state) {
                                0 -> {
                                    Log.d("TLAudioRecorderException", "Headset plugged in state:0")

                                    // For state 0 the route is chosen by what AudioManager
                                    // reports, not by the extra alone: true keeps the external
                                    // input, false falls back to the built-in mic.
                                    if (audioManager?.isWiredHeadsetOn == true) {
                                        switchToExternalMicrophone("wired_headset")
                                    } else {
                                        switchToBuiltInMicrophone()
                                    }

                                    // Emitted after the switch, so a handler that reacts to the
                                    // event already sees the new preferred input.
                                    handleException("route_device_change")
                                }
                                1 -> {
                                    Log.d("TLAudioRecorderException", "Headset plugged in state:1")
                                    switchToExternalMicrophone("wired_headset")

                                    handleException("route_device_change")
                                }
                            }
                        }
                    }
                }
                
                val headsetFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
                
                try {
                    // Only SecurityException is caught here; any other exception reaches the outer
                    // catch and skips the completion log.
                    ctx.registerReceiver(headsetReceiver, headsetFilter)
                    observers.add(headsetReceiver)
                } catch (e: SecurityException) {
                    Log.e("TLAudioRecorderException", "Permission denied for headset receiver: ${e.message}")
                }
                
                Log.d("TLAudioRecorderException", "Device connection observers setup completed")
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to setup device connection observers: ${e.message}")
        }
    }

    /** handlePhoneState - Handle phone state changes
     */
    private fun handlePhoneState(intent: Intent?) {
        // A missing intent or extra gives null, which matches no state, so interrupted stays as it
        // was and no event is sent.
        val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
        
        Log.d("TLAudioRecorderException", "Phone state changed: $state")
        
        when (state) {
            // Ringing and offhook both set the flag and emit interruption_began, so answering a
            // ringing call sends that event twice.
            TelephonyManager.EXTRA_STATE_RINGING -> {
                Log.w("TLAudioRecorderException", "Phone ringing detected - interruption_began")
                interrupted = true
                handleException("interruption_began")
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                Log.w("TLAudioRecorderException", "Phone offhook - interruption_began")
                interrupted = true
                handleException("interruption_began")
            }
            // Idle clears the flag and emits interruption_ended even without a prior ring or
            // offhook. interruption_ended is emitted only from this branch.
            TelephonyManager.EXTRA_STATE_IDLE -> {
                Log.w("TLAudioRecorderException", "Phone idle - interruption_ended")
                interrupted = false
                handleException("interruption_ended")
            }
        }
    }
    
    /** requestAudioFocus - Setup audio focus monitoring (simple API)
     */
    private fun requestAudioFocus() {
        Log.d("TLAudioRecorderException", "Setting up audio focus monitoring")
        
        // audioManager is null until setContext runs.
        if (audioManager == null) {
            Log.e("TLAudioRecorderException", "Audio manager not available, cannot setup focus monitoring")
            return
        }
        
        try {
            // First check current audio focus state
            checkAudioMode()
            
            // Check AudioManager focus status
            val isAudioManagerFocusGranted = AudioRecorderManager.getInstance(context).isFocusGranted()
            // When AudioRecorderManager already holds focus, no request is made here. focusRequest
            // then stays null, and focus changes reach only that manager's listener.
            Log.d("TLAudioRecorderException", "AudioManager focus status: $isAudioManagerFocusGranted")
            
            if (!isAudioManagerFocusGranted) {
                Log.d("TLAudioRecorderException", "AudioManager does not have focus, requesting focus from Exception")
                
                // API 26+ uses AudioFocusRequest. Older versions use the listener-based call on
                // STREAM_VOICE_CALL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8.0+ (API 26+)
                    val audioAttributes = android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                    
                    // Delayed gain is refused, so the result is only granted or failed, never
                    // AUDIOFOCUS_REQUEST_DELAYED.
                    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener { focusChange ->
                            onAudioFocusChanged(focusChange)
                        }
                        .build()
                    
                    // audioManager was checked against null at the top of the method, and no code
                    // here sets it back to null.
                    val result = audioManager!!.requestAudioFocus(request)
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // Stored only when granted. After a denial it stays null, and
                        // abandonAudioFocus takes the legacy path.
                        focusRequest = request
                        Log.d("TLAudioRecorderException", "Audio focus monitoring activated successfully with AudioFocusRequest")
                    } else {
                        Log.e("TLAudioRecorderException", "Audio focus request denied, microphone may be in use by another app")
                        // A refused request is reported as the start of an interruption, the same
                        // event a call produces.
                        handleException("interruption_began")
                    }
                } else {
                    // Android 7.1 and below - use deprecated API
                    @Suppress("DEPRECATION")
                    val result = audioManager!!.requestAudioFocus(
                        focusChangeListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                    
                    // The request was made with the focusChangeListener field, so
                    // abandonAudioFocus can release it by passing that same object.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.d("TLAudioRecorderException", "Audio focus monitoring activated successfully with legacy API")
                    } else {
                        Log.e("TLAudioRecorderException", "Audio focus request denied, microphone may be in use by another app")
                        handleException("interruption_began")
                    }
                }
            } else {
                Log.d("TLAudioRecorderException", "AudioManager already has focus, skipping focus request")
            }
        } catch (e: Exception) {
            // Any failure here is only logged. Setup continues with the device and phone
            // receivers, and no event is sent.
            Log.e("TLAudioRecorderException", "Failed to setup audio focus monitoring: ${e.message}")
        }
    }
    
    /** onAudioFocusChanged - Handle audio focus changes
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        // The mode is read when the callback arrives. Without an audioManager it counts as
        // MODE_NORMAL, so the GAIN branch still logs.
        val audioMode = audioManager?.mode ?: AudioManager.MODE_NORMAL
        
        when (focusChange) {
            // Permanent loss only logs; unlike the transient cases, it emits no event.
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.e("TLAudioRecorderException", "Audio focus lost permanently, microphone may be in use by another app")
            }
            // Both transient losses emit interruption_began. Regaining focus emits nothing, so a
            // listener waiting for interruption_ended gets it only from the phone idle state.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.e("TLAudioRecorderException", "Audio focus lost transiently, stopping recording")
                // Transient focus loss (like phone calls, assistants)
                handleException("interruption_began")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.e("TLAudioRecorderException", "Audio focus lost, can duck, stopping recording")
                // Focus lost but can duck (like notification sounds)
                handleException("interruption_began")
            }
            // Only logs when the mode is normal; interrupted is not touched, and no event is sent.
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Focus gained back
                if (audioMode == AudioManager.MODE_NORMAL) {
                    Log.d("TLAudioRecorderException", "Audio focus regained after ringtone, recording can continue")
                    // Note: We don't auto-restart recording here, let the main engine handle it
                }
            }
        }
    }
    
    /** checkPhoneStatePermission - Check if phone state permission is granted
     */
    private fun checkPhoneStatePermission(): Boolean {
        // With no context the check cannot run and reports false.
        val ctx = context ?: return false
        
        return try {
            // Checks whether READ_PHONE_STATE is granted to the app.
            val hasPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            
            Log.w("TLAudioRecorderException", "READ_PHONE_STATE permission check: $hasPermission")
            
            if (!hasPermission) {
                Log.e("TLAudioRecorderException", "READ_PHONE_STATE permission not granted! Phone state detection will not work.")
            }
            
            hasPermission
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to check phone state permission: ${e.message}")
            false
        }
    }
    
    /** checkAudioMode - check current audio states
     */
    private fun checkAudioMode() {
        // Runs once per focus setup, before the focus check, so an ongoing call emits
        // interruption_began during setup.
        try {
            audioManager?.let { am ->
                val audioMode = am.mode
                Log.d("TLAudioRecorderException", "Current audio mode: $audioMode")
                
                when (audioMode) {
                    // A call already in progress is reported at once, before any focus request is
                    // made.
                    AudioManager.MODE_IN_CALL -> {
                        Log.e("TLAudioRecorderException", "Audio mode indicates call is in progress, blocking recording")
                        handleException("interruption_began")
                    }
                    // Ringtone mode only logs and emits nothing.
                    AudioManager.MODE_RINGTONE -> {
                        Log.w("TLAudioRecorderException", "Audio mode indicates ringtone is playing, recording continues")
                        // Don't return early, let recording continue
                    }
                    // AudioRecorderManager.activate() sets this mode itself; it tells of another
                    // app's call only while that manager holds no focus.
                    AudioManager.MODE_IN_COMMUNICATION -> if (!AudioRecorderManager.getInstance(context).isFocusGranted()) {
                        // Reached only when AudioRecorderManager holds no focus, so this mode
                        // comes from another app.
                        Log.e("TLAudioRecorderException", "Audio mode indicates communication is in progress, blocking recording")
                        handleException("interruption_began")
                    }
                    else -> {
                        // Covers MODE_NORMAL and any other mode not listed above.
                        Log.d("TLAudioRecorderException", "Audio mode is normal or acceptable, allowing recording")
                    }
                }
                
                // Additional checks for audio focus
                if (am.isWiredHeadsetOn) {
                    // Only logs; no route change or event follows from it.
                    Log.w("TLAudioRecorderException", "Wired headset is connected, indicating possible audio activity")
                }
            }
        } catch (e: Exception) {
            Log.w("TLAudioRecorderException", "Failed to check current audio focus state: ${e.message}")
        }
    }

    /** switchToExternalMicrophone - Switch to external microphone using TLAudioRecorderAudioManager
     * @param type microphone type
     */

    private fun switchToExternalMicrophone(type: String) {
        // type is passed unchanged to setPreferredInput; the headset receiver passes
        // "wired_headset".
        Log.d("TLAudioRecorderException", "Switching to external microphone: $type")
        
        try {
            // Turns off built-in mic use before setting the preferred input, the reverse order of
            // switchToBuiltInMicrophone's setting.
            val audioRecorderManager = AudioRecorderManager.getInstance(context)
            
            // Set to use external microphone
            audioRecorderManager.setUseBuiltInMic(false)
            
            // Set preferred input device based on type
            audioRecorderManager.setPreferredInput(type)
            
            // Logged only when neither call threw; otherwise the catch below logs the failure.
            Log.d("TLAudioRecorderException", "Successfully switched to external microphone via TLAudioRecorderAudioManager")
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to switch to external microphone: ${e.message}")
        }
    }
    
    /** switchToBuiltInMicrophone - Switch to built-in microphone using TLAudioRecorderAudioManager
     */
    private fun switchToBuiltInMicrophone() {
        try {
            // setPreferredInput is called with no argument here, while the external switch passes
            // a type.
            val audioRecorderManager = AudioRecorderManager.getInstance(context)
            
            // Set to use built-in microphone
            audioRecorderManager.setUseBuiltInMic(true)
            
            // Set preferred input to built-in mic
            audioRecorderManager.setPreferredInput()
            
            // Failures are only logged, so the headset receiver still emits route_device_change
            // after a failed switch.
            Log.d("TLAudioRecorderException", "Successfully switched to built-in microphone via TLAudioRecorderAudioManager")
            
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to switch to built-in microphone: ${e.message}")
        }
    }

    
    /** abandonAudioFocus - Clean up audio focus
     */
    private fun abandonAudioFocus() {
        Log.d("TLAudioRecorderException", "Cleaning up audio focus monitoring")
        
        try {
            // On API 26+ with a stored request, the request is released and the method returns.
            // With no stored request, it falls through to the legacy call even on API 26+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { request ->
                    audioManager?.abandonAudioFocusRequest(request)
                    // Cleared so a second call does not abandon the same request again.
                    focusRequest = null
                    Log.d("TLAudioRecorderException", "Audio focus monitoring cleaned up with AudioFocusRequest API")
                    return
                }
            }
            // Fall back to the deprecated API
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(focusChangeListener)
            // Also runs when no focus was ever requested through this handler, passing a listener
            // that may never have been registered.
            Log.d("TLAudioRecorderException", "Audio focus monitoring cleaned up with legacy API")
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to cleanup audio focus monitoring: ${e.message}")
        }
    }
    
    /** unregisterDeviceObservers - Clean up device connection observers
     */
    private fun unregisterDeviceObservers() {
        Log.d("TLAudioRecorderException", "Cleaning up device connection observers")
        
        try {
            // Each receiver gets its own try, so one failed unregister does not stop the rest.
            context?.let { ctx ->
                observers.forEach { receiver ->
                    try {
                        ctx.unregisterReceiver(receiver)
                    } catch (e: Exception) {
                        Log.w("TLAudioRecorderException", "Failed to unregister receiver: ${e.message}")
                    }
                }
                // Cleared after the loop, so a later removal finds an empty list.
                observers.clear()
                Log.d("TLAudioRecorderException", "Device connection observers cleaned up")
            }
        } catch (e: Exception) {
            Log.e("TLAudioRecorderException", "Failed to cleanup device connection observers: ${e.message}")
        }
    }

    /** handleException - Handles the given exception event and emits it to the configured exception handler.
     *  Calls the callback function with the given exception
     */
    fun handleException(exceptionType: String) {
        // Runs the callback synchronously on the caller's thread, before the type-specific log
        // below.
        Log.d("TLAudioRecorderException", "Handling exception: $exceptionType")
        
        // Emit the exception if a handler is configured
        exceptionHandler?.invoke(exceptionType)
        
        // Log specific handling instructions based on exception type
        when (exceptionType) {
            "interruption_ended" -> {
                // The only type with extra handling, and it only logs; resuming is left to the
                // callback.
                Log.d("TLAudioRecorderException", "Interruption ended, can resume recording")
            }
        }
    }

    /** removeExceptionObservers - Schedule exception observer removal
     */
    fun removeExceptionObservers() {
        // Does no work at once; a call made just after setupExceptionObservers waits 300 ms, so it
        // runs after the 100 ms setup.
        Log.d("TLAudioRecorderException", "Removing exception observers")
        
        // Remove observers after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // An empty list returns early, so abandonAudioFocus is skipped as well. A focus
            // request made without any receiver registering stays held.
            if (observers.isEmpty()) {
                Log.d("TLAudioRecorderException", "No exception observers to remove")
                return@postDelayed
            }
            
            observers.forEach { receiver ->
                try {
                    // With a null context nothing is unregistered, yet the list is still cleared
                    // below.
                    context?.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    Log.e("TLAudioRecorderException", "Failed to unregister receiver: ${e.message}")
                }
            }
            
            // Cleared before unregisterDeviceObservers, so that call finds an empty list and only
            // logs.
            observers.clear()
            
            // Clean up audio focus monitoring
            abandonAudioFocus()
            
            // Clean up device connection observers
            unregisterDeviceObservers()
            
            // Logged after every step, even if some unregister calls failed and were only logged.
            Log.d("TLAudioRecorderException", "Exception observers removed")
        }, 300) // Wait 300ms
    }

    /** setContext - set current context and get the audio manager
     */
    fun setContext(context: Context) {
        // The application context is stored, so receivers registered later belong to the
        // application, not to the caller's component.
        this.context = context.applicationContext
        // The audio manager is read from the context passed in, not from the stored application
        // context.
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d("TLAudioRecorderException", "Context and audio manager set successfully")
    }
    
    /** setExceptionHandler - set exception handlers to listen to the exception event
     */
    fun setExceptionHandler(handler: (String) -> Unit) {
        // Replaces any earlier handler; only the latest one receives events.
        this.exceptionHandler = handler
    }
    
    /** isInterrupted - check current interrupted state
     * 
     * @return true if currently interrupted (phone call)
     */
    fun isInterrupted(): Boolean {
        // Reflects phone state only. Focus-loss and audio-mode events emit interruption_began
        // without changing this flag.
        return interrupted
    }

}
