/*
 * Lets JavaScript post, subscribe to and unsubscribe from named events carried by the shared
 * DarwinNotificationService. Each module instance registers every subscription under one
 * observerId, built from its creation time and hash code. All of an instance's subscriptions can
 * then be dropped together, either by unregisterAll or when the React instance is destroyed. When
 * a subscribed event arrives, its callback wraps the action and params into a map and emits it on
 * the single TLDarwinNotificationBusChannel event name, so JavaScript listeners must filter by
 * action. registeredActions keeps a local record of the subscribed actions for counting, and
 * register, unregister and unregisterAll lock it while they change it.
 */
package com.quadatec.mobile.group.Bridges.TLDarwinNotificationModule

import android.util.Log
import app.platform.DarwinNotificationService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native Bridge Module for TLDarwinNotification
 *
 * Provides cross-Application event communication functionality
 * Support registering event listeners and sending cross-Application events
 */
@ReactModule(name = "TLDarwinNotificationModule")
class TLDarwinNotificationModule(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TLDarwinNotificationModule"

        // Event channel name, used for event communication with React Native
        private const val CHANNEL_NAME = "TLDarwinNotificationBusChannel"

        /**
         * post, register and unregister all use this rejection code when the action name is empty.
         */
        private const val ERROR_CODE_EMPTY_EVENT = "-999"
        private const val ERROR_MESSAGE_EMPTY_EVENT = "event name cannot be empty"
    }

    // Get shared DarwinNotificationService instance
    private val darwinNotificationService = DarwinNotificationService.getInstance()

    // Store current instance's registered observer ID
    private val observerId = "TLDarwinNotification_${System.currentTimeMillis()}_${this.hashCode()}"

    // Registered event listeners set, used for management and cleanup
    private val registeredActions = mutableSetOf<String>()

    /**
     * Initialize module
     */
    init {
        // Runs at construction, before JavaScript can call post or register, and gives the shared
        // service this module's React application context.
        Log.d(TAG, "TLDarwinNotificationModule initialization completed, observerId: $observerId")

        // Set React ApplicationContext to DarwinNotificationService
        darwinNotificationService.setContext(reactApplicationContext)
    }

    /**
     * Get module name
     */
    override fun getName(): String = "TLDarwinNotificationModule"

    /**
     * Override method when RN Catalyst instance is destroyed
     */
    override fun onCatalystInstanceDestroy() {
        // super runs first. Then the service is asked to drop every observer registered under this
        // instance's observerId, so no callback should emit into the torn-down React context.
        super.onCatalystInstanceDestroy()
        Log.d(TAG, "TLDarwinNotificationModule instance destroyed, observerId: $observerId, cleaning all listeners")

        // Remove all listeners registered by the current instance
        darwinNotificationService.removeObserversById(observerId)
        // The local record is emptied to match the service-side removal.
        registeredActions.clear()
    }

    /**
     * Send event to JavaScript layer
     */
    private fun sendEventToJavaScript(action: String, params: Any?) {
        // params is passed through only when it is a ReadableMap; null or any other type becomes
        // an empty map. For example, a null payload for action "x" emits {action: "x", params:
        // {}}.
        val eventMap = Arguments.createMap().apply {
            putString("action", action)
            if (params is ReadableMap) {
                putMap("params", params)
            } else {
                // If parameters are not of type ReadableMap or null, create empty params
                putMap("params", Arguments.createMap())
            }
        }

        try {
            // The safe call skips emitting when no emitter is returned; any exception is logged
            // and the event is dropped.
            val emitter = reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            emitter?.emit(CHANNEL_NAME, eventMap)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while sending event to JavaScript: ${e.message}", e)
        }
    }

    /**
     * Send cross-Application global notification event
     */
    @ReactMethod
    fun post(action: String, params: ReadableMap?, promise: Promise) {
        // Only the empty string is rejected, so a blank name such as " " still reaches the
        // service.
        if (action.isEmpty()) {
            promise.reject(ERROR_CODE_EMPTY_EVENT, ERROR_MESSAGE_EMPTY_EVENT)
            return
        }

        try {
            // Use DarwinNotificationService to send cross-Application notification
            darwinNotificationService.postEvent(action, params)

            // post: true only means that postEvent returned without throwing.
            val result = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "DarwinNotification post successfully")
                putMap("data", WritableNativeMap().apply {
                    putString("action", action)
                    putBoolean("post", true)
                })

            }

            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while sending cross-application event: $action, ${e.message}")
            promise.reject("-3003", "Failed to send cross-application event: ${e.message}")
        }
    }

    /**
     * Register cross-Application global notification event listener
     */
    @ReactMethod
    fun register(action: String, promise: Promise) {
        if (action.isEmpty()) {
            promise.reject(ERROR_CODE_EMPTY_EVENT, ERROR_MESSAGE_EMPTY_EVENT)
            return
        }

        try {
            // Use DarwinNotificationService to add cross-Application event listener
            darwinNotificationService.addObserver(observerId, action) { params ->
                sendEventToJavaScript(action, params)
            }

            // Record registered listener
            synchronized(registeredActions) {
                // Because this is a set, registering the same action twice is recorded once here,
                // so unregisteredCount counts distinct actions.
                registeredActions.add(action)
            }

            val result = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "DarwinNotification register successfully")
                putMap("data", WritableNativeMap().apply {
                    putString("action", action)
                    putBoolean("registered", true)
                    putString("observerId", observerId)
                })
            }

            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while registering cross-application event: $action, ${e.message}")
            promise.reject("-3000", "Failed to register cross-application event: ${e.message}")
        }
    }

    /**
     * Unregister cross-Application global notification event listener
     */
    @ReactMethod
    fun unregister(action: String, promise: Promise) {
        if (action.isEmpty()) {
            promise.reject(ERROR_CODE_EMPTY_EVENT, ERROR_MESSAGE_EMPTY_EVENT)
            return
        }

        try {
            // Use DarwinNotificationService to remove cross-Application event listener
            darwinNotificationService.removeObserver(observerId, action)

            // Remove from registered set
            synchronized(registeredActions) {
                // Removing an action that was never registered does nothing to this set, and the
                // call still resolves as unregistered.
                registeredActions.remove(action)
            }

            val result = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "DarwinNotification unregister successfully")
                putMap("data", WritableNativeMap().apply {
                    putString("action", action)
                    putBoolean("unregistered", true)
                    putString("observerId", observerId)
                })
            }

            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while unregistering cross-application event: $action, ${e.message}")
            promise.reject("-3001", "Failed to unregister cross-application event: ${e.message}")
        }
    }

    /**
     * Unregister all registered cross-Application event listeners
     */
    @ReactMethod
    fun unregisterAll(promise: Promise) {
        try {
            // Remove all listeners of the current instance
            darwinNotificationService.removeObserversById(observerId)

            val count: Int
            // Size is read and the set cleared under one lock, so a concurrent register cannot
            // land between the two steps. For example, after registering "a", "b" and then "a"
            // again, count is 2.
            synchronized(registeredActions) {
                count = registeredActions.size
                registeredActions.clear()
            }

            val result = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "DarwinNotification unregisterAll successfully")
                putMap("data", WritableNativeMap().apply {
                    putBoolean("unregisterAll", true)
                    putString("observerId", observerId)
                    putInt("unregisteredCount", count)
                })
            }

            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while unregistering all cross-application events: ${e.message}")
            promise.reject("-3002", "Failed to unregister all cross-application events: ${e.message}")
        }
    }
}
