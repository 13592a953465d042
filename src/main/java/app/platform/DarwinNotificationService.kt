package app.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/**
 * Android platform cross-application event service implementation
 *
 * Responsible for implementing cross-application event send and receive functionality
 */
class DarwinNotificationService private constructor() {

  companion object {
    /**
     * Created eagerly when the companion is initialised, so getInstance never needs locking.
     */
    private val INSTANCE = DarwinNotificationService()

    fun getInstance(): DarwinNotificationService {
      return INSTANCE
    }
  }

  /**
   * Maps an event name to its (observerId, callback) pairs in call order. Each id appears at most
   * once per event. Every access is synchronized on this map.
   */
  private val observers = mutableMapOf<String, MutableList<Pair<String, (Any?) -> Unit>>>()

  // Used to save Context
  private var context: Context? = null
  private val receiver = CrossAppEventReceiver()
  private var registered = false
  // Actions the receiver has a filter for; a filter matches whole action names only.
  private val receiverActions = mutableSetOf<String>()

  // Inner class for broadcast receiver
  private inner class CrossAppEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return

      val action = intent.action ?: return
      val actionPrefix = "com.quadatec.mobile.darwin.notification."
      // Only actions with this prefix are handled. The event name is the rest of the action, the
      // same name used with postEvent and addObserver.
      if (!action.startsWith(actionPrefix)) return

      // postEvent already called this process's observers directly.
      if (intent.getIntExtra("senderPid", -1) == Process.myPid()) return

      val eventName = action.removePrefix(actionPrefix)
      Log.d("TLDarwinNotificationService", "Received cross-application event: $eventName")

      // Copied under the lock so the callbacks run unlocked and can add or remove observers
      // without deadlock or concurrent modification.
      val callbacks = synchronized(observers) {
        observers[eventName]?.toList()
      }

      if (callbacks.isNullOrEmpty()) {
        Log.w("TLDarwinNotificationService", "No callbacks found for cross-application event $eventName, registered events: ${observers.keys.joinToString()}")
        return
      }

      Log.d("TLDarwinNotificationService", "Found ${callbacks.size} callbacks for cross-application event $eventName, executing callbacks")

      // Get event parameters
      val params = intent.getBundleExtra("params")
      
