/*
 * Runs an Android input method whose keyboard UI is a React Native app mounted under the component
 * name "keyboard". The React host, instance manager and root view are held in the companion
 * object, so a new service instance created by the system reuses the same JS context.
 * onCreateInputView builds or reuses the root view and schedules a delayed start that
 * startReactAppNow runs only if that view is still current and attached. Editor callbacks bind
 * input state into KeyboardProxy and push text snapshots to JS. Show and hide callbacks emit JS
 * events and bus events, and hide events are muted while isRotating is set.
 */
package com.quadatec.mobile.keyboard

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule
import app.audio.AudioService
import app.platform.DarwinNotificationService
import input.proxy.KeyboardProxy
import support.ConfigurationHelper
import support.KeyboardTheme
import bridge.KeyboardReactPackage
import java.util.UUID
import kotlin.math.min

/**
 * Satisfies DefaultHardwareBackBtnHandler with a no-op back handler; onHostResume is called with
 * null, so the host never receives this handler.
 */
class KeyboardRNService : InputMethodService(), DefaultHardwareBackBtnHandler {
    /**
     * Wall-clock millisecond time of the last text emit from onUpdateExtractedText. Zero makes the
     * next update pass the one-second throttle, which is why onFinishInput resets it.
     */
    private var lastTextUpdateTime = 0L
    /**
     * Obtained in onCreate; the tone generator is released in onDestroy and its exceptions are
     * swallowed there.
     */
    private var vibrator: Vibrator? = null
    private var toneGenerator: ToneGenerator? = null
    /**
     * Pairs Adjust.onResume in onWindowShown with Adjust.onPause in onWindowHidden, so repeated
     * show or hide callbacks do not call either one twice in a row.
     */
    private var adjustResumed = false
    /**
     * Per-instance guard: onCreate and onWindowShown both call initAdjust, and only the first call
     * in a service instance reaches initSdk.
     */
    private var adjustInitialized = false

    /**
     * True between an onHostResume issued by this instance and the matching onHostPause in
     * pauseReactHost. It is checked before every resume and pause so the two calls stay paired.
     */
    private var hostResumed: Boolean = false
    /**
     * Set when the instance listener reports a context and cleared by forceReinitialize.
     * onCreateInputView reads it as one of the conditions for rescheduling a start.
     */
    private var contextReady: Boolean = false
    /**
     * True only after startReactApplication returned without throwing; every cancel, teardown or
     * failed start sets it back to false.
     */
    private var reactStarted: Boolean = false
    /**
     * Public so the companion's setKeepScreenOn can post window changes onto the main thread.
     * Delayed React starts and the rotation timeout also run through it, which lets
     * removeCallbacks cancel them.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The root view and runnable of the start that startReactAppDelayed has scheduled, or null
     * when none is scheduled. The runnable is kept so cancelPendingStart can remove that exact
     * callback.
     */
    private var pendingStart: Pair<ReactRootView, Runnable>? = null
    /**
     * A single shared instance, so onConfigurationChanged can remove and repost it and the timeout
     * always counts from the latest change.
     */
    private val rotationEnded = Runnable { isRotating = false }

    /**
     * The last context seen by the listener registered in onCreateInputView. When a different
     * context arrives, that listener treats it as a reload and rebinds the root view.
     */
    private var reactContext: ReactContext? = null

    /**
     * Companion fields outlive a service instance. After the system destroys and recreates the
     * service, the new instance finds the same host, manager, root view, keyboardId and tracked
     * configuration values.
     */
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so the static setKeepScreenOn reaches a window
         * only while a service instance is alive.
         */
        private var instance: KeyboardRNService? = null
        private var reactNativeHost: ReactNativeHost? = null
        private var reactInstanceManager: ReactInstanceManager? = null
        private var reactRootView: ReactRootView? = null
        /**
         * Generated once per process when the companion initializes. It stays the same across
         * service instances and is attached to every event map and props bundle built in this
         * class.
         */
        private var keyboardId: String = UUID.randomUUID().toString()
        /**
         * Last orientation, theme and keyboard type compared in onCreateInputView. The sentinels
         * ORIENTATION_UNDEFINED, null and -1 mean nothing has been recorded yet, so the first
         * comparison reports no change.
         */
        private var lastOrientation: Int = Configuration.ORIENTATION_UNDEFINED
        private var lastDarkMode: Boolean? = null
        private var lastKeyboardType: Int = -1
        private var isRotating: Boolean = false
        // The hides that belong to a configuration change come within this time of it.
        private const val ROTATION_TIMEOUT_MS = 1000L
        /**
         * Incremented by every buildInitialProps call and sent as a prop, so consecutive bundles
         * always differ. For example, onCreateInputView produces 1 and the following onWindowShown
         * produces 2.
         */
        private var propsEpoch: Int = 0

        /**
         * Static entry point that returns silently when no service instance or input window
         * exists. The flag change is posted to the main handler, so callers on any thread end up
         * changing the window on the main thread.
         */
        fun setKeepScreenOn(enabled: Boolean) {
            val inst = instance ?: return
            val win = inst.window?.window ?: return
            inst.mainHandler.post {
                applyKeepScreenOn(enabled, win)
            }
        }

        // The screen stays on while a recording runs.
        fun setRecording(recording: Boolean) = setKeepScreenOn(recording)

