/*
 * Collects CPU, memory, uptime and locale details and hands them to JavaScript through one
 * promise-based call. The values go into a data map inside a result with code 0 and an empty
 * message. Any exception while collecting them rejects the promise with DEVICE_INFO_ERROR.
 */
package com.quadatec.mobile.keyboard.Bridges.DeviceInfoModule

import compat.ConfigurationLocales

import android.os.Build
import android.os.SystemClock

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule

import java.util.Locale
import java.util.concurrent.TimeUnit

@ReactModule(name = "DeviceInfoModule")
class DeviceInfoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "DeviceInfoModule"
  }

  override fun getName(): String {
    return "DeviceInfoModule"
  }

  @ReactMethod
  fun getDeviceInfo(promise: Promise) {
    try {
      // The first entry of SUPPORTED_ABIS is the most preferred ABI. An empty array yields the
      // literal unknown.
      val architecture = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
      val processorCount = Runtime.getRuntime().availableProcessors()
      // totalMemory is the heap the JVM currently holds, not device RAM. Integer division
      // truncates, so 268435456 bytes gives 256 and anything under 1 MB gives 0.
      val memory = (Runtime.getRuntime().totalMemory() / (1024 * 1024)).toInt() // MB
      // elapsedRealtime counts milliseconds since boot, including deep sleep. toSeconds truncates,
      // so 90500 ms becomes 90.0.
      val systemUptime = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()).toDouble()
      // Takes the first locale configured for the app's resources and falls back to the JVM
      // default when that slot is null.
      val locale = ConfigurationLocales.getLocales(reactApplicationContext.resources.configuration).get(0) ?: Locale.getDefault()
      val preferredLanguage = locale.toLanguageTag()
      val languageCode = locale.language
      val regionCode = locale.country
      // Joined with an underscore, unlike the hyphenated tag above: en-US gives en_US. A locale
      // with no country has an empty country string, so it gives en_ with a trailing underscore.
      val fullLocale = "${locale.language}_${locale.country}"

      val data = WritableNativeMap().apply {
        putString("architecture", architecture)
        putInt("processorCount", processorCount)
        putInt("memory", memory)
        putDouble("systemUptime", systemUptime)
        putString("preferredLanguage", preferredLanguage)
        putString("languageCode", languageCode)
        putString("regionCode", regionCode)
        putString("fullLocale", fullLocale)
      }

      val result = WritableNativeMap().apply {
        putInt("code", 0)
        putString("message", "")
        putMap("data", data)
      }

      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("DEVICE_INFO_ERROR", "Failed to get device info: ${e.message}", e)
    }
  }
}
