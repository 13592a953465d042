/*
 * Connects a keyboard's input method service to the field it is typing into, and answers a few
 * system queries. The service passes its current InputConnection, EditorInfo and itself through
 * bindInputState and drops them through clearInputState. setContext separately supplies the
 * Context used for permission, theme, settings, package and activity calls. These fields are the
 * shared state that the other methods read. Editing calls go straight to the InputConnection,
 * while query methods turn EditorInfo bits into small integer codes; when a field or the Context
 * is unset, methods do nothing or fall back to 0, false, -1 or an empty string.
 */
package input.proxy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Single shared instance with a private constructor, so callers reach it only through getInstance
 * or sharedInstance and all see the same bound input state.
 */
class KeyboardProxy private constructor() {
    private var inputConnection: InputConnection? = null
    private var editorInfo: EditorInfo? = null
    private var inputMethodService: InputMethodService? = null
    /**
     * Bound to the main looper, so deletion work and the delayed completion callbacks posted by
     * deleteCharsBeforeThen always run on the main thread, whichever thread called.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var context: Context? = null

    companion object {
        private const val TAG = "KeyboardProxyService"
        
        /**
         * Volatile, together with the synchronized block in getInstance, forms double-checked
         * locking: the unlocked first read sees either null or a fully built instance, and the
         * second check inside the lock stops two racing threads from each creating one.
         */
        @Volatile
        private var instance: KeyboardProxy? = null

        fun getInstance(): KeyboardProxy {
            return instance ?: synchronized(this) {
                instance ?: KeyboardProxy().also { instance = it }
            }
        }

