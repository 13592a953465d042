/*
 * Bridges notification permission checks and the notification settings screen to React Native.
 * checkNotificationPermission branches on SDK level. On Android 13 and later it reports granted
 * without querying anything. Below that it calls checkNotificationEnabled, which reads the lazily
 * fetched NotificationManager and returns false when the manager is missing or a call throws.
 * openNotificationSettings builds an intent for the app's notification page on Android 8 and
 * later, or for its app details page on earlier releases, and starts it from the application
 * context. Each bridged method resolves a WritableNativeMap or rejects with a numeric string code.
 */
package com.quadatec.mobile.group.Bridges

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = "NotificationPermissionModule")
class NotificationPermissionModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val ERROR_CODE_NOTIFICATION_MANAGER_UNAVAILABLE = "-1000"
        private const val ERROR_MESSAGE_NOTIFICATION_MANAGER_UNAVAILABLE = "Notification manager is not available"
        private const val TAG = "NotificationPermissionModule"
    }

    /**
     * Fetched on first access; the safe cast yields null instead of throwing when the service is
     * absent or of another type.
     */
    private val notificationManager: NotificationManager? by lazy {
        reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }

    init {
        Log.d(TAG, "NotificationPermissionModule initialization completed")
        Log.d(TAG, "Android Version: ${Build.VERSION.SDK_INT}")
        Log.d(TAG, "App Package Name: ${reactApplicationContext.packageName}")
    }

    override fun getName(): String {
        return "NotificationPermissionModule"
    }

    /**
     * Check notification permission status
     * - Android 12 and below: Check if notifications are enabled
     * - Android 13 and above: Reported as granted
     */
    @ReactMethod
    fun checkNotificationPermission(promise: Promise) {
        try {
            // The result always has three keys, isAndroid13Plus, status ("granted" or "denied")
            // and enabled, and status and enabled always agree.
            val result = WritableNativeMap().apply {
                when {
                    // Android 13 and above: always reported as granted
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        putBoolean("isAndroid13Plus", true)
                        putString("status", "granted")
                        putBoolean("enabled", true)
                    }
                    // Android 12 and below: Check if notifications are enabled
                    else -> {
                        putBoolean("isAndroid13Plus", false)
                        val isEnabled = checkNotificationEnabled()
                        // For example, on API 30 with notifications turned off this yields status
                        // "denied" and enabled false.
                        putString("status", if (isEnabled) "granted" else "denied")
                        putBoolean("enabled", isEnabled)
                    }
                }
            }

            Log.d(TAG, "Notification permission check completed, result: ${result.toHashMap()}")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while checking notification permission: ${e.message}")
            // Any exception while building the result rejects with code -3000 and carries the
            // exception message.
            promise.reject("-3000", "Failed to check notification permission: ${e.message}")
        }
    }

    /**
     * Get Android version information for debugging
     */
    @ReactMethod
    fun getAndroidVersion(promise: Promise) {
        val version = WritableNativeMap().apply {
            // sdkInt is the API level, such as 33 on Android 13; release is the user-visible
            // version string.
            putInt("sdkInt", Build.VERSION.SDK_INT)
            putString("release", Build.VERSION.RELEASE)
            putString("codename", Build.VERSION.CODENAME)
        }
        promise.resolve(version)
    }

    /**
     * Opens the app's notification settings page
     */
    @ReactMethod
    fun openNotificationSettings(promise: Promise) {
        try {
            val context = reactApplicationContext.applicationContext
            val intent = Intent().apply {
                when {
                    // API 26 and later have a per-app notification settings action keyed by
                    // EXTRA_APP_PACKAGE; earlier releases can only open the app details page,
                    // addressed by a package: URI.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                        action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the
                        // application context rather than on an Activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    else -> {
                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        data = Uri.fromParts("package", context.packageName, null)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                }
            }
            context.startActivity(intent)

            val response = WritableNativeMap().apply {
                // Code 0 is sent only after startActivity returns without throwing.
                putInt("code", 0)
                putString("message", "Open notification settings successfully")
            }
            promise.resolve(response)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while opening notification settings: ${e.message}")
            promise.reject("-3002", "Failed to open notification settings: ${e.message}")
        }
    }

    /**
     * Check notification enabled status for Android 12 and below
     */
    private fun checkNotificationEnabled(): Boolean {
        return try {
            // A null manager makes the whole function return false at once, skipping the version
            // check below.
            val manager = notificationManager ?: run {
                Log.e(TAG, ERROR_MESSAGE_NOTIFICATION_MANAGER_UNAVAILABLE)
                return false
            }

            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    // Android 8.0+: Use areNotificationsEnabled() to check
                    val isEnabled = manager.areNotificationsEnabled()
                    Log.d(TAG, "Android ${Build.VERSION.SDK_INT} notification permission status: $isEnabled")
                    isEnabled
                }
                else -> {
                    // Android 7.x and below: notifications are enabled by default
                    // Note: Cannot detect if user manually disabled notifications
                    Log.d(TAG, "Android ${Build.VERSION.SDK_INT} and below versions default to notifications enabled")
                    true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while checking notification enabled status: ${e.message}")
            // Any exception maps to false, so the caller reports "denied" instead of rejecting.
            false
        }
    }
}