      // Each callback has its own try, so one that throws does not stop the rest.
      callbacks.forEach { (observerId, callback) ->
        try {
          // If there are parameters, convert to Map and pass to callback
          if (params != null) {
            // A new map is built from the Bundle for each callback, so no two callbacks share one.
            val paramsMap = Arguments.fromBundle(params)
            callback(paramsMap)
          } else {
            // With no Bundle extra, the callback gets the string sent by postEvent, or null if no
            // params were sent.
            callback(intent.getStringExtra("params"))
          }
        } catch (e: Exception) {
          Log.e("TLDarwinNotificationService", "Error occurred while executing callback for cross-application event, observerId: $observerId, ${e.message}", e)
        }
      }
    }
  }

  fun setContext(context: Context) {
    this.context = context.applicationContext
  }

  fun postEvent(action: String, params: Any?) {
    if (action.isEmpty()) {
      Log.e("TLDarwinNotificationService", "Event name cannot be empty")
      return
    }

    // Check if Context is available
    val currentContext = this.context
    if (currentContext == null) {
      Log.e("TLDarwinNotificationService", "Context not set, cannot send cross-application event")
      return
    }

    try {
      var paramBundle: Bundle? = null
      var paramWritableMap: WritableMap? = null

      // Map parameters are converted to a Bundle; other values are sent as a string
      if (params is ReadableMap) {
        // Only a ReadableMap becomes a Bundle. Any other non-null value is sent as its toString()
        // below.
        paramBundle = Arguments.toBundle(params)
        paramWritableMap = paramBundle?.let { Arguments.fromBundle(it) }
      }

      // First dispatch to in-application observers directly
      val inAppObservers = synchronized(observers) { observers[action]?.toList() }
      inAppObservers?.forEach { (observerId, callback) ->
        try {
          val callbackParams = paramWritableMap ?: params
          // Each in-app observer gets a fresh map rebuilt from the Bundle. Params that are not
          // maps are passed through as given.
          callback(if (paramWritableMap != null && paramBundle != null) Arguments.fromBundle(paramBundle)!! else callbackParams)
        } catch (e: Exception) {
          Log.e("TLDarwinNotificationService", "Error occurred while executing callback for in-application event, observerId: $observerId, ${e.message}", e)
        }
      }

      val intent = Intent("com.quadatec.mobile.darwin.notification.$action")
      // Deliver only to components of this application package
      intent.setPackage(currentContext.packageName)
      intent.putExtra("senderPid", Process.myPid())
      
      // Add parameters if available
      if (paramBundle != null) {
        intent.putExtra("params", paramBundle)
      } else if (params != null) {
        // Simple type parameter
        intent.putExtra("params", params.toString())
      }

      // Send broadcast - using Context's sendBroadcast
      currentContext.sendBroadcast(intent)

    } catch (e: Exception) {
      Log.e("TLDarwinNotificationService", "Error occurred while sending cross-application event: $action, ${e.message}", e)
    }
  }

  /**
   * Add observer
   */
  fun addObserver(observerId: String, action: String, callback: (Any?) -> Unit) {
    if (action.isEmpty()) {
      Log.e("TLDarwinNotificationService", "Event name cannot be empty")
      return
    }

    synchronized(observers) {
      val eventObservers = observers.getOrPut(action) { mutableListOf() }
      // Check if observer with same ID already exists, if so replace it
      val existingIndex = eventObservers.indexOfFirst { it.first == observerId }
      if (existingIndex >= 0) {
        eventObservers[existingIndex] = Pair(observerId, callback)
      } else {
        eventObservers.add(Pair(observerId, callback))
      }
      if (receiverActions.add(action)) registerReceiver(action)
    }
  }

  /**
   * Remove observer
   */
  fun removeObserver(observerId: String, action: String) {
    if (action.isEmpty()) {
      Log.e("TLDarwinNotificationService", "Event name cannot be empty")
      return
    }

    synchronized(observers) {
      val eventObservers = observers[action]
      if (eventObservers != null) {
        eventObservers.removeAll { it.first == observerId }
        if (eventObservers.isEmpty()) {
          // Empty lists are dropped, so the keys list only events that still have observers.
          observers.remove(action)
        }
      }
    }
  }

  /**
   * Remove all observers with specified ID
   */
  fun removeObserversById(observerId: String) {
    synchronized(observers) {
      val emptyEvents = mutableListOf<String>()
      observers.forEach { (eventName, eventObservers) ->
        eventObservers.removeAll { it.first == observerId }
        if (eventObservers.isEmpty()) {
          emptyEvents.add(eventName)
        }
      }
      // Names are collected first and removed after the loop, because removing while iterating the
      // map would throw.
      emptyEvents.forEach { observers.remove(it) }
      // The receiver is released only once no observers remain at all. removeObserver never does
      // this.
      if (observers.isEmpty()) {
        unregisterReceiver()
      }
    }
  }

  /**
   * Register receiver for one more action, so other processes' events of that name reach observers
   */
  private fun registerReceiver(action: String) {
    val currentContext = context ?: return
    val filter = IntentFilter("com.quadatec.mobile.darwin.notification.$action")
    // Only this app's own processes send these (postEvent sets the package).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      currentContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      currentContext.registerReceiver(receiver, filter)
    }
    registered = true
  }

  /**
   * Unregister receiver
   */
  private fun unregisterReceiver() {
    // Unregistering a receiver that is not registered throws, so this flag guards against it.
    if (!registered) return

    val currentContext = context ?: return
    try {
      currentContext.unregisterReceiver(receiver)
      registered = false
      receiverActions.clear()
      Log.d("TLDarwinNotificationService", "BroadcastReceiver unregistered successfully")
    } catch (e: Exception) {
      Log.e("TLDarwinNotificationService", "Error occurred while unregistering BroadcastReceiver: ${e.message}")
    }
  }
}
