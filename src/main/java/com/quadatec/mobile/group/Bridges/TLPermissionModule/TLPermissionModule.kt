/*
 * Exposes two status checks to React Native JavaScript through promises, delegating both to the
 * object returned by PermissionService.getInstance(). The constructor gives that service the
 * application context before any bridge method can run. Each method queries the service, wraps the
 * result in a map with code 0, a message and a nested data map, and resolves the promise. If an
 * exception is thrown, the method rejects the promise with its own negative code string instead.
 */
package com.quadatec.mobile.group.Bridges.TLPermissionModule

import android.util.Log
import app.platform.PermissionService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule

/**
 * Permission Bridge Module
 * 为 React Native 提供权限检查功能
 */
@ReactModule(name = "TLPermissionModule")
class TLPermissionModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        private const val TAG = "TLPermissionModule"
    }
    
    /**
     * Fetched once per module instance, and both bridge methods use this same reference.
     */
    private val permissionService = PermissionService.getInstance()
    
    /**
     * This runs during construction, so the service already holds the application context, not the
     * React context, when any bridge call reaches it.
     */
    init {
        // 初始化权限服务
        permissionService.setContext(reactContext.applicationContext)
        Log.d(TAG, "TLPermissionModule initialization completed")
    }
    
    /**
     * Must match the ReactModule annotation, because JavaScript finds the module by this string.
     */
    override fun getName(): String {
        return "TLPermissionModule"
    }
    
    /**
     * 检查蜂窝网络权限
     */
    @ReactMethod
    fun checkCellularPermission(promise: Promise) {
        Log.d(TAG, "Check cellular network permission")
        
        try {
            val hasPermission = permissionService.hasCellularPermission()
            
            val data = WritableNativeMap().apply {
                putBoolean("hasPermission", hasPermission)
                // Availability comes from a second service call, separate from the permission
                // query above.
                putBoolean("isNetworkAvailable", permissionService.isCellularNetworkAvailable())
            }
            
            // Example resolved value: {code: 0, message: "...", data: {hasPermission: true,
            // isNetworkAvailable: false}}.
            val resultMap = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "Cellular network permission check completed")
                putMap("data", data)
            }
            
            promise.resolve(resultMap)
            Log.d(TAG, "Cellular network permission check completed: $hasPermission")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while checking cellular network permission: ${e.message}")
            // Rejection codes are strings: "-2000" here and "-2001" in the alert check, so callers
            // can tell which check failed.
            promise.reject("-2000", "Failed to check cellular network permission: ${e.message}")
        }
    }
    
    /**
     * 检查系统级弹窗是否正在显示
     */
    @ReactMethod
    fun isSystemAlertShowing(promise: Promise) {
        Log.d(TAG, "Check if system alert is showing")
        
        try {
            val isShowing = permissionService.isSystemAlertShowing()
            
            // This is the same envelope as the cellular check, except that data holds only
            // isShowing.
            val data = WritableNativeMap().apply {
                putBoolean("isShowing", isShowing)
            }
            
            val resultMap = WritableNativeMap().apply {
                putInt("code", 0)
                putString("message", "System alert status check completed")
                putMap("data", data)
            }
            
            promise.resolve(resultMap)
            Log.d(TAG, "System alert status check completed: $isShowing")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred while checking system alert status: ${e.message}")
            promise.reject("-2001", "Failed to check system alert status: ${e.message}")
        }
    }
}
