/*
 * Connects a shared launch-status singleton to JavaScript both as a push event and as a pull call.
 * On initialize the module gives the singleton a listener. Each confirmation that listener
 * receives becomes a map emitted as onLaunchStatusConfirmed, provided the bridge is still active.
 * invalidate clears the listener again. getLaunchInfo asks the singleton to build the same info on
 * demand and resolves it with code 0, an empty message and the info map nested under data.info.
 */
package com.quadatec.mobile.mainapp.Bridges.AppLaunchModule

import app.launch.AppLaunchStatusManager

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native bridge for AppLaunchStatusManager functionality
 */
@ReactModule(name = "AppLaunchModule")
class AppLaunchModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "AppLaunchModule"
    /**
     * JavaScript must subscribe under this exact name to receive the confirmations.
     */
    private const val EVENT_LAUNCH_STATUS_CONFIRMED = "onLaunchStatusConfirmed"
  }

  override fun getName(): String {
    return "AppLaunchModule"
  }

  override fun initialize() {
    super.initialize()
    Log.d(TAG, "AppLaunchModule initialized")

    // 注册启动状态确认回调
    setupLaunchStatusListener()
  }

  /**
   * The singleton drops the listener, so it keeps no torn-down module and context.
   */
  override fun invalidate() {
    super.invalidate()
    AppLaunchStatusManager.getInstance().setStatusListener(null)
  }

  /**
   * 检查 React Native context 是否仍然处于活动状态
   */
  private fun isReactNativeContextActive(): Boolean {
    // Returns false once the bridge's native instance is gone. sendLaunchStatusEvent relies on
    // this check to avoid emitting on a torn-down context.
    return reactApplicationContext.hasActiveCatalystInstance()
  }

  /**
   * 设置启动状态监听器
   */
  private fun setupLaunchStatusListener() {
    Log.d(TAG, "setupLaunchStatusListener called")
    val statusManager = AppLaunchStatusManager.getInstance()
    // The lambda holds a reference to this module, which is why invalidate sets the listener back
    // to null.
    statusManager.setStatusListener { info ->
      Log.d(TAG, "onStatusConfirmed callback triggered with info: $info")
      sendLaunchStatusEvent(info)
    }
  }

  /**
   * 发送启动状态确认事件到 JavaScript
   */
  private fun sendLaunchStatusEvent(info: Map<String, Any?>) {
    Log.d(TAG, "sendLaunchStatusEvent called, info: $info")

    // 检查 React Native context 是否仍然有效
    if (!isReactNativeContextActive()) {
      Log.w(TAG, "React Native bridge is destroyed, skip sending event")
      return
    }

    try {
      // 构建事件数据
      val eventData = Arguments.createMap().apply {
        // as? yields null for a missing or non-string value, and putString then stores null for
        // that key on the JavaScript side.
        putString("launchType", info["launchType"] as? String)
        putString("launchReason", info["launchReason"] as? String)

        // 处理可选的 launchURL
        val launchURL = info["launchURL"] as String?
        if (launchURL != null) {
          putString("launchURL", launchURL)
        } else {
          putNull("launchURL")
        }

        // Only a Double is accepted. A timestamp stored as 1000L fails the as? cast and is
        // replaced by the current time.
        val launchTimestamp = info["launchTimestamp"] as? Double
        if (launchTimestamp != null) {
          putDouble("launchTimestamp", launchTimestamp)
        } else {
          // This fallback records the time of sending, not of launch, as epoch milliseconds in a
          // double.
          putDouble("launchTimestamp", System.currentTimeMillis().toDouble())
        }
      }

      // A failure to emit is only logged, so that confirmation is lost rather than retried.
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_LAUNCH_STATUS_CONFIRMED, eventData)

      Log.d(TAG, "send $EVENT_LAUNCH_STATUS_CONFIRMED event successfully")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to send event", e)
    }
  }

  /**
   * 获取启动信息
   */
  @ReactMethod
  fun getLaunchInfo(promise: Promise) {
    try {
      val statusManager = AppLaunchStatusManager.getInstance()
      val info = statusManager.buildLaunchInfo()

      // Uses the same field mapping as sendLaunchStatusEvent, including the current-time fallback.
      // A change to the event's fields needs the same change here so the pull and push results
      // agree.
      val infoMap = Arguments.createMap().apply {
        putString("launchType", info["launchType"] as? String)
        putString("launchReason", info["launchReason"] as? String)

        // 处理可选的 launchURL
        val launchURL = info["launchURL"] as String?
        if (launchURL != null) {
          putString("launchURL", launchURL)
        } else {
          putNull("launchURL")
        }

        val timestamp = info["launchTimestamp"] as? Double
        if (timestamp != null) {
          putDouble("launchTimestamp", timestamp)
        } else {
          putDouble("launchTimestamp", System.currentTimeMillis().toDouble())
        }
      }

      // 使用 data 包装返回格式
      val data = Arguments.createMap().apply {
        putMap("info", infoMap)
      }

      // The resolved shape is {code: 0, message: "", data: {info: {...}}}. Any exception rejects
      // with code ERROR instead.
      val result = Arguments.createMap().apply {
        putInt("code", 0)
        putString("message", "")
        putMap("data", data)
      }

      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message, e)
    }
  }

  /**
   * Event emitter hook; only logs the call
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // addListener and removeListeners give a JavaScript event emitter built on this module the
    // methods it calls. Neither one keeps track of subscribers.
    Log.d(TAG, "addListener called with eventName: $eventName")
  }

  /**
   * Events keep being emitted even after the JavaScript side reports that all of its listeners
   * were removed.
   */
  @ReactMethod
  fun removeListeners(count: Int) {
    Log.d(TAG, "removeListeners called with count: $count")
  }
}