        /**
         * Adds or clears FLAG_KEEP_SCREEN_ON on the given window and logs any exception instead of
         * throwing.
         */
        private fun applyKeepScreenOn(enable: Boolean, window: Window) {
            try {
                if (enable) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d("KeyboardRNService", "Screen keep on: ENABLED")
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d("KeyboardRNService", "Screen keep on: DISABLED")
                }
            } catch (e: Exception) {
                Log.e("KeyboardRNService", "Error updating screen keep on flag", e)
            }
        }

        /**
         * Set by markNeedsReinitialization. onStartInputView consumes it by running
         * forceReinitialize and then clearing it, and onCreateInputView also treats it as a reason
         * to rebuild the root view.
         */
        private var needsReinitialization: Boolean = false

        /**
         * The lifecycle listener currently registered on the shared manager. Both registration
         * sites remove the previous one first, so at most one listener created here is attached at
         * a time.
         */
        private var eventListener: ReactInstanceManager.ReactInstanceEventListener? = null

        /**
         * Time of the first address-bar-type start seen in the browser package, with 0 meaning
         * none. It is cleared only when input starts in another package, so with first detection
         * at t=0, starts at t=2000 are hidden and starts at t=3500 or later are allowed until the
         * user switches packages.
         */
        private var chromeFirstOpenTime = 0L
        private const val CHROME_TIMEOUT_MS = 3000L


        /**
         * Rebuilds the props, which advances propsEpoch, and pushes them to the current root view.
         * The call does nothing when no root view exists.
         */
        private fun notifyThemeChanged(service: KeyboardRNService) {
            try {
                reactRootView?.setAppProperties(service.buildInitialProps())
                Log.d("KeyboardRNService", "Updated React app properties due to system theme change")
            } catch (e: Exception) {
                Log.e("KeyboardRNService", "Error updating properties on configuration change", e)
            }
        }

        /**
         * Runs 50 ms after onWindowShown to ask for one more layout and redraw of the root view
         * once the window is visible.
         */
        private fun refreshViewAfterDelay() {
            try {
                reactRootView?.requestLayout()
                reactRootView?.invalidate()
                Log.d("KeyboardRNService", "Post-delayed view refresh completed")
            } catch (e: Exception) {
                Log.e("KeyboardRNService", "Error in post-delayed refresh", e)
            }
        }

        /**
         * Posted from onCreateInputView after an orientation change so the re-layout happens after
         * the view is attached to its new container.
         */
        private fun requestViewLayout() {
            reactRootView?.requestLayout()
        }

        // === 特殊Input Type检测 ===
        private fun isAddressBarInputType(inputType: Int): Boolean {
            if (inputType != 16385 && inputType != 573601) {
                Log.d("KeyboardRNService", "Not identified as address bar input type")
                return false
            }
            Log.d("KeyboardRNService", "Detected specific input type 573601 (likely Chrome address bar)")
            return true
        }

        /**
         * Asks the editor for extracted text with GET_EXTRACTED_TEXT_MONITOR, so later changes
         * arrive through onUpdateExtractedText. The returned length is only logged, with -1 when
         * the editor returned nothing, and any exception is logged rather than thrown.
         */
        private fun startExtractedTextMonitor(service: KeyboardRNService, reason: String) {
            try {
                val ic = service.currentInputConnection
                if (ic == null) {
                    Log.d("KeyboardRNService", "Skip extracted text monitor: no input connection ($reason)")
                    return
                }

                val request = ExtractedTextRequest().apply {
                    // onUpdateExtractedText acts only on token 1, so this value and that check
                    // must change together.
                    this.token = 1
                }
                val textLength = ic.getExtractedText(request, InputConnection.GET_EXTRACTED_TEXT_MONITOR)?.text?.length ?: -1
                // Just keep the request active; the editor will call onUpdateExtractedText when text changes.
                Log.d("KeyboardRNService", "Extracted text monitor requested: reason=$reason, textLength=$textLength")
            } catch (e: Exception) {
                Log.e("KeyboardRNService", "Failed to start extracted text monitor: $reason", e)
            }
        }

        /**
         * Body of the runnable from startReactAppDelayed. It clears pendingStart first, then reads
         * the manager from the companion when it runs and checks it with canStartReact. Any skip
         * or exception leaves reactStarted false, which lets the recovery branch of
         * onCreateInputView schedule another start.
         */
        private fun startReactAppNow(
            service: KeyboardRNService,
            contextName: String,
            requestView: ReactRootView,
            requestProps: Bundle?,
        ) {
            service.pendingStart = null
            val requestManager = reactInstanceManager
            if (!service.canStartReact(requestView, requestManager)) {
                service.reactStarted = false
                Log.w("KeyboardRNService", "Skip startReactApplication($contextName): root is no longer valid")
                return
            }

            try {
                // canStartReact has already rejected a null manager; this call narrows the local's
                // type for startReactApplication.
                requireNotNull(requestManager) { "ReactInstanceManager is null when starting app ($contextName)" }
                requestView.startReactApplication(
                    requestManager,
                    "keyboard",
                    requestProps,
                )
                service.reactStarted = true
            } catch (e: Exception) {
                service.reactStarted = false
                Log.e("KeyboardRNService", "Error starting React application ($contextName)", e)
            }
        }
    }

    /**
     * Every resource lookup goes through a copied configuration with fontScale forced to 1 and, on
     * API 31 and later, font weight adjustment forced to 0. System font-size and bold-text
     * settings therefore do not change dp-based sizes here. A new configuration context is created
     * on each call.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = Configuration(res.configuration).apply {
            fontScale = 1f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ConfigurationHelper.setFontWeightAdjustment(this, 0)
            }
        }
        return createConfigurationContext(config).resources
    }

    /**
     * In landscape only, limits content, visible and touchable areas to the keyboard band at the
     * bottom, so touches above it reach the app. For example, a root height of 1080 and a keyboard
     * height of 787 give contentTop 293. Portrait keeps the defaults from super.
     */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)

        val orientation = resources.configuration.orientation
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return
        }

        val keyboardHeight = computeKeyboardHeight()
        val rootView = window?.window?.decorView ?: return
        val rootHeight = rootView.height
        // An unlaid-out root (height 0) or a keyboard taller than the root leaves the default
        // insets in place.
        if (rootHeight <= 0) {
            return
        }

        val contentTop = rootHeight - keyboardHeight
        if (contentTop <= 0) {
            return
        }

        outInsets.contentTopInsets = contentTop
        outInsets.visibleTopInsets = contentTop

        outInsets.touchableRegion.set(0, contentTop, rootView.width, rootHeight)
        outInsets.touchableInsets =
            Insets.TOUCHABLE_INSETS_REGION
    }

    /**
     * Back presses routed to this handler are dropped on purpose.
     */
    override fun invokeDefaultOnBackPressed() {}

    /**
     * The keyboard never switches to fullscreen; onUpdateExtractingVisibility also suppresses the
     * extract UI.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * Landscape height is a fixed 300 dp without a navigation inset; portrait height is 320 dp
     * plus the bottom navigation bar. At density 3 with a 63 px bar, portrait gives 960 + 63 =
     * 1023 px and landscape gives 900 px.
     */
    private fun computeKeyboardHeight(): Int {
        val displayMetrics = resources.displayMetrics
        val orientation = resources.configuration.orientation

        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (300 * displayMetrics.density).toInt()
        } else {
            val baseHeight = (320 * displayMetrics.density).toInt()
            val bottomInset = navigationBarHeight()
            (baseHeight + bottomInset).also {
                Log.d("KeyboardRNService", "PORTRAIT: baseHeight=${baseHeight}px + bottomInset=${bottomInset}px = ${it}px")
            }
        }
    }

    /**
     * On API 30 and later, reads the bottom navigation-bar inset from the current window metrics;
     * earlier versions read it from the decor view's root insets. It returns 0 when the input
     * window does not exist yet, on every API level, and also when insets are null or an exception
     * occurs.
     */
    private fun navigationBarHeight(): Int {
        return try {
            val rootView = this.window?.window?.decorView ?: return 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val windowInsets = wm.currentWindowMetrics.windowInsets
                windowInsets.getInsets(WindowInsets.Type.navigationBars()).bottom.also {
                    Log.d("KeyboardRNService", "Android R+: navigationBar bottom=${it}px")
                }
            } else {
                // Android版本 < Android 11
                val insets = rootView.rootWindowInsets
                if (insets != null) {
                    val systemInsetBottom = insets.systemWindowInsetBottom
                    val stableInsetBottom = insets.stableInsetBottom

                    // Use the smaller value to avoid adding invisible spacing areas
                    val minInset = min(systemInsetBottom, stableInsetBottom)

                    Log.d("KeyboardRNService", "Android M-Q: systemInset=${systemInsetBottom}px, stableInset=${stableInsetBottom}px, using min=${minInset}px")
                    minInset
                } else {
                    Log.d("KeyboardRNService", "Android M-Q: rootWindowInsets is null")
                    0
                }
            }
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Failed to get navigation bar height: ${e.message}")
            0
        }
    }

    /**
     * Runs on any configuration change. It pushes new props only when the night-mode bit differs
     * from a previously recorded value, and the push is posted to the root view so it runs on the
     * UI thread; with no root view nothing is posted.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val nightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val isDarkMode = nightMode == Configuration.UI_MODE_NIGHT_YES
        val lastDarkMode = KeyboardRNService.lastDarkMode
        // If lastDarkMode was false and the new uiMode has UI_MODE_NIGHT_YES, themeChanged is
        // true. A null lastDarkMode never counts as a change.
        val themeChanged = lastDarkMode != null && lastDarkMode != isDarkMode
        Log.d("KeyboardRNService", "onConfigurationChanged: isRotating set to true, themeChanged=$themeChanged")
        // Set on every configuration change, not only rotation, and cleared in onWindowShown or,
        // as a window that stays visible gets no onWindowShown, after ROTATION_TIMEOUT_MS; while
        // set, hide events are suppressed and onDestroy skips its cleanup.
        isRotating = true
        // Restarts the timeout from this change: with changes at t=0 and t=600 ms, isRotating is
        // cleared at 1600 ms unless onWindowShown clears it sooner.
        mainHandler.removeCallbacks(rotationEnded)
        mainHandler.postDelayed(rotationEnded, ROTATION_TIMEOUT_MS)

        if (themeChanged) {
            KeyboardRNService.lastDarkMode = isDarkMode
            reactRootView?.post {
                notifyThemeChanged(this)
            }
        }

        updateFullscreenMode()
    }

    /**
     * Sets the theme before super.onCreate so the service starts with it. It then sets up the
     * window, audio objects and a new React host, and registers this instance with KeyboardProxy,
     * KeyboardServiceModule and AudioService. The instance manager already held in the companion
     * stays in use until forceReinitialize replaces it.
     */
    override fun onCreate() {
        setTheme(KeyboardTheme.themeId)
        super.onCreate()
        instance = this

        window?.window?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val layoutParams = window.attributes
                // Lets the input window extend into the display cutout area along the short edges.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = layoutParams
            }

            // Make window background transparent
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Remove dim effect
            window.setDimAmount(0f)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)

        reactNativeHost = createReactNativeHost()

        // Initialize KeyboardProxyService context
        KeyboardProxy.getInstance().setContext(this)
        Log.d("KeyboardRNService", "KeyboardProxyService context initialized")

        // Set KeyboardRNService as service reference for KeyboardServiceModule
        KeyboardServiceModule.setKeyboardService(this)
        Log.d("KeyboardRNService", "KeyboardServiceModule service reference set")

        // Set keyboard context for TLAudioRecorder
        try {
            AudioService.setCustomContext(this)
            Log.d("KeyboardRNService", "TLAudioRecorder keyboard context set successfully to: KeyboardRNService")
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Failed to set TLAudioRecorder keyboard context", e)
        }

        // Recorded here so the first onCreateInputView of this process sees no orientation change.
        lastOrientation = resources.configuration.orientation
        initAdjust()
    }

    // Initializes the Adjust SDK once per service instance
    private fun initAdjust() {
        if (adjustInitialized) {
            return
        }
        adjustInitialized = true
        Adjust.initSdk(AdjustConfig(applicationContext, "YOUR_ADJUST_APP_TOKEN", "production"))
    }

    /**
     * Mirrors raw touches to JS before normal view dispatch. Down events send only the acting
     * pointer; move and cancel events send all pointers; any other action returns without
     * emitting. Coordinates are converted from px to dp, so x = 300 px at density 3 becomes 100.0.
     */
    private fun emitTouchEvent(ev: MotionEvent) {
        val metrics = resources.displayMetrics
        val density = metrics.density

        val actionMasked = ev.actionMasked
        val (eventName, pointerIndices) = when (actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                "onNativeTouchStart" to listOf(ev.actionIndex)
            }
            MotionEvent.ACTION_MOVE -> {
                "onNativeTouchMove" to (0 until ev.pointerCount).toList()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                "onNativeTouchEnd" to listOf(ev.actionIndex)
            }
            MotionEvent.ACTION_CANCEL -> {
                "onNativeTouchCancel" to (0 until ev.pointerCount).toList()
            }
            else -> return
        }

        val touchArray = Arguments.createArray()
        pointerIndices.forEach { index ->
            val pointerId = ev.getPointerId(index)
            val x = ev.getX(index)
            val y = ev.getY(index)
            val touch = Arguments.createMap().apply {
                putInt("id", pointerId)
                putDouble("x", (x / density).toDouble())
                putDouble("y", (y / density).toDouble())
                // eventTime is in milliseconds since boot, so 12345 ms becomes 12.345.
                putDouble("timestamp", ev.eventTime / 1000.0) // Pass timestamp in seconds
            }
            touchArray.pushMap(touch)
        }

        val event = Arguments.createMap().apply {
            putString("keyboardId", keyboardId)
            putArray("touches", touchArray)
        }
        emitJsEvent(eventName, event)
    }

    /**
     * Resets the throttle so the first extracted-text update of the next session is emitted, then
     * clears the editor state held by KeyboardProxy. Failures are only logged.
     */
    override fun onFinishInput() {
        super.onFinishInput()

        // Reset lastTextUpdateTime to ensure first update of new session is not throttled
        lastTextUpdateTime = 0L

        // Clear EditorInfo from KeyboardProxyService
        try {
            KeyboardProxy.getInstance().clearInputState()
            Log.d("KeyboardRNService", "EditorInfo cleared")
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Failed to clear EditorInfo", e)
        }
    }

    /**
     * In the browser package, where the match is either the exact name or any name containing the
     * substring, address-bar-type fields are hidden until CHROME_TIMEOUT_MS has passed since the
     * first one was seen. onStartInputView runs the same gate and shares chromeFirstOpenTime, so
     * whichever callback sees the field first starts the timer.
     */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)

        val pkg = attribute?.packageName
        val inputType = attribute?.inputType ?: 0

        // Chrome浏览器特殊处理
        if (pkg == "com.android.chrome" || (pkg?.contains("chrome") == true)) {
            val currentTime = System.currentTimeMillis()

            if (isAddressBarInputType(inputType)) {
                // 第一次进入Chrome地址栏
                if (chromeFirstOpenTime == 0L) {
                    chromeFirstOpenTime = currentTime
                    Log.d("KeyboardRNService", "Chrome browser address bar first detected, recording time and hiding keyboard")
                    // Returning here skips bindInputState; onStartInputView binds the editor when
                    // the keyboard is shown on it.
                    requestHideSelf(0)
                    return
                }
                // 首次加载后的3秒内继续屏蔽
                val elapsedTime = currentTime - chromeFirstOpenTime
                if (elapsedTime < CHROME_TIMEOUT_MS) {
                    Log.d("KeyboardRNService", "Chrome browser address bar first load within timeout (${elapsedTime}ms), hiding keyboard")
                    requestHideSelf(0)
                    return
                } else {
                    Log.d("KeyboardRNService", "Chrome browser address bar after first load timeout, allowing keyboard (inputType=$inputType)")
                }
            } else {
                Log.d("KeyboardRNService", "Chrome browser non-address bar input, allowing keyboard immediately (inputType=$inputType)")
            }
        } else {
            // 重置Chrome首次打开时间
            if (chromeFirstOpenTime > 0L) {
                chromeFirstOpenTime = 0L
                Log.d("KeyboardRNService", "Switched away from Chrome, resetting first open time")
            }
        }

        // Set EditorInfo in KeyboardProxyService
        try {
            // Binds the editor, current connection and this service into KeyboardProxy, then
            // starts the monitor. Both the bind and the monitor are skipped when the gate above
            // returned early.
            KeyboardProxy.getInstance().bindInputState(this, currentInputConnection, attribute)
            startExtractedTextMonitor(this, "onStartInput")
            Log.d("KeyboardRNService", "EditorInfo set in onStartInput")
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Failed to set EditorInfo in onStartInput", e)
        }
    }

    /**
     * Runs the same browser gate and then binds editor state again, since onStartInput may have
     * returned before binding. It pushes a text snapshot, performs a pending full rebuild, and
     * emits the will-show events to JS and the bus.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)

        val pkg = info?.packageName
        val inputType = info?.inputType ?: 0

        // Chrome浏览器第二次防护
        if (pkg == "com.android.chrome" || (pkg?.contains("chrome") == true)) {
            val currentTime = System.currentTimeMillis()

            if (isAddressBarInputType(inputType)) {
                if (chromeFirstOpenTime == 0L) {
                    chromeFirstOpenTime = currentTime
                    Log.d("KeyboardRNService", "Chrome browser address bar first detected in onStartInputView, recording time and hiding keyboard")
                    requestHideSelf(0)
                    return
                }
                val elapsedTime = currentTime - chromeFirstOpenTime
                if (elapsedTime < CHROME_TIMEOUT_MS) {
                    Log.d("KeyboardRNService", "Chrome browser address bar first load within timeout (${elapsedTime}ms) in onStartInputView, hiding keyboard")
                    requestHideSelf(0)
                    return
                } else {
                    Log.d("KeyboardRNService", "Chrome browser address bar after first load timeout in onStartInputView, allowing keyboard (inputType=$inputType)")
                }
            } else {
                Log.d("KeyboardRNService", "Chrome browser non-address bar input in onStartInputView, allowing keyboard immediately (inputType=$inputType)")
            }
        }

        KeyboardProxy.getInstance().bindInputState(this, currentInputConnection, info)
        startExtractedTextMonitor(this, "onStartInputView")

        // Sync onTextDidChange event when onStartInputView is called
        Log.d("KeyboardRNService", "Sync onTextDidChange from onStartInputView")
        emitTextState()

        // The flag is cleared only after the rebuild, so a later onStartInputView does not rebuild
        // again.
        if (needsReinitialization) {
            Log.d("KeyboardRNService", "Detected need for reinitialization after app jump")
            forceReinitialize()
            needsReinitialization = false
        }

        // Emit onKeyboardWillShow
        val eventMap = buildEventMap()
        emitJsEvent("onKeyboardWillShow", eventMap)
        sendBusEvent("onKeyboardWillAppear")
    }

    /**
     * Handles only the monitor request with token 1. Updates within 1000 ms of the last emitted
     * one are dropped and not replayed later. Starting from 0, updates at 5000, 5400 and 6100 ms
     * emit at 5000 and 6100 only.
     */
    override fun onUpdateExtractedText(token: Int, text: ExtractedText?) {
        super.onUpdateExtractedText(token, text)

        if (token == 1) {
            val len = text?.text?.length ?: -1
            Log.d("KeyboardRNService", "onUpdateExtractedText: textLength=$len")

            val now = System.currentTimeMillis()
            val timeDiff = now - lastTextUpdateTime

            // Throttle text updates to at most once per second
            if (timeDiff >= 1000) {
                lastTextUpdateTime = now
                emitTextState()
            }
        }
    }

    override fun onUpdateExtractingVisibility(ei: EditorInfo?) {
        // Never show the fullscreen extract UI
        if (ei != null) {
            // The flag is added before super runs, so the base implementation decides visibility
            // with extraction already disabled.
            ei.imeOptions = ei.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        super.onUpdateExtractingVisibility(ei)
    }

    /**
     * Each cursor or selection move emits a full text snapshot immediately, with no throttle.
     */
    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        emitTextState()
    }

    /**
     * Reads all values from KeyboardProxy at call time. Nothing is sent when no React context
     * exists, because emitJsEvent returns early.
     */
    private fun emitTextState() {
        val proxyService = KeyboardProxy.getInstance()

        val payload =
            Arguments.createMap().apply {
                putString("keyboardId", keyboardId)
                putString("hostAppBundleId", proxyService.getPackageName())
                putString("textBeforeCursor", proxyService.getTextBeforeCursor())
                putString("selectedText", proxyService.getSelectedText())
                putString("textAfterCursor", proxyService.getTextAfterCursor())
                putInt("keyboardType", proxyService.getKeyboardType())
                putInt("returnType", proxyService.getEnterActionType())
            }
        emitJsEvent("onTextDidChange", payload)
    }

    /**
     * Resumes Adjust, clears the rotation flag and resumes the React host if a context exists. It
     * then styles the navigation bar, pushes fresh props while recording the current theme,
     * schedules a delayed refresh, and emits the did-show events and a text snapshot. The recorded
     * theme is what the next onConfigurationChanged compares against.
     */
    override fun onWindowShown() {
        super.onWindowShown()

        initAdjust()
        if (!adjustResumed) {
            Adjust.onResume()
            adjustResumed = true
        }

        Log.d("KeyboardRNService", "onWindowShown: isRotating=$isRotating")
        isRotating = false

        // Ensure React Native lifecycle resumed (JS thread active)
        val reactContext = reactInstanceManager?.currentReactContext
        // With no context yet, the instance listener in onCreateInputView performs the resume when
        // the context arrives.
        if (reactContext != null && !hostResumed) {
            Log.d("KeyboardRNService", "Calling onHostResume to resume JS thread")
            reactInstanceManager?.onHostResume(null)
            hostResumed = true
        } else if (reactContext == null) {
            Log.d("KeyboardRNService", "React context not yet initialized, will resume when context is ready")
        } else {
            Log.d("KeyboardRNService", "React Native already resumed, skipping")
        }

        // Update navigation bar style based on current dark mode
        updateNavigationBarStyle()

        // Force refresh React view after each keyboard show
        try {
            reactRootView?.requestLayout()
            reactRootView?.invalidate()

            // Also update React app properties
            val isDarkMode = KeyboardProxy.getInstance().isDarkMode()
            lastDarkMode = isDarkMode

            reactRootView?.setAppProperties(buildInitialProps())

            Log.d("KeyboardRNService", "Updated React app properties onWindowShown, isDarkMode=$isDarkMode")

            reactRootView?.postDelayed({
                refreshViewAfterDelay()
            }, 50)

        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Error forcing view refresh", e)
        }

        val eventMap = buildEventMap()
        emitJsEvent("onKeyboardDidShow", eventMap)
        sendBusEvent("onKeyboardDidAppear")

        // Sync onTextDidChange event when window is shown
        emitTextState()
    }

    /**
     * A dark theme gets a dark bar with the light-navigation appearance cleared, so the icons draw
     * light; a light theme gets the reverse. API 30 and later use the insets controller, API 26 to
     * 29 use systemUiVisibility, and older versions change only the color. Exceptions are logged.
     */
    private fun updateNavigationBarStyle() {
        try {
            val window = this.window?.window ?: return
            val proxyService = KeyboardProxy.getInstance()
            val isDarkMode = proxyService.isDarkMode()
            Log.d("KeyboardRNService", "updateNavigationBarStyle: isDarkMode=$isDarkMode")

            val sdkInt = Build.VERSION.SDK_INT

            if (isDarkMode) {
                window.navigationBarColor = Color.parseColor("#323232")
                if (sdkInt >= Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    )
                } else if (sdkInt >= Build.VERSION_CODES.O) {
                    window.decorView.apply {
                        systemUiVisibility =
                            systemUiVisibility and
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    }
                }
            } else {
                window.navigationBarColor = Color.parseColor("#F1F1F1")
                if (sdkInt >= Build.VERSION_CODES.R) {
                    window.insetsController?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    )
                } else if (sdkInt >= Build.VERSION_CODES.O) {
                    window.decorView.apply {
                        systemUiVisibility =
                            systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                }
            }
            Log.d("KeyboardRNService", "Navigation bar style updated successfully")
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Error updating navigation bar style", e)
        }
    }

    /**
     * Pauses only when this instance resumed the host, which keeps resume and pause paired.
     * Rebuild paths call it before unmounting the root view.
     */
    private fun pauseReactHost() {
        try {
            if (hostResumed) {
                reactInstanceManager?.onHostPause()
                hostResumed = false
                Log.d("KeyboardRNService", "onHostPause before unmounting ReactRootView")
            }
        } catch (e: Exception) {
            Log.w("KeyboardRNService", "onHostPause before unmount failed", e)
        }
    }

    /**
     * Requires a non-null manager and that expectedView is still the companion's root view by
     * identity, so a replaced view fails. A null windowToken means the view is not attached to a
     * window, which also fails.
     */
    private fun canStartReact(
        expectedView: ReactRootView,
        expectedManager: ReactInstanceManager?,
    ): Boolean {
        if (expectedManager == null) return false
        if (reactRootView !== expectedView) return false
        return expectedView.windowToken != null
    }

    /**
     * Removes the scheduled runnable and marks React as not started. Returns false when nothing
     * was pending.
     */
    private fun cancelPendingStart(): Boolean {
        val pending = pendingStart ?: return false
        mainHandler.removeCallbacks(pending.second)
        pendingStart = null
        reactStarted = false
        return true
    }

    // Starts the React app on the main thread after a short delay, replacing any pending start
    private fun startReactAppDelayed(view: ReactRootView, props: Bundle, contextName: String) {
        cancelPendingStart()
        val runnable = Runnable { startReactAppNow(this, contextName, view, props) }
        pendingStart = Pair(view, runnable)
        // The start runs at least 50 ms later on the main thread, when startReactAppNow re-checks
        // that this view is still current and attached.
        mainHandler.postDelayed(runnable, 50L)
    }

    /**
     * Compares orientation, theme and keyboard type with the companion's last values and records
     * the new ones. It then either builds a new root view with a listener and a delayed start, or
     * reuses the existing view and pushes props only on a change. Finally it wraps the view in a
     * transparent container sized by computeKeyboardHeight and returns that container.
     */
    override fun onCreateInputView(): View {
        val currentOrientation = resources.configuration.orientation
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels
        // Derived from pixel dimensions, not from configuration orientation, which
        // computeKeyboardHeight and onComputeInsets use instead.
        val isLandscape = displayWidth > displayHeight

        Log.d("KeyboardRNService", "onCreateInputView: currentOrientation=$currentOrientation, isLandscape=$isLandscape, width=$displayWidth, height=$displayHeight")

        // Detect configuration change
        val orientationChanged = lastOrientation != Configuration.ORIENTATION_UNDEFINED && lastOrientation != currentOrientation
        val isDarkMode = KeyboardProxy.getInstance().isDarkMode()
        val themeChanged = lastDarkMode != null && lastDarkMode != isDarkMode
        // Use KeyboardProxy as the single source of truth for keyboard type
        val currentKeyboardType = KeyboardProxy.getInstance().getKeyboardType()
        val keyboardTypeChanged = lastKeyboardType != -1 && lastKeyboardType != currentKeyboardType

        // Update tracking variables
        lastOrientation = currentOrientation
        lastDarkMode = isDarkMode
        lastKeyboardType = currentKeyboardType

        val container =
            FrameLayout(this).apply {
                setBackgroundColor(Color.TRANSPARENT) // Make container background transparent
            }

        // A rebuild happens only when no root view exists or a reinitialization is pending. A
        // plain rotation takes the reuse branch and keeps the JS context.
        if (reactRootView == null || needsReinitialization) {
            Log.d("KeyboardRNService", "Rebuilding React app: reactRootView=${reactRootView == null}, orientationChanged=$orientationChanged, needsReinitialization=$needsReinitialization")

            cancelPendingStart()
            reactStarted = false
            // The host is paused and the old app unmounted and detached before the new view
            // replaces it in the companion.
            pauseReactHost()

            reactRootView?.unmountReactApplication()
            (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)

            // Touches are consumed and dropped until the context's catalyst instance exists and is
            // not destroyed. After that, each dispatched event is mirrored to JS through
            // emitTouchEvent before normal dispatch.
            reactRootView = object : ReactRootView(this) {
                init {
                    // Make ReactRootView background transparent
                    setBackgroundColor(Color.TRANSPARENT)
                }

                override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                    val ready = reactInstanceManager?.currentReactContext?.catalystInstance?.isDestroyed == false
                    return if (!ready) {
                        true
                    } else {
                        this@KeyboardRNService.emitTouchEvent(ev)
                        super.dispatchTouchEvent(ev)
                    }
                }

                // Returning true while not ready intercepts the gesture, so child views receive
                // nothing either.
                override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                    val ready = reactInstanceManager?.currentReactContext?.catalystInstance?.isDestroyed == false
                    return if (!ready) {
                        true
                    } else {
                        super.onInterceptTouchEvent(ev)
                    }
                }

                override fun requestLayout() {
                    super.requestLayout()
                }
            } // Set transparent background for new instance

            // The manager lives in the companion, so a recreated service reuses it and its JS
            // context.
            if (reactInstanceManager == null) {
                reactInstanceManager = createReactInstanceManager()
                Log.d("KeyboardRNService", "createReactInstanceManager...")
            } else {
                Log.d("KeyboardRNService", "ReactInstanceManager already exists, reusing")
            }

            // Removes the previous listener before registering a new one, so context events are
            // not handled twice.
            eventListener?.let { reactInstanceManager?.removeReactInstanceEventListener(it) }

            eventListener =
                object : ReactInstanceManager.ReactInstanceEventListener {
                    // Records the context, rebinds the root view after a reload, and resumes the
                    // host once the catalyst instance is usable.
                    override fun onReactContextInitialized(context: ReactContext) {
                        Log.d("KeyboardRNService", "React context initialized, context=${context.javaClass.simpleName}")

                        // The first initialization, with reactContext still null, is not a reload.
                        // Because reactContext is an instance field, a new service instance also
                        // starts with null.
                        val isMetroReload = reactContext != null && reactContext != context
                        if (isMetroReload) {
                            Log.d("KeyboardRNService", "Metro reload detected! Previous context: ${reactContext?.javaClass?.simpleName}, New context: ${context.javaClass.simpleName}")
                        }

                        reactContext = context
                        contextReady = true

                        val rootView = reactRootView
                        // Rebinding happens only for a reload while the view is attached; the
                        // normal first start is left to startReactAppDelayed.
                        if (rootView?.isAttachedToWindow == true && isMetroReload) {
                            Log.d("KeyboardRNService", "ReactRootView is attached and reload detected, rebinding...")
                            rootView.post {
                                try {
                                    pauseReactHost()
                                    rootView.unmountReactApplication()

                                    val manager = reactInstanceManager
                                    if (!canStartReact(rootView, manager)) {
                                        Log.w("KeyboardRNService", "Skip rebind startReactApplication: root is no longer valid")
                                        return@post
                                    }

                                    val props = buildInitialProps()
                                    requireNotNull(manager) { "ReactInstanceManager is null during rebind" }
                                    rootView.startReactApplication(
                                        manager,
                                        "keyboard",
                                        props,
                                    )
                                    reactStarted = true
                                    Log.d("KeyboardRNService", "ReactRootView rebound to new context successfully")
                                } catch (e: Exception) {
                                    reactStarted = false
                                    Log.e("KeyboardRNService", "Error rebinding ReactRootView after reload", e)
                                }
                            }
                        }

                        // Wait for context to be truly ready before calling onHostResume
                        if (!hostResumed) {
                            try {
                                // If the catalyst instance is not usable yet, the check is retried
                                // once after 100 ms; a second failure is only logged.
                                if (context.catalystInstance != null && context.catalystInstance?.isDestroyed == false) {
                                    Log.d("KeyboardRNService", "CatalystInstance is ready, calling onHostResume")
                                    reactInstanceManager?.onHostResume(null)
                                    hostResumed = true
                                } else {
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        try {
                                            if (context.catalystInstance?.isDestroyed == false) {
                                                Log.d("KeyboardRNService", "CatalystInstance ready after delay, calling onHostResume")
                                                reactInstanceManager?.onHostResume(null)
                                                hostResumed = true
                                            } else {
                                                Log.e("KeyboardRNService", "CatalystInstance still not ready after delay")
                                            }
                                        } catch (e: Exception) {
                                            Log.e("KeyboardRNService", "Error checking CatalystInstance on retry", e)
                                        }
                                    }, 100)
                                }
                            } catch (e: Exception) {
                                Log.e("KeyboardRNService", "Error checking CatalystInstance", e)
                                reactInstanceManager?.onHostResume(null)
                                hostResumed = true
                            }
                        }
                    }
                }
            // The listener was assigned just above, so the non-null assertion holds.
            reactInstanceManager?.addReactInstanceEventListener(eventListener!!)

            val initialProps = buildInitialProps()
            Log.d("KeyboardRNService", "onCreateInputView: Starting React app with initial props")

            reactRootView?.let { view ->
                startReactAppDelayed(view, initialProps, "onCreateInputView")
            }
        } else {
            Log.d("KeyboardRNService", "Reusing existing ReactRootView, JS context preserved - orientationChanged=$orientationChanged, themeChanged=$themeChanged, keyboardTypeChanged=$keyboardTypeChanged")

            (reactRootView?.parent as? ViewGroup)?.removeView(reactRootView)

            // Props, and with them propsEpoch, are pushed only when one of the three tracked
            // values changed.
            if (orientationChanged || themeChanged || keyboardTypeChanged) {
                try {
                    reactRootView?.setAppProperties(buildInitialProps())
                    Log.d("KeyboardRNService", "Updated React app properties for config change")
                    if (orientationChanged) {
                        reactRootView?.post {
                            requestViewLayout()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("KeyboardRNService", "Error updating app properties", e)
                }
            }

            val currentReactContext = reactInstanceManager?.currentReactContext
            if (currentReactContext != null && !hostResumed) {
                Log.d("KeyboardRNService", "Resuming React Native lifecycle")
                reactInstanceManager?.onHostResume(null)
                hostResumed = true
            } else if (currentReactContext == null && !contextReady && pendingStart == null && !reactStarted) {
                Log.w("KeyboardRNService", "Rescheduling React start on reuse path")
                reactRootView?.let { view ->
                    startReactAppDelayed(view, buildInitialProps(), "onCreateInputView-recovery")
                }
            }
        }

        val totalKeyboardHeight = computeKeyboardHeight()

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On API 30 and later this is the width of the current window bounds; earlier versions use
        // the display's real metrics through the deprecated APIs.
        val actualScreenWidth =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wm.currentWindowMetrics.bounds.width()
            } else {
                @Suppress("DEPRECATION")
                val realMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getRealMetrics(realMetrics)
                realMetrics.widthPixels
            }

        // Only the portrait branch uses keyboardWidth; the landscape branch sizes everything by
        // actualScreenWidth directly.
        val keyboardWidth = if (isLandscape) actualScreenWidth else displayWidth

        // 安全地移除现有父视图
        reactRootView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }

        container.setBackgroundColor(Color.TRANSPARENT)

        // In landscape the view sits below a zero-height spacer with weight 1 in a bottom-aligned
        // vertical layout. The container is exactly the keyboard height, so with a 787 px keyboard
        // the spacer gets 787 − 787 = 0 px.
        if (isLandscape) {
            val landscapeContainer =
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.BOTTOM
                    setBackgroundColor(Color.TRANSPARENT)
                    layoutParams =
                        FrameLayout.LayoutParams(
                            actualScreenWidth,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                }

            val spacerHeight = 0
            val spacer =
                View(this).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    layoutParams =
                        LinearLayout.LayoutParams(
                            actualScreenWidth,
                            spacerHeight,
                            1f,
                        )
                }

            val keyboardViewParams =
                LinearLayout.LayoutParams(
                    actualScreenWidth,
                    totalKeyboardHeight,
                    // No weight
                )

            reactRootView?.layoutParams = keyboardViewParams
            landscapeContainer.addView(spacer)
            landscapeContainer.addView(reactRootView)

            container.addView(landscapeContainer)
            container.layoutParams = ViewGroup.LayoutParams(actualScreenWidth, totalKeyboardHeight)
        } else {
            reactRootView?.setBackgroundColor(Color.TRANSPARENT)
            val keyboardParams =
                FrameLayout.LayoutParams(
                    keyboardWidth,
                    totalKeyboardHeight,
                )

            keyboardParams.gravity = Gravity.BOTTOM
            reactRootView?.layoutParams = keyboardParams
            container.addView(reactRootView)
        }

        val reactContext = reactInstanceManager?.currentReactContext
        if (reactContext != null) {
            Log.d("KeyboardRNService", "React context already exists, JS context preserved, catalystInstance=${reactContext.catalystInstance != null}")
        } else {
            Log.d("KeyboardRNService", "Waiting for React context initialization...")
        }

        // The system installs this container as the input view; onComputeInsets later limits
        // touches to the keyboard band in landscape.
        return container
    }

    /**
     * Pauses Adjust, drops any scheduled React start and turns keep-screen-on off, then emits the
     * did-hide events unless a configuration change is in progress. Here the bus event goes before
     * the JS event; onFinishInputView uses the opposite order.
     */
    override fun onWindowHidden() {
        super.onWindowHidden()

        if (adjustResumed) {
            Adjust.onPause()
            adjustResumed = false
        }

        Log.d("KeyboardRNService", "onWindowHidden: isRotating=$isRotating")
        cancelPendingStart()
        setKeepScreenOn(false)
        if (!isRotating) {
            sendBusEvent("onKeyboardDidDisappear")
            val eventMap = buildEventMap()
            emitJsEvent("onKeyboardDidHide", eventMap)
        } else {
            Log.d("KeyboardRNService", "Suppressed onKeyboardDidHide due to rotation")
        }
    }

    /**
     * Emits the will-hide events unless a configuration change is in progress.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        if (!isRotating) {
            val eventMap = buildEventMap()
            emitJsEvent("onKeyboardWillHide", eventMap)
            sendBusEvent("onKeyboardWillDisappear")
        } else {
            Log.d("KeyboardRNService", "Suppressed onKeyboardWillHide due to rotation")
        }
    }

    /**
     * Cancels any scheduled start before super.onDestroy and clears the static instance. The React
     * host, manager and root view stay in the companion for the next instance. When not rotating,
     * it also sends a disappear bus event and stops any recording, swallowing failures.
     */
    override fun onDestroy() {
        cancelPendingStart()
        reactStarted = false
        super.onDestroy()
        instance = null
        val currentOrientation = resources.configuration.orientation
        Log.d("KeyboardRNService", "onDestroy: orientation=$currentOrientation")

        try {
            toneGenerator?.release()
        } catch (e: Exception) {
        }

        if (!isRotating) {
            try {
                sendBusEvent("onKeyboardDidDisappear")
                val audioService = AudioService.getInstance(this)
                audioService.stopRecording { _, _ -> }
            } catch (e: Exception) {
            }
        }

        Log.d("KeyboardRNService", "onDestroy completed: JS environment preserved")
    }

    /**
     * Returns the host's manager; for a given host, the host creates it on first access and
     * returns the same one afterwards.
     */
    private fun createReactInstanceManager(): ReactInstanceManager {
        return obtainReactNativeHost().reactInstanceManager
    }

    // Returns the shared ReactNativeHost, creating it on first use
    private fun obtainReactNativeHost(): ReactNativeHost {
        var host = reactNativeHost
        if (host == null) {
            host = createReactNativeHost()
            reactNativeHost = host
        }
        return host
    }

    /**
     * Builds a new host for the service's Application, which must be non-null here.
     */
    private fun createReactNativeHost(): ReactNativeHost = KeyboardReactNativeHost(application!!)

    /**
     * Adds KeyboardReactPackage to the autolinked packages and loads the index.keyboard entry from
     * the bundled asset. Developer support is off, the new architecture is off and Hermes is on.
     */
    class KeyboardReactNativeHost(application: Application) : DefaultReactNativeHost(application) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
                add(KeyboardReactPackage())
            }

        override fun getJSMainModuleName(): String = "index.keyboard"

        override fun getBundleAssetName(): String = "index.keyboard.android.bundle"
        private var newArchEnabled = false
        private val hermesEnabled = true

        override fun isNewArchEnabled(): Boolean = newArchEnabled

        override fun isHermesEnabled(): Boolean = hermesEnabled

        override fun getUseDeveloperSupport(): Boolean = false
    }

    /**
     * Uses the key hostAppId, while emitTextState sends the same package under hostAppBundleId, so
     * JS listeners must read the key matching each event.
     */
    private fun buildEventMap(): WritableMap {
        val proxyService = KeyboardProxy.getInstance()
        return Arguments.createMap().apply {
            putString("keyboardId", keyboardId)
            putString("hostAppId", proxyService.getPackageName())
            putInt("returnType", proxyService.getEnterActionType())
        }
    }

    /**
     * Each call advances propsEpoch. When KeyboardProxy holds no EditorInfo, hostAppId and
     * returnType fall back to the fixed values below instead of reading the proxy.
     */
    private fun buildInitialProps(): Bundle {
        val proxyService = KeyboardProxy.getInstance()
        propsEpoch += 1

        return Bundle().apply {
            putString("keyboardId", keyboardId)
            putBoolean("isDarkMode", proxyService.isDarkMode())
            putInt("propsEpoch", propsEpoch)
            if (proxyService.getEditorInfo() != null) {
                putString("hostAppId", proxyService.getPackageName())
                putInt("returnType", proxyService.getEnterActionType())
            } else {
                putString("hostAppId", "")
                putInt("returnType", 0)
            }
        }
    }

    /**
     * Returns without sending when the manager has no context yet. Nothing is queued, so events
     * raised before the context exists never reach JS. A null params is replaced by a map holding
     * only keyboardId, and send errors are logged.
     */
    private fun emitJsEvent(
        eventName: String,
        params: WritableMap?,
    ) {
        val context = reactInstanceManager?.currentReactContext
        if (context == null) {
            Log.d("KeyboardRNService", "React context not available, skipping send event: $eventName")
            return
        }
        try {
            val map = params ?: Arguments.createMap().apply { putString("keyboardId", keyboardId) }
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, map)
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Error sending event to JS: $eventName", e)
        }
    }

    /**
     * Posts to DarwinNotificationService whether or not a React context exists. The default
     * payload holds only keyboardId, and failures are logged.
     */
    private fun sendBusEvent(eventName: String, params: ReadableMap? = null) {
        try {
            val map = params ?: Arguments.createMap().apply { putString("keyboardId", keyboardId) }
            DarwinNotificationService.getInstance().postEvent(eventName, map)
            Log.d("KeyboardRNService", "Sent event to bus: $eventName")
        } catch (e: Exception) {
            Log.e("KeyboardRNService", "Error sending event to bus: $eventName", e)
        }
    }

    /**
     * Only sets the companion flag. The rebuild itself happens in the next onStartInputView, and
     * onCreateInputView also rebuilds while the flag is set.
     */
    fun markNeedsReinitialization() {
        needsReinitialization = true
        Log.d("KeyboardRNService", "set needsReinitialization=$needsReinitialization")
    }

    /**
     * Tears down the scheduled start, the host resume, the mounted app, the listener, the manager
     * and the host. It then builds a new root view, host and manager, schedules a start, registers
     * a listener without reload handling, and installs a fresh container with setInputView.
     */
    private fun forceReinitialize() {
        Log.d("KeyboardRNService", "Force reinitialization starting...")

        cancelPendingStart()
        reactStarted = false
        pauseReactHost()

        reactRootView?.unmountReactApplication()
        reactRootView = null

        eventListener?.let { listener ->
            try {
                reactInstanceManager?.removeReactInstanceEventListener(listener)
            } catch (e: Exception) {
                Log.w("KeyboardRNService", "Error removing ReactInstanceEventListener", e)
            }
        }
        eventListener = null

        // Destroying the manager ends the old JS context; the listener was removed first so it
        // cannot react to the teardown.
        reactInstanceManager?.destroy()
        reactInstanceManager = null
        reactNativeHost = null
        contextReady = false
        reactContext = null

        reactRootView =
            object : ReactRootView(this) {
                init {
                    setBackgroundColor(Color.TRANSPARENT)
                }

                override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                    val ready = reactInstanceManager?.currentReactContext?.catalystInstance?.isDestroyed == false
                    return if (!ready) {
                        true
                    } else {
                        this@KeyboardRNService.emitTouchEvent(ev)
                        super.dispatchTouchEvent(ev)
                    }
                }

                override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                    val ready = reactInstanceManager?.currentReactContext?.catalystInstance?.isDestroyed == false
                    return if (!ready) {
                        true
                    } else {
                        super.onInterceptTouchEvent(ev)
                    }
                }

                override fun requestLayout() {
                    super.requestLayout()
                }
            }

        reactNativeHost = createReactNativeHost()
        reactInstanceManager = createReactInstanceManager()

        // The start is scheduled before the listener and container exist. It runs at least 50 ms
        // later on the main thread, after this method has registered the listener and attached the
        // view through setInputView, which lets canStartReact pass.
        val initialProps = buildInitialProps()

        reactRootView?.let { view ->
            startReactAppDelayed(view, initialProps, "forceReinitialization")
        }

        eventListener =
            object : ReactInstanceManager.ReactInstanceEventListener {
                // Unlike the listener in onCreateInputView, it does not rebind on a reload and
                // does not retry the resume when the catalyst instance is not ready yet.
                override fun onReactContextInitialized(context: ReactContext) {
                    Log.d("KeyboardRNService", "React context reinitialized after app jump")

                    contextReady = true
                    reactContext = context

                    if (!hostResumed) {
                        try {
                            if (context.catalystInstance != null && context.catalystInstance?.isDestroyed == false) {
                                reactInstanceManager?.onHostResume(null)
                                hostResumed = true
                                Log.d("KeyboardRNService", "React Native resumed after reinitialization")
                            }
                        } catch (e: Exception) {
                            Log.e("KeyboardRNService", "Error resuming React Native after reinitialization", e)
                        }
                    }
                }
            }
        reactInstanceManager?.addReactInstanceEventListener(eventListener!!)

        val newContainer =
            FrameLayout(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }

        val keyboardHeight = computeKeyboardHeight()
        val displayWidth = resources.displayMetrics.widthPixels
        val currentOrientation = resources.configuration.orientation

        // Landscape uses the display's pixel width and portrait uses MATCH_PARENT. The landscape
        // gravity is replaced by the next assignment, so both branches end with BOTTOM gravity and
        // there is no spacer as in onCreateInputView.
        val keyboardParams =
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams(
                    displayWidth,
                    keyboardHeight,
                ).apply {
                    this.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
            } else {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    keyboardHeight,
                )
            }

        keyboardParams.gravity = Gravity.BOTTOM
        reactRootView?.layoutParams = keyboardParams

        newContainer.addView(reactRootView)
        // Replaces the input view created by onCreateInputView with this container, which attaches
        // the new root view before the delayed start runs.
        setInputView(newContainer)

        Log.d("KeyboardRNService", "Force reinitialization completed")
    }
}
