/*
 * Bridges a React Native keyboard UI to the native input layer by forwarding each JS call to
 * KeyboardProxy.sharedInstance and settling the JS promise with the outcome. A successful call
 * resolves with a map holding code 0, an empty message and, where there is a result, a "data"
 * entry. Any exception thrown while the call runs is caught and turned into a rejection with code
 * "KEYBOARD_ERROR", so JS never sees a nonzero code in a resolved value. setNeedReinitialization
 * goes to a KeyboardRNService instead of the proxy, and that service must first be registered
 * through setKeyboardService. deleteBackward and getMicrophonePermission resolve inside proxy
 * callbacks, not right after the proxy call returns.
 */
package com.quadatec.mobile.keyboard

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import input.proxy.KeyboardProxy

/**
 * Holds no per-instance state of its own, so any instance the bridge creates behaves the same and
 * reaches the same proxy and the same registered service.
 */
class KeyboardServiceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    /**
     * JS finds the module under this name, so renaming it breaks every JS lookup of the module.
     */
    override fun getName(): String = "KeyboardServiceModule"
    
    // 键盘服务引用由外部设置，所有模块实例共享
    companion object {
        /**
         * Lives in the companion object, so one value serves every module instance; it stays null
         * until setKeyboardService is called.
         */
        private var keyboardService: KeyboardRNService? = null
        
        /**
         * Passing null detaches the service, after which setNeedReinitialization rejects until a
         * non-null service is set again.
         */
        fun setKeyboardService(service: KeyboardRNService?) {
            keyboardService = service
        }
    }
    
    // 创建成功响应
    private fun createSuccessResponse(data: WritableMap? = null): WritableMap {
        // Code 0 with an empty message marks success; failures never build this map because they
        // go through promise.reject instead.
        val response = Arguments.createMap()
        response.putInt("code", 0)
        response.putString("message", "")
        // When data is null the "data" key is left out entirely rather than stored as a null
        // value.
        data?.let { response.putMap("data", it) }
        return response
    }
    
    // 创建成功响应的辅助函数 - Boolean类型
    private fun createSuccessResponseBoolean(data: Boolean): WritableMap {
        // Same envelope as createSuccessResponse, but with a scalar in "data"; separate helpers
        // are needed because WritableMap has a typed put method for each value type.
        val response = Arguments.createMap()
        response.putInt("code", 0)
        response.putString("message", "")
        response.putBoolean("data", data)
        return response
    }
    
    // 创建成功响应的辅助函数 - Int类型
    private fun createSuccessResponseInt(data: Int): WritableMap {
        val response = Arguments.createMap()
        response.putInt("code", 0)
        response.putString("message", "")
        response.putInt("data", data)
        return response
    }

    // 创建成功响应的辅助函数 - String类型
    private fun createSuccessResponseString(data: String): WritableMap {
        val response = Arguments.createMap()
        response.putInt("code", 0)
        response.putString("message", "")
        response.putString("data", data)
        return response
    }
    
    @ReactMethod
    fun adjustTextPosition(offset: Int, promise: Promise) {
        try {
            // The offset goes to the proxy unchanged and the promise resolves as soon as
            // adjustPosition returns, with no "data" key.
            KeyboardProxy.sharedInstance.adjustPosition(offset)
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to adjust position", e)
        }
    }
    
    @ReactMethod  
    fun deleteBackward(length: Int, promise: Promise) {
        try {
            // Resolution waits for the proxy's completion callback, so the promise settles only
            // once that callback runs; the try block covers only the call that starts the
            // deletion.
            KeyboardProxy.sharedInstance.deleteCharsBeforeThen(length) {
                promise.resolve(createSuccessResponse())
            }
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to delete backward", e)
        }
    }

    @ReactMethod
    fun deleteText(promise: Promise) {
        try {
            // Unlike deleteBackward, this deletes a fixed count of one, passes no completion
            // callback and resolves as soon as the call returns.
            KeyboardProxy.sharedInstance.deleteCharsBeforeThen(1)
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to delete text", e)
        }
    }

    @ReactMethod
    fun getAutocapitalizationType(promise: Promise) {
        try {
            // The proxy's integer is passed through as-is; no mapping to named capitalization
            // modes happens here.
            val type = KeyboardProxy.sharedInstance.getAutoCapitalizeMode()
            promise.resolve(createSuccessResponseInt(type))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get autocapitalization type", e)
        }
    }
    
    @ReactMethod
    fun getAutocorrectionType(promise: Promise) {
        try {
            val type = KeyboardProxy.sharedInstance.getSuggestionMode()
            promise.resolve(createSuccessResponseInt(type))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get autocorrection type", e)
        }
    }
    
    @ReactMethod
    fun getHostAppBundleId(promise: Promise) {
        try {
            // The JS name speaks of a bundle ID, but the value is whatever the proxy's
            // getPackageName returns.
            val packageName = KeyboardProxy.sharedInstance.getPackageName()
            promise.resolve(createSuccessResponseString(packageName))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get bundle ID", e)
        }
    }
    
    @ReactMethod
    fun getInputContext(promise: Promise) {
        try {
            val proxy = KeyboardProxy.sharedInstance
            
            // Each key comes from a separate proxy call made one after another, so the values are
            // not read as one snapshot; if any call throws, the whole map is dropped and the
            // promise rejects.
            val contextMap = Arguments.createMap().apply {
                putBoolean("hasFullAccess", proxy.hasFullAccess())
                putBoolean("hasInputText", proxy.hasDocumentText())
                putString("textBeforeCursor", proxy.getTextBeforeCursor())
                putString("textAfterCursor", proxy.getTextAfterCursor())
                putString("selectedText", proxy.getSelectedText())
                putInt("keyboardType", proxy.getKeyboardType())
                putInt("returnType", proxy.getEnterActionType())
                putBoolean("needsInputModeSwitchKey", proxy.hasMultipleInputMethods())
                putInt("autocapitalizationType", proxy.getAutoCapitalizeMode())
                putInt("autocorrectionType", proxy.getSuggestionMode())
                putString("hostAppBundleId", proxy.getPackageName())
                // inputMode carries the proxy's language tag, the same value getInputMode returns
                // on its own.
                putString("inputMode", proxy.getInputLanguageTag())
                // inputIdentifier comes from getCurrentPackageName, a different proxy call from
                // the getPackageName used for hostAppBundleId.
                putString("inputIdentifier", proxy.getCurrentPackageName())
            }
            
            promise.resolve(createSuccessResponse(contextMap))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get context", e)
        }
    }
    
    @ReactMethod
    fun getInputIdentifier(promise: Promise) {
        try {
            val identifier = KeyboardProxy.sharedInstance.getCurrentPackageName()
            promise.resolve(createSuccessResponseString(identifier))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get identifier", e)
        }
    }
    
    @ReactMethod
    fun getInputMode(promise: Promise) {
        try {
            val mode = KeyboardProxy.sharedInstance.getInputLanguageTag()
            promise.resolve(createSuccessResponseString(mode))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get input mode", e)
        }
    }
    
    @ReactMethod
    fun getKeyboardAppearance(promise: Promise) {
        try {
            val appearance = KeyboardProxy.sharedInstance.getThemeMode()
            promise.resolve(createSuccessResponseInt(appearance))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get appearance", e)
        }
    }
    
    @ReactMethod
    fun getKeyboardType(promise: Promise) {
        try {
            val type = KeyboardProxy.sharedInstance.getKeyboardType()
            promise.resolve(createSuccessResponseInt(type))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get type", e)
        }
    }
    
    @ReactMethod
    fun getMicrophonePermission(promise: Promise) {
        try {
            // The result arrives through a callback, and unlike the other getters the value is
            // nested one level down, e.g. a permission of p resolves as {code: 0, message: "",
            // data: {permission: p}}.
            KeyboardProxy.sharedInstance.getMicrophonePermission { permission ->
                val permissionMap = Arguments.createMap().apply {
                    putInt("permission", permission)
                }
                promise.resolve(createSuccessResponse(permissionMap))
            }
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get permission", e)
        }
    }

    @ReactMethod
    fun getReturnType(promise: Promise) {
        try {
            val type = KeyboardProxy.sharedInstance.getEnterActionType()
            promise.resolve(createSuccessResponseInt(type))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get return type", e)
        }
    }

    @ReactMethod
    fun getSelectedText(promise: Promise) {
        try {
            val selectedText = KeyboardProxy.sharedInstance.getSelectedText()
            promise.resolve(createSuccessResponseString(selectedText))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get selected text", e)
        }
    }
    
    @ReactMethod
    fun getTextAfterCursor(promise: Promise) {
        try {
            val text = KeyboardProxy.sharedInstance.getTextAfterCursor()
            promise.resolve(createSuccessResponseString(text))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get after input", e)
        }
    }
    
    @ReactMethod
    fun getTextBeforeCursor(promise: Promise) {
        try {
            val text = KeyboardProxy.sharedInstance.getTextBeforeCursor()
            promise.resolve(createSuccessResponseString(text))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get before input", e)
        }
    }
    
    @ReactMethod
    fun hasDarkColorScheme(promise: Promise) {
        try {
            // The Boolean from isDarkMode is placed directly in "data"; getKeyboardAppearance
            // exposes the theme as an integer instead.
            val isDark = KeyboardProxy.sharedInstance.isDarkMode()
            promise.resolve(createSuccessResponseBoolean(isDark))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to check dark scheme", e)
        }
    }
    
    @ReactMethod
    fun hasFullAccess(promise: Promise) {
        try {
            val hasAccess = KeyboardProxy.sharedInstance.hasFullAccess()
            promise.resolve(createSuccessResponseBoolean(hasAccess))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to check access", e)
        }
    }
    
    @ReactMethod
    fun hasInputText(promise: Promise) {
        try {
            // hasDocumentText feeds the same value that getInputContext reports under
            // "hasInputText".
            val hasText = KeyboardProxy.sharedInstance.hasDocumentText()
            promise.resolve(createSuccessResponseBoolean(hasText))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to check has text", e)
        }
    }
    
    @ReactMethod
    fun insertText(text: String, promise: Promise) {
        try {
            // The string goes to the proxy unchanged, and the promise resolves as soon as
            // insertText returns.
            KeyboardProxy.sharedInstance.insertText(text)
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to insert text", e)
        }
    }
    
    @ReactMethod
    fun isMainAppSuspended(promise: Promise) {
        try {
            // 检测主应用是否处于挂起状态
            val isSuspended = KeyboardProxy.sharedInstance.isAppSuspended()
            promise.resolve(createSuccessResponseBoolean(isSuspended))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to check if main app is suspended", e)
        }
    }
    
    @ReactMethod
    fun keyboardInfo(promise: Promise) {
        try {
            val proxy = KeyboardProxy.sharedInstance
            
            // Holds a subset of getInputContext under different key names ("hasKeyboardFullAccess"
            // and "hostApplicationBundleId" instead of "hasFullAccess" and "hostAppBundleId"), so
            // JS code must use the key names that belong to whichever method it calls.
            val infoMap = Arguments.createMap().apply {
                putBoolean("hasKeyboardFullAccess", proxy.hasFullAccess())
                putString("hostApplicationBundleId", proxy.getPackageName())
                putInt("returnType", proxy.getEnterActionType())
            }
            
            promise.resolve(createSuccessResponse(infoMap))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to get info", e)
        }
    }
    
    @ReactMethod
    fun needsInputModeSwitchKey(promise: Promise) {
        try {
            // The proxy's hasMultipleInputMethods result is reported as whether a mode switch key
            // is needed.
            val needsKey = KeyboardProxy.sharedInstance.hasMultipleInputMethods()
            promise.resolve(createSuccessResponseBoolean(needsKey))
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to check switch key", e)
        }
    }
    
    @ReactMethod
    fun openApp(bundleId: String, promise: Promise) {
        try {
            // The bundleId string is handed to the proxy's openApp unchanged; the promise resolves
            // once that call returns without throwing.
            KeyboardProxy.sharedInstance.openApp(bundleId)
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to open app", e)
        }
    }
    
    @ReactMethod
    fun openURL(url: String, promise: Promise) {
        try {
            KeyboardProxy.sharedInstance.openUrl(url)
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to open URL", e)
        }
    }
    
    @ReactMethod
    fun performReturnAction(promise: Promise) {
        try {
            // Resolves without waiting for any effect of the enter action in the host field.
            KeyboardProxy.sharedInstance.performEnterAction()
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to return", e)
        }
    }
    
    @ReactMethod
    fun sendText(promise: Promise) {
        try {
            // Makes the same proxy call as performReturnAction, so the two JS methods have the
            // same effect.
            KeyboardProxy.sharedInstance.performEnterAction()
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to send text", e)
        }
    }
    
    @ReactMethod
    fun setMarkedText(markedText: String, startIndex: Int, endIndex: Int, promise: Promise) {
        try {
            // The indices go to the proxy unchecked as one Pair, e.g. ("ni", 0, 2) becomes
            // setMarkedText("ni", Pair(0, 2)).
            KeyboardProxy.sharedInstance.setMarkedText(markedText, Pair(startIndex, endIndex))
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to set marked text", e)
        }
    }
    
    @ReactMethod
    fun setNeedReinitialization(promise: Promise) {
        try {
            // Copying the companion field into a local is what lets Kotlin smart-cast it after the
            // null check, because a mutable property cannot be smart-cast.
            val service = keyboardService
            if (service == null) {
                Log.e("KeyboardServiceModule", "keyboardService is null, cannot set reinitialization flag")
                // This rejection carries no throwable, unlike the catch path, and the error log is
                // written just before it.
                promise.reject("KEYBOARD_ERROR", "Keyboard service not available")
                return
            }
            // Only this method uses the registered service; every other method here goes through
            // the proxy.
            service.markNeedsReinitialization()
            Log.d("KeyboardServiceModule", "setNeedReinitialization completed successfully")
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            Log.e("KeyboardServiceModule", "Error in setNeedReinitialization", e)
            promise.reject("KEYBOARD_ERROR", "Failed to set reinitialization", e)
        }
    }
    
    @ReactMethod
    fun showKeyboardSwitcher(promise: Promise) {
        try {
            // The promise resolves once the picker has been requested; which keyboard the user
            // then picks is not reported back.
            KeyboardProxy.sharedInstance.showInputMethodPicker()
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to show keyboard switcher", e)
        }
    }
    
    @ReactMethod
    fun switchToNextKeyboard(promise: Promise) {
        try {
            // This has the same effect as showKeyboardSwitcher, since both call showInputMethodPicker.
            KeyboardProxy.sharedInstance.showInputMethodPicker()
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to switch", e)
        }
    }
    
    @ReactMethod
    fun testAllTextFunctions(promise: Promise) {
        try {
            val proxy = KeyboardProxy.sharedInstance
            // The proxy returns a loosely typed map of results that is copied field by field into
            // bridge maps, because a plain Kotlin Map cannot be passed to the promise as-is.
            val testResults = proxy.runAllTests()
            
            // 将Kotlin Map转换为WritableMap供React Native使用
            val resultMap = Arguments.createMap()
            
            // 处理选中文本测试结果
            val selectedTextTest = Arguments.createMap()
            // The safe cast is unchecked on the generic types and yields null when the entry is
            // missing or not a map, in which case every field below takes its default.
            val selectedTextInfo = testResults["selectedTextTest"] as? Map<String, Any>
            selectedTextTest.putBoolean("hasSelectedText", selectedTextInfo?.get("hasSelectedText") as? Boolean ?: false)
            selectedTextTest.putString("selectedText", selectedTextInfo?.get("selectedText") as? String ?: "")
            // A missing value, or one stored with another type such as Long, falls back to 0, so
            // JS always gets every key, e.g. an absent "selectedTextLength" reports 0.
            selectedTextTest.putInt("selectedTextLength", selectedTextInfo?.get("selectedTextLength") as? Int ?: 0)
            selectedTextTest.putString("testResult", selectedTextInfo?.get("testResult") as? String ?: "")
            
            // 处理光标上下文测试结果
            val cursorContextTest = Arguments.createMap()
            val cursorContextInfo = testResults["cursorContextTest"] as? Map<String, Any>
            cursorContextTest.putString("beforeText", cursorContextInfo?.get("beforeText") as? String ?: "")
            cursorContextTest.putString("afterText", cursorContextInfo?.get("afterText") as? String ?: "")
            cursorContextTest.putString("selectedText", cursorContextInfo?.get("selectedText") as? String ?: "")
            cursorContextTest.putInt("beforeTextLength", cursorContextInfo?.get("beforeTextLength") as? Int ?: 0)
            cursorContextTest.putInt("afterTextLength", cursorContextInfo?.get("afterTextLength") as? Int ?: 0)
            cursorContextTest.putInt("selectedTextLength", cursorContextInfo?.get("selectedTextLength") as? Int ?: 0)
            // As with the other integer fields, an absent or non-Int "cursorPosition" reports 0,
            // so 0 here does not by itself show that the cursor sits at the start.
            cursorContextTest.putInt("cursorPosition", cursorContextInfo?.get("cursorPosition") as? Int ?: 0)
            cursorContextTest.putInt("totalContextLength", cursorContextInfo?.get("totalContextLength") as? Int ?: 0)
            cursorContextTest.putString("testResult", cursorContextInfo?.get("testResult") as? String ?: "")
            
            // 组装结果
            resultMap.putMap("selectedTextTest", selectedTextTest)
            resultMap.putMap("cursorContextTest", cursorContextTest)
            // An absent summary is sent as an empty string, while the log line below interpolates
            // the raw value and would print "null".
            resultMap.putString("summary", testResults["summary"] as? String ?: "")
            
            Log.d("KeyboardServiceModule", "testAllTextFunctions completed: ${testResults["summary"]}")
            promise.resolve(createSuccessResponse(resultMap))
        } catch (e: Exception) {
            Log.e("KeyboardServiceModule", "Error in testAllTextFunctions", e)
            promise.reject("KEYBOARD_ERROR", "Failed to test text functions", e)
        }
    }
    
    @ReactMethod
    fun unmarkText(promise: Promise) {
        try {
            // Resolves with no data as soon as the proxy's unmarkText returns.
            KeyboardProxy.sharedInstance.unmarkText()
            promise.resolve(createSuccessResponse())
        } catch (e: Exception) {
            promise.reject("KEYBOARD_ERROR", "Failed to unmark text", e)
        }
    }
}
