/*
 * Calls KeyboardServiceModule's bridge methods against a shown KeyboardHost whose editor has a
 * chosen input type, IME options and starting text. The tests then check the editor's text,
 * selection and composing span, along with what the getters report. start builds each host with
 * the cursor at the end of the text. call does not wait, so a result read straight after it comes
 * from a method that settled before returning; deleteBackward settles only after host.idle(). data
 * reads the data entry of the settled map.
 */
package com.quadatec.mobile.keyboard

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.KeyboardHost
import testing.TestPromise

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceModuleTest {
    /**
     * Text and selection are set before show, so the keyboard sees them when input starts.
     */
    private fun start(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0, text: String = ""): Pair<KeyboardHost, KeyboardServiceModule> {
        val host = KeyboardHost(inputType = inputType, imeOptions = imeOptions)
        host.editor.setText(text)
        host.editor.setSelection(text.length)
        host.show()
        return host to host.module(KeyboardServiceModule::class.java)
    }

    private fun call(block: (TestPromise) -> Unit): TestPromise = TestPromise().also(block)

    private fun data(p: TestPromise): Any? = p.map["data"]

    @Test
    fun insertsAndMarksText() {
        val (host, module) = start(text = "Hi ")
        // Inserting at the end of "Hi " gives "Hi there".
        assertEquals(0, call { module.insertText("there", it) }.map.getInt("code"))
        module.setMarkedText("ni", 0, 2, TestPromise())
        assertEquals("Hi thereni", host.editor.text.toString())
        val composing = host.editor.text
        // The composing span starts at 8, the length of "Hi there", which is where the marked "ni"
        // was placed.
        assertEquals(8, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(composing))
        module.unmarkText(TestPromise())
        // Unmarking removes the composing span, so its start reads -1.
        assertEquals(-1, android.view.inputmethod.BaseInputConnection.getComposingSpanStart(host.editor.text))
    }

    @Test
    fun deletesCharactersEmojiAndSelection() {
        // The text ends in one emoji stored as a surrogate pair, which is two chars.
        val (host, module) = start(text = "ab cd\uD83D\uDE00")
        module.deleteText(TestPromise())
        // deleteText removes both chars of the emoji, never half of it.
        assertEquals("ab cd", host.editor.text.toString())
        val backward = call { module.deleteBackward(2, it) }
        // deleteBackward settles only after the host runs its queued work, which is why the host
        // is idled here.
        assertFalse(backward.settled)
        host.idle()
        assertTrue(backward.settled)
        assertEquals("ab ", host.editor.text.toString())
        host.editor.setSelection(0, 2)
        // With "ab" selected, deleteBackward(5) removes just the selection and leaves " ".
        module.deleteBackward(5, TestPromise())
        host.idle()
        assertEquals(" ", host.editor.text.toString())
    }

    @Test
    fun movesCursorWithinText() {
        val (host, module) = start(text = "hello")
        // From the end of "hello" (5), -2 moves to 3. -8 would reach -5 and is clamped to 0, and
        // +99 is clamped to the length, 5.
        module.adjustTextPosition(-2, TestPromise())
        assertEquals(3, host.editor.selectionStart)
        module.adjustTextPosition(-8, TestPromise())
        assertEquals(0, host.editor.selectionEnd)
        module.adjustTextPosition(99, TestPromise())
        assertEquals(5, host.editor.selectionStart)
    }

    @Test
    fun returnInsertsNewlineInMultiLineField() {
        val (host, module) = start(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, text = "a")
        // A multi-line field reports return type 0, and both return and sendText insert a newline
        // instead of running an action, so "a" gains two newlines.
        assertEquals(0, data(call { module.getReturnType(it) }))
        module.performReturnAction(TestPromise())
        module.sendText(TestPromise())
        assertEquals("a\n\n", host.editor.text.toString())
    }

    @Test
    fun returnPerformsEditorAction() {
        // Maps each IME action to the return type getReturnType reports for it; each case gets its
        // own host.
        val expected = mapOf(
            EditorInfo.IME_ACTION_GO to 1, EditorInfo.IME_ACTION_SEARCH to 6, EditorInfo.IME_ACTION_SEND to 7,
            EditorInfo.IME_ACTION_DONE to 9, EditorInfo.IME_ACTION_NEXT to 4, EditorInfo.IME_ACTION_PREVIOUS to 3,
        )
        for ((action, returnType) in expected) {
            val (host, module) = start(imeOptions = action)
            val performed = mutableListOf<Int>()
            host.editor.setOnEditorActionListener { _, id, _ -> performed.add(id); true }
            assertEquals(returnType, data(call { module.getReturnType(it) }))
            module.performReturnAction(TestPromise())
            // Return runs the editor's action exactly once, with the field's IME action id.
            assertEquals(listOf(action), performed)
        }
    }

    @Test
    fun reportsInputContextAndGetters() {
        // Email variation with the cap-words and auto-correct flags, which the module reports as
        // keyboardType 7, autocapitalizationType 1 and autocorrectionType 2.
        val type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        val (host, module) = start(inputType = type, text = "hello world")
        // Selecting 6 to 8 of "hello world" splits it into "hello ", "wo" and "rld".
        host.editor.setSelection(6, 8)
        val context = call { module.getInputContext(it) }.map.getMap("data")!!
        assertEquals("hello ", context.getString("textBeforeCursor"))
        assertEquals("wo", context.getString("selectedText"))
        assertEquals("rld", context.getString("textAfterCursor"))
        assertEquals(true, context.getBoolean("hasInputText"))
        assertEquals(7, context.getInt("keyboardType"))
        assertEquals(1, context.getInt("autocapitalizationType"))
        assertEquals(2, context.getInt("autocorrectionType"))
        assertEquals("com.example.notes", context.getString("hostAppBundleId"))
        assertEquals("com.example.notes", data(call { module.getInputIdentifier(it) }))
        assertEquals("com.example.notes", data(call { module.getHostAppBundleId(it) }))
        assertEquals("wo", data(call { module.getSelectedText(it) }))
        assertEquals("hello ", data(call { module.getTextBeforeCursor(it) }))
        assertEquals("rld", data(call { module.getTextAfterCursor(it) }))
        assertEquals(true, data(call { module.hasInputText(it) }))
        assertEquals(7, data(call { module.getKeyboardType(it) }))
        assertEquals(1, data(call { module.getAutocapitalizationType(it) }))
        assertEquals(2, data(call { module.getAutocorrectionType(it) }))
        val imm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager::class.java))
        // getInputMode answers the language tag of the current input method subtype.
        imm.setCurrentInputMethodSubtype(InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag("zh-Hans-CN").build())
        assertEquals("zh-Hans-CN", data(call { module.getInputMode(it) }))
        // In this setup the appearance is 2, and each of the following flags answers false.
        assertEquals(2, data(call { module.getKeyboardAppearance(it) }))
        assertEquals(false, data(call { module.hasDarkColorScheme(it) }))
        assertEquals(false, data(call { module.hasFullAccess(it) }))
        assertEquals(false, data(call { module.needsInputModeSwitchKey(it) }))
        assertEquals(false, data(call { module.isMainAppSuspended(it) }))
        val info = call { module.keyboardInfo(it) }.map.getMap("data")!!
        assertEquals("com.example.notes", info.getString("hostApplicationBundleId"))
        val tests = call { module.testAllTextFunctions(it) }.map.getMap("data")!!
        assertEquals("wo", tests.getMap("selectedTextTest")!!.getString("selectedText"))
        // cursorPosition is the selection start, 6.
        assertEquals(6, tests.getMap("cursorContextTest")!!.getInt("cursorPosition"))
    }

    @Test
    fun opensAppsUrlsAndSwitcher() {
        val (_, module) = start()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.maps")
        // Registering a launcher activity for the package lets openApp resolve and start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.example.maps", "com.example.maps.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("com.example.maps", "com.example.maps.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        module.openApp("com.example.maps", TestPromise())
        assertEquals("com.example.maps.Main", shadowOf(app).nextStartedActivity.component!!.className)
        // URLs open through an ACTION_VIEW intent that carries the URI as its data.
        module.openURL("https://example.com/a", TestPromise())
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com/a"), view.data)
        assertEquals(0, call { module.showKeyboardSwitcher(it) }.map.getInt("code"))
        assertEquals(0, call { module.switchToNextKeyboard(it) }.map.getInt("code"))
    }

    @Test
    fun microphonePermissionFollowsGrant() {
        val (_, module) = start()
        val permission = { (call { module.getMicrophonePermission(it) }.map.getMap("data") as ReadableMap).getInt("permission") }
        // The permission reads -1 before RECORD_AUDIO is granted and 1 after, so it is read on
        // each call.
        assertEquals(-1, permission())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(1, permission())
    }
}
