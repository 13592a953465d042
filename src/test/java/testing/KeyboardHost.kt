package testing

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.quadatec.mobile.keyboard.KeyboardRNService
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Starts the keyboard as the system does: KeyboardRNService through onCreate, an EditText in an
 * Activity as the editor, then onStartInput, onCreateInputView, onStartInputView, onWindowShown,
 * and the delayed React start.
 */
class KeyboardHost(
    val hostPackage: String = "com.example.notes",
    inputType: Int = EditorInfo.TYPE_CLASS_TEXT,
    imeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED,
) {
    init {
        // The service keeps its React host in static fields; a new process starts without them.
        for (field in listOf("instance", "reactNativeHost", "reactInstanceManager", "reactRootView", "eventListener", "lastDarkMode")) {
            ReflectionHelpers.setStaticField(KeyboardRNService::class.java, field, null)
        }
        ReflectionHelpers.setStaticField(KeyboardRNService::class.java, "needsReinitialization", false)
        ReflectionHelpers.setStaticField(KeyboardRNService::class.java, "isRotating", false)
        ReflectionHelpers.setStaticField(KeyboardRNService::class.java, "chromeFirstOpenTime", 0L)
    }

    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editor = EditText(activity).also {
        it.inputType = inputType
        it.imeOptions = imeOptions
        activity.setContentView(it)
        it.requestFocus()
    }
    val info = EditorInfo()
    val connection: InputConnection = editor.onCreateInputConnection(info).also { info.packageName = hostPackage }
    val service: KeyboardRNService = Robolectric.buildService(KeyboardRNService::class.java).create().get()

    /** The input view the service made, once shown. */
    lateinit var inputView: View

    fun show(): KeyboardHost {
        val ime = service.onCreateInputMethodInterface() as InputMethod
        ime.startInput(connection, info)
        createInputView()
        // The system gives the input window its token; a plain Binder stands in for it here.
        ReflectionHelpers.callInstanceMethod<Unit>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        service.window.show()
        service.onStartInputView(info, false)
        service.onWindowShown()
        idle()
        return this
    }

    /** The system makes a new input view (first show, or after a configuration change). */
    private fun createInputView() {
        inputView = service.onCreateInputView()
        service.setInputView(inputView)
    }

    /** A configuration change while the keyboard is up: the service gets it, then a new input view. */
    fun changeConfiguration() {
        service.onConfigurationChanged(service.resources.configuration)
        createInputView()
        idle()
    }

    /** The keyboard goes away: the input view finishes and the window hides. */
    fun hide() {
        service.onFinishInputView(false)
        service.onWindowHidden()
        idle()
    }

    /** The keyboard comes back on the same editor. */
    fun reshow() {
        service.onStartInputView(info, true)
        service.onWindowShown()
        idle()
    }

    fun idle(millis: Long = 200) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

    val rootView: ReactRootView get() = ReflectionHelpers.getStaticField(KeyboardRNService::class.java, "reactRootView")
    val manager: ReactInstanceManager get() = ReflectionHelpers.getStaticField(KeyboardRNService::class.java, "reactInstanceManager")
    val context: ReactContext get() = manager.currentReactContext!!

    fun <T : NativeModule> module(type: Class<T>): T = manager.getNativeModule(type)!!

    /** Payloads JS received for [name], in order (modules' threads may be adding more). */
    fun events(name: String): List<Any?> = context.emittedEvents.let { all -> synchronized(all) { all.filter { it.key == name }.map { it.value } } }
}
