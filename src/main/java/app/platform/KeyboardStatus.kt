package app.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager

/**
 * Keyboard status detection service
 * Provides keyboard enabled status, primary keyboard setting status, full access permission status detection
 */
class KeyboardStatus private constructor() {

    companion object {

        @Volatile
        private var instance: KeyboardStatus? = null

        /**
         * Double-checked locking. The volatile read skips the lock once the instance exists.
         * Reading again inside the lock stops two racing threads from each creating an instance.
         */
        fun getInstance(): KeyboardStatus{
            var currentInstance = instance
            if (currentInstance != null) {
                return currentInstance
            }
            synchronized(this) {
                currentInstance = instance
                if (currentInstance == null) {
                    currentInstance = KeyboardStatus()
                    instance = currentInstance
                }
                return currentInstance!!
            }
        }
    }

    /**
     * Context used for keyboard status checks
     */
    private var context: Context? = null

    // Gets the current keyboard status for convenient external calls
    val status: Map<String, Boolean>
        get() = mapOf(
            "enabled" to isKeyboardEnabled,
            "fullAccessEnabled" to isFullAccessEnabled,
            "active" to isDefaultKeyboardActive
        )

    /**
     * Check if current IME is the default keyboard
     */
    val isDefaultKeyboardActive: Boolean
        get() {
            // Until setContext is called, every check here returns false.
            val safeContext = context ?: return false
            try {
                // An unset setting gives null. The empty string used instead matches none of the
                // names, so the result is false.
                val currentInputMethod = Settings.Secure.getString(
                    safeContext.contentResolver,
                    Settings.Secure.DEFAULT_INPUT_METHOD
                ) ?: ""

                // Component name identifier
                val keyboardComponentNames = listOf(
                    "com.quadatec.mobile.keyboard.KeyboardRNService",
                    "com.quadatec.mobile.keyboard/.KeyboardRNService",
                    "com.quadatec.mobile/.keyboard.KeyboardRNService",
                    "com.quadatec.mobile.keyboard" // Fallback keyword check
                )
                // This is a substring match, not an equality check. The last entry is contained in
                // the first two, so any id that contains it counts as a match.
                return keyboardComponentNames.any { componentName -> currentInputMethod.contains(componentName) }
            } catch (e: Exception) {
                Log.e(
                    "KeyboardStatusService",
                    "Failed to check keyboard active",
                    e
                )
                return false
            }
        }

    /**
     * Check if keyboard is enabled
     * Determined by checking the enabled input method list to check if it contains our keyboard component
     * Supports multiple formats of component names for more complete permission status retrieval
     */
    val isKeyboardEnabled: Boolean
        get() {
            val safeContext = context ?: return false
            try {
                // The `as` cast throws if the service is missing or of another type. The catch
                // below then tries the settings string instead.
                val inputMethodManager = safeContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val enabledMethods = inputMethodManager.enabledInputMethodList
                // Component name identifier
                val keyboardComponentNames = listOf(
                    "com.quadatec.mobile.keyboard.KeyboardRNService",
                    "com.quadatec.mobile.keyboard/.KeyboardRNService",
                    "com.quadatec.mobile/.keyboard.KeyboardRNService",
                    "com.quadatec.mobile.keyboard" // Fallback keyword check
                )
                return enabledMethods.any { method ->
                    keyboardComponentNames.any { componentName ->
                        method.id.contains(componentName)
                    }
                }
            } catch (e: Exception) {
                // Fallback: the same names are searched as substrings of the whole enabled-methods
                // setting string. A null setting counts as not enabled.
                try {
                    val enabledInputMethods = Settings.Secure.getString(
                        context?.contentResolver,
                        Settings.Secure.ENABLED_INPUT_METHODS
                    ) ?: ""

                    // Component name identifier
                    val keyboardComponentNames = listOf(
                        "com.quadatec.mobile.keyboard.KeyboardRNService",
                        "com.quadatec.mobile.keyboard/.KeyboardRNService",
                        "com.quadatec.mobile/.keyboard.KeyboardRNService",
                        "com.quadatec.mobile.keyboard" // Fallback keyword check
                    )
                    return keyboardComponentNames.any { componentName -> enabledInputMethods.contains(componentName) }
                } catch (fallbackException: Exception) {
                    Log.e(
                        "KeyboardStatusService",
                        "Failed to check keyboard enabled",
                        fallbackException
                    )
                    return false
                }
            }
        }


    /**
     * Get full access permission status
     * Always reported as enabled
     */
    val isFullAccessEnabled: Boolean
        get() = true

    /**
     * Switch input method
     * Use system to provide input method switching interface
     */
    fun showKeyboardSwitcher(): Boolean {
        val safeContext = context ?: return false
        try {
            // The safe cast turns a missing service into a skipped call. True here means only that
            // nothing threw, not that the picker was shown.
            val inputMethodManager = safeContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showInputMethodPicker()
            return true
        } catch (e: Exception) {
            Log.e(
                "KeyboardStatusService",
                "Failed to show keyboard switcher",
                e
            )
            return false
        }
    }

    /**
     * Open keyboard settings page
     * Use system Settings to jump to input method settings
     */
    fun openKeyboardSettings(): Boolean {
        if (context == null) return false
        try {
            val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context?.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(
                "KeyboardStatusService",
                "Failed to open keyboard settings",
                e
            )
            return false
        }
    }

    /**
     * Open keyboard settings
     * Use Activity Context to start the system settings page
     * 
     * @param activity Current Activity instance
     * @return Whether the method execution was successful
     */
    fun openKeyboardSettingsForActivity(activity: Activity): Boolean {
        try {
            val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            // The settings screen leaves no back-stack entry and no recents entry. No NEW_TASK is
            // needed because an Activity starts it.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            Log.e(
                "KeyboardStatusModule",
                "Failed to open keyboard settings",
                e
            )
            return false
        }
    }

    /**
     * Set Application Context
     *
     * @param applicationContext Application Context
     */
    fun setContext(applicationContext: Context) {
        // The context is stored as given, so the singleton keeps whatever is passed in for as long
        // as it lives.
        this.context = applicationContext
    }

    /**
     * Check if keyboard ID is supported
     * Every keyboard ID is reported as supported
     */
    fun isKeyboardIdSupported(keyboardId: String): Boolean {
        return true
    }

    /**
     * Return current platform support status
     *
     * @return Whether the current Android environment supports keyboard status detection (always true)
     */
    fun isSupported(): Boolean {
        return true
    }
}