        /**
         * Property-style alias that returns the same object as getInstance.
         */
        val sharedInstance: KeyboardProxy get() = getInstance()
    }

    /**
     * Kept separately from the input state and never cleared by clearInputState; permission,
     * theme, settings, package-manager and activity-launch calls return defaults or do nothing
     * until this has been called.
     */
    fun setContext(context: Context) {
        this.context = context
        Log.d(TAG, "Context set: ${context.javaClass.simpleName}")
    }

    /**
     * Replaces all three fields in one call and accepts nulls, so passing all nulls leaves the
     * same state as clearInputState apart from the log text.
     */
    fun bindInputState(
        inputMethodService: InputMethodService?,
        inputConnection: InputConnection?,
        editorInfo: EditorInfo?
    ) {
        this.inputMethodService = inputMethodService
        this.inputConnection = inputConnection
        this.editorInfo = editorInfo
        Log.d(TAG, "EditorInfo set: packageName=${editorInfo?.packageName}, inputType=${editorInfo?.inputType}")
    }

    fun clearInputState() {
        this.inputMethodService = null
        this.inputConnection = null
        this.editorInfo = null
        Log.d(TAG, "EditorInfo cleared")
    }

    /**
     * Only the second element of the pair is used, as setComposingText's newCursorPosition, which
     * is relative to the composing text: 1 puts the cursor just after it and 0 just before it. A
     * non-Number second element throws ClassCastException, which is caught and logged.
     */
    fun setMarkedText(markedText: String, selectedRange: Pair<*, *>) {
        try {
            inputConnection?.setComposingText(markedText, (selectedRange.second as Number).toInt())
        } catch (e: Exception) {
            Log.e(TAG, "Error setting marked text: ${e.message}", e)
        }
    }

    fun unmarkText() {
        try {
            inputConnection?.finishComposingText()
        } catch (e: Exception) {
            Log.e(TAG, "Error unmarking text: ${e.message}", e)
        }
    }

    /**
     * The completion receives 1 when RECORD_AUDIO is granted and -1 in every other case: missing
     * Context, denial, an unexpected result or an exception.
     */
    fun getMicrophonePermission(completion: (Int) -> Unit) {
        try {
            val currentContext = context ?: run {
                completion(-1)
                return
            }
            when (checkRecordAudioPermission(currentContext)) {
                PackageManager.PERMISSION_GRANTED -> completion(1)
                // A denial is not followed by a permission request; reportMicUnavailable only logs
                // and reports -1.
                PackageManager.PERMISSION_DENIED -> reportMicUnavailable(currentContext, completion)
                else -> completion(-1)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting microphone permission: ${e.message}", e)
            completion(-1)
        }
    }

    fun isDarkMode(): Boolean {
        // Masks uiMode down to its night bits. For example, a uiMode of UI_MODE_NIGHT_YES |
        // UI_MODE_TYPE_NORMAL compares equal to UI_MODE_NIGHT_YES after the mask, and a null
        // Context yields null, which is not equal, so the result is false.
        return context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun getThemeMode(): Int {
        return if (isDarkMode()) 1 else 2  // 1=DARK, 2=LIGHT
    }

    // Maps the input class and variation of the current field to a keyboard type
    fun getKeyboardType(): Int {
        val inputType = editorInfo?.inputType ?: 0
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        return when (inputClass) {
            InputType.TYPE_CLASS_TEXT -> when (variation) {
                InputType.TYPE_TEXT_VARIATION_URI -> 3
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS -> 7
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_PASSWORD -> 0
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> 12
                InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT -> 3
                else -> if ((inputType and InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) 3 else 0
            }
            // A number field with TYPE_NUMBER_FLAG_DECIMAL set yields 8, and any other number
            // field yields 13; signed-number flags are not consulted.
            InputType.TYPE_CLASS_NUMBER -> if ((inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) 8 else 13
            InputType.TYPE_CLASS_PHONE -> 5
            InputType.TYPE_CLASS_DATETIME -> 4
            else -> 0
        }
    }

    fun isAppSuspended(): Boolean {
        return try {
            val packageManager = context?.packageManager
            // isPackageSuspended(String) exists only from API 29 (Q), so older devices and a
            // missing Context report false. An exception, such as the package not being installed,
            // is caught and also reports false.
            if (packageManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                packageManager.isPackageSuspended("com.example.mobile")
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking if main app is suspended: ${e.message}", e)
            false
        }
    }

    /**
     * Full access here requires both the global accessibility switch to read 1 and the
     * enabled-services string to contain a fixed identifier as a plain substring; either check
     * failing, a missing Context or an exception gives false.
     */
    fun hasFullAccess(): Boolean {
        return try {
            val contentResolver = context?.contentResolver
            if (contentResolver == null) {
                Log.w(TAG, "ContentResolver is null, returning false for full access")
                false
            } else {
                // Android 使用无障碍功能作为完全访问权限的检测方式
                val isAccessibilityEnabled = Settings.Secure.getInt(
                    contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED,
                    0
                ) == 1
                
                if (isAccessibilityEnabled) {
                    val enabledServices = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                    )
                    // 检查当前键盘是否在已启用的 accessibility 服务中
                    enabledServices?.contains("com.example.mobile.keyboard") == true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check full access status", e)
            false
        }
    }

    fun insertText(text: String) {
        try {
            // A newCursorPosition of 1 leaves the cursor right after the committed text.
            inputConnection?.commitText(text, 1)
        } catch (e: Exception) {
            Log.e(TAG, "Error inserting text: ${e.message}", e)
        }
    }

    /**
     * A non-positive count runs the completion at once without touching the field. Otherwise, on
     * the main thread the deletion happens immediately and the completion runs 50 ms later. On any
     * other thread the work is posted to the main thread and the caller blocks until the latch is
     * released or one second passes, whichever comes first.
     */
    fun deleteCharsBeforeThen(count: Int, completion: (() -> Unit)? = null) {
        try {
            if (count <= 0) {
                runCallback(completion)
                return
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    deleteBeforeCursor(count)
                    handler.postDelayed({ runCallback(completion) }, 50)
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting text: ${e.message}", e)
                    completion?.invoke()
                }
            } else {
                val latch = CountDownLatch(1)
                handler.post(Runnable {
                    deleteCharsAndRelease(count, latch, completion)
                })
                
                // The boolean result of await is ignored, so after a one-second timeout the caller
                // simply returns while the posted deletion and completion still run later on the
                // main thread.
                latch.await(1, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting backward: ${e.message}", e)
            runCallback(completion)
        }
    }

    private fun runCallback(completion: (() -> Unit)?) {
        completion?.invoke()
    }

    /**
     * The latch is counted down before the completion runs, so a thread waiting in
     * deleteCharsBeforeThen is released as soon as the delay ends, without waiting for the
     * completion to finish.
     */
    private fun releaseAndRun(latch: CountDownLatch, completion: (() -> Unit)?) {
        latch.countDown()
        completion?.invoke()
    }

    private fun deleteCharsAndRelease(count: Int, latch: CountDownLatch, completion: (() -> Unit)?) {
        try {
            deleteBeforeCursor(count)
            // The same 50 ms delay as the main-thread path, so completions run at the same time
            // after the deletion on both paths.
            handler.postDelayed({ releaseAndRun(latch, completion) }, 50)
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting text: ${e.message}", e)
            releaseAndRun(latch, completion)
        }
    }

    /**
     * Returns silently when no connection is bound.
     */
    private fun deleteBeforeCursor(count: Int) {
        val ic = inputConnection ?: return
        val selectedText = ic.getSelectedText(0)
        // A non-empty selection is replaced with an empty commit and the count is ignored, so
        // deleting 5 characters while a word is selected removes just that word.
        if (selectedText != null && selectedText.isNotEmpty()) {
            ic.commitText("", 1)
            return
        }
        
        // For a single character, a preceding whitespace, no-break space or zero-width space is
        // removed as one UTF-16 unit. Anything else is removed as one code point, so a character
        // stored as a surrogate pair is deleted whole instead of leaving half of it behind.
        if (count == 1) {
            val textBefore = ic.getTextBeforeCursor(1, 0)?.toString() ?: ""
            val lastChar = textBefore.lastOrNull()
            if (lastChar == ' ' || lastChar == '\n' || lastChar == '\r' || lastChar == '\t' || 
                lastChar == '\u00A0' || lastChar == '\u200B') {
                ic.deleteSurroundingText(1, 0)
            } else {
                ic.deleteSurroundingTextInCodePoints(1, 0)
            }
        } else {
            // Counts above one are always measured in code points, for example 3 removes three
            // characters even if one of them is a surrogate pair.
            ic.deleteSurroundingTextInCodePoints(count, 0)
        }
    }

    fun performEnterAction() {
        try {
            val inputType = editorInfo?.inputType ?: 0
            val imeOptions = editorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: 0
            val packageName = editorInfo?.packageName ?: ""
            
            // Branch order matters: the package-specific rules come first, then any multi-line
            // field gets a newline regardless of its imeOptions, and only single-line fields fall
            // through to the declared IME action.
            when {
                packageName == "com.google.android.googlequicksearchbox" && inputType == 655361 -> {
                    inputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
                }
                packageName == "com.google.android.apps.nexuslauncher" || 
                (packageName.contains("launcher") && packageName.contains("google")) -> {
                    inputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEARCH)
                }
                packageName == "com.google.android.gm" && inputType == 442417 -> {
                    inputConnection?.performEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
                packageName == "com.larksuite.suite" && inputType == 720929 -> {
                    inputConnection?.performEditorAction(EditorInfo.IME_ACTION_NEXT)
                }
                (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 -> {
                    inputConnection?.commitText("\n", 1)
                }
                else -> {
                    when (imeOptions) {
                        EditorInfo.IME_ACTION_GO,
                        EditorInfo.IME_ACTION_SEARCH,
                        EditorInfo.IME_ACTION_SEND,
                        EditorInfo.IME_ACTION_DONE -> {
                            // sendDefaultEditorAction(true) asks the service to perform the
                            // field's own default action.
                            inputMethodService?.sendDefaultEditorAction(true)
                        }
                        EditorInfo.IME_ACTION_NEXT -> {
                            inputConnection?.performEditorAction(EditorInfo.IME_ACTION_NEXT)
                        }
                        EditorInfo.IME_ACTION_PREVIOUS -> {
                            inputConnection?.performEditorAction(EditorInfo.IME_ACTION_PREVIOUS)
                        }
                        else -> {
                            // IME_ACTION_UNSPECIFIED, IME_ACTION_NONE and any other value insert a
                            // newline.
                            inputConnection?.commitText("\n", 1)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error performing return action: ${e.message}", e)
        }
    }

    /**
     * Returns the code matching what performEnterAction would do, using the same branch order. For
     * example, a single-line field whose imeOptions action is IME_ACTION_SEND returns 7.
     */
    fun getEnterActionType(): Int {
        val inputType = editorInfo?.inputType ?: 0
        val imeOptions = editorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: 0
        val packageName = editorInfo?.packageName ?: ""

        return when {
            // Unlike performEnterAction, any other input type from this package returns 0 here
            // instead of falling through to the later checks.
            packageName == "com.google.android.googlequicksearchbox" -> {
                if (inputType == 655361) 6 else 0
            }
            packageName == "com.google.android.apps.nexuslauncher" || 
            (packageName.contains("launcher") && packageName.contains("google")) -> {
                6
            }
            packageName == "com.google.android.gm" && inputType == 442417 -> {
                4
            }
            packageName == "com.larksuite.suite" && inputType == 720929 -> {
                4
            }
            (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 -> {
                0
            }
            imeOptions == EditorInfo.IME_ACTION_GO -> 1
            imeOptions == EditorInfo.IME_ACTION_SEARCH -> 6
            imeOptions == EditorInfo.IME_ACTION_SEND -> 7
            imeOptions == EditorInfo.IME_ACTION_NEXT -> 4
            imeOptions == EditorInfo.IME_ACTION_DONE -> 9
            imeOptions == EditorInfo.IME_ACTION_PREVIOUS -> 3
            else -> 0
        }
    }

    /**
     * Moves a collapsed cursor by offset from the end of the current selection, clamped to the
     * extracted text. For example, selectionEnd 5 with offset -10 gives -5, which is clamped to 0.
     * If no extracted text is returned, nothing moves.
     */
    fun adjustPosition(offset: Int) {
        try {
            val ic = inputConnection ?: return
            val request = ExtractedTextRequest()
            val extractedText = ic.getExtractedText(request, 0)
            
            extractedText?.let { text ->
                val currentPosition = text.selectionEnd
                val newPosition = (currentPosition + offset).coerceIn(0, text.text?.length ?: 0)
                // Passing the same start and end collapses any existing selection into a bare
                // cursor.
                ic.setSelection(newPosition, newPosition)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error adjusting text position: ${e.message}", e)
        }
    }

    fun showInputMethodPicker() {
        try {
            // The safe cast leaves the manager null when there is no Context, so the call then
            // does nothing.
            val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showInputMethodPicker()
        } catch (e: Exception) {
            Log.e(TAG, "Error switching input method: ${e.message}", e)
        }
    }

    /**
     * Same value as getPackageName: the package from the bound EditorInfo, or an empty string.
     */
    fun getCurrentPackageName(): String {
        return getPackageName()
    }

    /**
     * BCP 47 language tag of current input method subtype (e.g. zh-Hans-CN).
     */
    fun getInputLanguageTag(): String {
        // A missing Context, manager or current subtype all end up as null, which orEmpty turns
        // into an empty string.
        return try {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.currentInputMethodSubtype?.languageTag
                .orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting document input mode: ${e.message}", e)
            ""
        }
    }
    
    fun getPackageName(): String {
        return editorInfo?.packageName ?: ""
    }
    
    fun hasMultipleInputMethods(): Boolean {
        // True only when more than one input method is enabled; a missing Context or manager gives
        // null, and null == true is false.
        return (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.enabledInputMethodList
            ?.size
            ?.let { it > 1 } == true
    }
    
    fun getEditorInfo(): EditorInfo? {
        return editorInfo
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for RECORD_AUDIO, which
     * getMicrophonePermission maps to 1 or -1.
     */
    private fun checkRecordAudioPermission(context: Context): Int {
        return context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Only logs and reports -1, since a permission dialog cannot be started from here.
     */
    private fun reportMicUnavailable(context: Context, completion: (Int) -> Unit) {
        Log.w(TAG, "Cannot request microphone permission from keyboard service. Requires Activity context.")
        completion(-1)
    }
    
    // Checks the capitalization flags of the input type
    fun getAutoCapitalizeMode(): Int {
        val inputType = editorInfo?.inputType ?: 0
        // The first matching flag wins, so a field with both CAP_WORDS and CAP_SENTENCES set
        // returns 1, and a field with no capitalization flag returns 0.
        return when {
            (inputType and InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0 -> 1
            (inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0 -> 2
            (inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0 -> 3
            else -> 0
        }
    }
    
    // Checks the suggestion-related flags of the input type
    fun getSuggestionMode(): Int {
        val inputType = editorInfo?.inputType ?: 0
        // AUTO_CORRECT is checked first, so a field carrying both it and NO_SUGGESTIONS returns 2.
        return when {
            (inputType and InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) != 0 -> 2
            (inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0 -> 1
            else -> 0
        }
    }
    
    /**
     * Returns true as soon as any check finds text: a non-empty selection, then up to 1000
     * characters before the cursor, then up to 1000 after. An unbound connection makes every read
     * null, and the result is false.
     */
    fun hasDocumentText(): Boolean {
        return try {
            val selectedText = inputConnection?.getSelectedText(0)
            if (selectedText != null && selectedText.isNotEmpty()) {
                return true
            }
            
            val beforeText = inputConnection?.getTextBeforeCursor(1000, 0)
            if (beforeText != null && beforeText.isNotEmpty()) {
                return true
            }
            
            val afterText = inputConnection?.getTextAfterCursor(1000, 0)
            if (afterText != null && afterText.isNotEmpty()) {
                return true
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error documentContextHasText: ${e.message}", e)
            false
        }
    }
    
    /**
     * Opens the launch activity of the given package.
     */
    fun openApp(bundleId: String) {
        try {
            // getLaunchIntentForPackage returns null for a package that is missing or has no
            // launcher activity, and then nothing is started.
            val intent = context?.packageManager?.getLaunchIntentForPackage(bundleId)
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Context
                // that is not an Activity; assigning flags here replaces any flags the launch
                // intent already carried.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error opening app: ${e.message}", e)
        }
    }

    fun openUrl(url: String) {
        try {
            // Uri.parse does not validate the string; if no app can handle the intent,
            // startActivity throws, and the exception is caught and logged.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening URL: ${e.message}", e)
        }
    }
    
    fun getSelectedText(): String {
        return try {
            // Flag 0 asks for plain text without styling, and a null result becomes an empty
            // string.
            inputConnection?.getSelectedText(0)?.toString() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Error getting selected text: ${e.message}", e)
            ""
        }
    }
    
    fun getTextBeforeCursor(): String {
        return try {
            // Reads at most 1000 characters, so longer text before the cursor comes back truncated
            // to the 1000 nearest it; failures are swallowed without logging.
            inputConnection?.getTextBeforeCursor(1000, 0)?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    
    fun getTextAfterCursor(): String {
        return try {
            // Same 1000-character limit as getTextBeforeCursor, counted forward from the cursor.
            inputConnection?.getTextAfterCursor(1000, 0)?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    
    // MARK: - Test Functions
    fun runSelectedTextTest(): Map<String, Any> {
        return try {
            // Returns a diagnostic map with a presence flag, the text and its length; on an
            // exception the same keys hold empty defaults and the error message.
            val selectedText = inputConnection?.getSelectedText(0)?.toString() ?: ""
            mapOf(
                "hasSelectedText" to selectedText.isNotEmpty(),
                "selectedText" to selectedText,
                "selectedTextLength" to selectedText.length,
                "testResult" to "选中文本测试完成：" + if (selectedText.isNotEmpty()) "成功获取选中文本" else "没有选中文本"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in testSelectedText: ${e.message}", e)
            mapOf(
                "hasSelectedText" to false,
                "selectedText" to "",
                "selectedTextLength" to 0,
                "testResult" to "测试失败：${e.message}"
            )
        }
    }
    
    fun runCursorContextTest(): Map<String, Any?> {
        return try {
            val beforeText = inputConnection?.getTextBeforeCursor(1000, 0)?.toString() ?: ""
            val afterText = inputConnection?.getTextAfterCursor(1000, 0)?.toString() ?: ""
            val selectedText = inputConnection?.getSelectedText(0)?.toString() ?: ""
            
            // 计算光标位置和文本范围
            val cursorPosition = beforeText.length
            val beforeLength = beforeText.length
            val afterLength = afterText.length
            val selectedLength = selectedText.length
            // Because each read is capped at 1000 characters, cursorPosition and the total only
            // reflect the text actually returned, so a cursor deep in a long document is reported
            // as at most 1000.
            val totalContextLength = beforeLength + afterLength + selectedLength
            
            mapOf(
                "beforeText" to beforeText,
                "afterText" to afterText,
                "selectedText" to selectedText,
                "beforeTextLength" to beforeLength,
                "afterTextLength" to afterLength,
                "selectedTextLength" to selectedLength,
                "cursorPosition" to cursorPosition,
                "totalContextLength" to totalContextLength,
                "testResult" to "光标上下文测试完成：光标前${beforeLength}字符，光标后${afterLength}字符，选中${selectedLength}字符"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in testCursorContext: ${e.message}", e)
            mapOf(
                "beforeText" to "",
                "afterText" to "",
                "selectedText" to "",
                "beforeTextLength" to 0,
                "afterTextLength" to 0,
                "selectedTextLength" to 0,
                "cursorPosition" to 0,
                "totalContextLength" to 0,
                "testResult" to "测试失败：${e.message}"
            )
        }
    }
    
    /**
     * 运行所有测试
     */
    fun runAllTests(): Map<String, Any?> {
        // Runs the two diagnostics one after the other and nests their maps under separate keys
        // beside a fixed summary string.
        val selectedTextTest = runSelectedTextTest()
        val cursorContextTest = runCursorContextTest()

        return mapOf(
            "selectedTextTest" to selectedTextTest,
            "cursorContextTest" to cursorContextTest,
            "summary" to "综合测试完成"
        )
    }
}
