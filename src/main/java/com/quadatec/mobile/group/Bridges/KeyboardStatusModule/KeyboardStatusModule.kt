/*
 * Exposes keyboard status queries and keyboard actions to React Native JavaScript. Each bridged
 * method forwards to the shared KeyboardStatus instance and resolves its promise with that result.
 * The constructor first hands that instance the application context, so construction must run
 * before any bridged call. getKeyboardStatus flattens the status map into a JavaScript object of
 * three booleans. switchNextKeyboard also fires a short haptic pulse through performVibrate, which
 * chooses the vibrator API by SDK level and swallows its own failures.
 */
package com.quadatec.mobile.group.Bridges.KeyboardStatusModule

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import app.platform.KeyboardStatus
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = "KeyboardStatusModule")
class KeyboardStatusModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    init {
        // Runs once when the module is constructed, before JavaScript can call any bridged method,
        // and passes the application context rather than the React context.
        KeyboardStatus.getInstance().setContext(reactContext.applicationContext)
    }

    private fun performVibrate() {
        try {
            val ctx = reactApplicationContext
            // Android 12 (S) and later get the default vibrator through VibratorManager; older
            // releases use the deprecated VIBRATOR_SERVICE lookup.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // On devices without vibration hardware this logs a warning and returns without
            // vibrating.
            if (!vibrator.hasVibrator()) {
                Log.w("KeyboardServiceModule", "Device does not have a vibrator")
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Builds a one-shot pulse of 50 ms at amplitude 150 on the 1–255 scale.
                val effect = VibrationEffect.createOneShot(50, 150)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 (TIRAMISU) and later, the pulse is tagged with the
                    // touch-feedback usage.
                    val attrs = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH)
                    vibrator.vibrate(effect, attrs)
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(effect)
                }
            } else {
                // Before Android 8 only the duration can be set, so the same 50 ms runs at the
                // default strength.
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
        } catch (e: Exception) {
            // Any failure, such as a failed cast or a missing service, is logged and dropped, so
            // callers never see it.
            Log.e("KeyboardServiceModule", "Failed to vibrate", e)
        }
    }
    @ReactMethod
    fun getKeyboardStatus(promise: Promise) {
        val status = KeyboardStatus.getInstance().status
        val map = Arguments.createMap()
        // Each of the three keys must hold a Boolean; a missing or differently typed value makes
        // the cast throw.
        map.putBoolean("enabled", status["enabled"] as Boolean)
        map.putBoolean("fullAccessEnabled", status["fullAccessEnabled"] as Boolean)
        map.putBoolean("active", status["active"] as Boolean)
        promise.resolve(map)
    }

    @ReactMethod
    fun isFullAccessEnabled(promise: Promise) {
        val enabled = KeyboardStatus.getInstance().isFullAccessEnabled
        promise.resolve(enabled)
    }

    @ReactMethod
    fun isKeyboardActive(promise: Promise) {
        val active = KeyboardStatus.getInstance().isDefaultKeyboardActive
        promise.resolve(active)
    }

    @ReactMethod
    fun isKeyboardEnabled(promise: Promise) {
        val enabled = KeyboardStatus.getInstance().isKeyboardEnabled
        promise.resolve(enabled)
    }

    @ReactMethod
    fun openKeyboardSettings(promise: Promise) {
        // currentActivity may be null, and in that case the call falls back to the variant that
        // takes no activity.
        val activity = reactApplicationContext.currentActivity
        val result = if (activity != null) {
            KeyboardStatus.getInstance().openKeyboardSettingsForActivity(activity)
        } else {
            KeyboardStatus.getInstance().openKeyboardSettings()
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun showKeyboardSwitcher(promise: Promise) {
        val result = KeyboardStatus.getInstance().showKeyboardSwitcher()
        promise.resolve(result)
    }

    @ReactMethod
    fun switchKeyboard(keyboardId: String, promise: Promise) {
        // Resolves with whether the given keyboardId is supported, as KeyboardStatus reports it.
        val result = KeyboardStatus.getInstance().isKeyboardIdSupported(keyboardId)
        promise.resolve(result)
    }

    @ReactMethod
    fun switchNextKeyboard(promise: Promise) {
        // The support check runs first, the vibration runs whatever its result, and the promise
        // resolves with the check's value.
        val success = KeyboardStatus.getInstance().isSupported()
        performVibrate()
        promise.resolve(success)
    }

    override fun getName(): String {
        return "KeyboardStatusModule"
    }
}
