/*
 * Lets JavaScript open and close a separate overlay activity that renders a named component, and
 * post a no-op onto the Android main thread. Opening builds an Intent that carries the component
 * name and, when props are given, those props as a JSON string. Two recursive converters build
 * that string and call each other for nested maps and arrays. Closing acts only when the current
 * activity is that overlay activity, and the resolved boolean tells whether it did.
 */
package com.quadatec.mobile.mainapp.Bridges.AppHelperModule

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule
import com.quadatec.mobile.OverlayActivity

import org.json.JSONArray
import org.json.JSONObject

/**
 * React Native bridge for AppHelper functionality
 */
@ReactModule(name = "AppHelperModule")
class AppHelperModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "AppHelperModule"
  }

  override fun getName(): String {
    return "AppHelperModule"
  }

  /**
   * Open the overlay activity
   */
  @ReactMethod
  fun openOverlayActivity(componentName: String, props: ReadableMap?, promise: Promise) {
    // startOverlayActivity catches and logs its own failures, so the promise resolves true even
    // when the activity could not be started.
    startOverlayActivity(componentName, props)
    promise.resolve(true)
  }

  /**
   * Close the overlay activity
   */
  @ReactMethod
  fun closeOverlayActivity(promise: Promise) {
    try {
      val activity = reactContext.currentActivity
      // When the foreground activity is another activity, or there is none, the promise resolves
      // false instead of rejecting.
      if (activity is OverlayActivity) {
        activity.finish()
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    } catch (e: Exception) {
      promise.reject("ERROR", e.message, e)
    }
  }

  /**
   * Dispatch a callback to the main queue, then resolve with true
   */
  @ReactMethod
  fun dispatchMainQueue(promise: Promise) {
    // The promise resolves only after the main looper runs the posted block. Awaiting it in
    // JavaScript therefore waits for whatever main-thread work was queued ahead of it.
    val mainHandler = Handler(Looper.getMainLooper())
    mainHandler.post {
      Log.d(TAG, "[AppHelperModule] dispatchMainQueue available on Android")
      promise.resolve(true)
    }
  }

  /**
   * Start the overlay activity
   */
  private fun startOverlayActivity(componentName: String, props: ReadableMap?) {
    try {
      val intent = Intent(reactContext, OverlayActivity::class.java).apply {
        putExtra("component_name", componentName)
        // A ReadableMap cannot go into an Intent directly, so the props travel as a JSON string
        // extra. With null props the extra is absent.
        props?.let {
          putExtra("component_props", convertMapToJson(it).toString())
        }
        // Required because the activity is started from the application context rather than from
        // an activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to start overlay activity", e)
    }
  }

  /**
   * Convert ReadableMap to JSONObject
   */
  private fun convertMapToJson(readableMap: ReadableMap): JSONObject {
    val jsonObject = JSONObject()
    val iterator = readableMap.keySetIterator()

    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      when (readableMap.getType(key)) {
        ReadableType.Null -> jsonObject.put(key, JSONObject.NULL)
        ReadableType.Boolean -> jsonObject.put(key, readableMap.getBoolean(key))
        // JavaScript numbers all arrive as doubles. Whole values are stored as Long so that 3.0
        // serializes as 3, while 2.5 stays a double. A value beyond Long range, such as 1e20,
        // fails the comparison after toLong saturates and stays a double.
        ReadableType.Number -> {
          val value = readableMap.getDouble(key)
          if (value == value.toLong().toDouble()) {
            jsonObject.put(key, value.toLong())
          } else {
            jsonObject.put(key, value)
          }
        }
        ReadableType.String -> jsonObject.put(key, readableMap.getString(key))
        // A Map or Array entry whose getter returns null is skipped. The key is left out of the
        // JSON object altogether instead of being written as JSON null.
        ReadableType.Map -> readableMap.getMap(key)?.let {
          jsonObject.put(key, convertMapToJson(it))
        }
        ReadableType.Array -> readableMap.getArray(key)?.let {
          jsonObject.put(key, convertArrayToJson(it))
        }
      }
    }

    return jsonObject
  }

  /**
   * Convert ReadableArray to JSONArray
   */
  private fun convertArrayToJson(readableArray: ReadableArray): JSONArray {
    val jsonArray = JSONArray()

    // Indices are walked in order and use the same number rule as convertMapToJson. Null-typed
    // items are written as JSON null, which keeps their positions. A nested map or array whose
    // getter returns null is skipped, which shifts the later items down by one.
    for (i in 0 until readableArray.size()) {
      when (readableArray.getType(i)) {
        ReadableType.Null -> jsonArray.put(JSONObject.NULL)
        ReadableType.Boolean -> jsonArray.put(readableArray.getBoolean(i))
        ReadableType.Number -> {
          val value = readableArray.getDouble(i)
          if (value == value.toLong().toDouble()) {
            jsonArray.put(value.toLong())
          } else {
            jsonArray.put(value)
          }
        }
        ReadableType.String -> jsonArray.put(readableArray.getString(i))
        ReadableType.Map -> readableArray.getMap(i)?.let {
          jsonArray.put(convertMapToJson(it))
        }
        ReadableType.Array -> readableArray.getArray(i)?.let {
          jsonArray.put(convertArrayToJson(it))
        }
      }
    }

    return jsonArray
  }
}
