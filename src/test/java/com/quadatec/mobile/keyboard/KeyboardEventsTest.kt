/*
 * Checks how the keyboard service passes editor and window events to JS through a shown
 * KeyboardHost. It covers text changes after a selection update, touches converted to
 * density-independent units, and show and hide notices on the notification bus and as hide events.
 * It also covers a Chrome case that holds back a quick reshow, dark-mode props after a
 * configuration change, and a rebuilt React host after reinitialization. Each test builds its own
 * host and reads the emitted events back by name.
 */
package com.quadatec.mobile.keyboard

import android.os.SystemClock
import android.view.MotionEvent
import com.facebook.react.bridge.ReadableMap
import com.quadatec.mobile.group.Bridges.TLDarwinNotificationModule.TLDarwinNotificationModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.KeyboardHost
import testing.TestPromise

@RunWith(RobolectricTestRunner::class)
class KeyboardEventsTest {
    /**
     * Builds and shows a host for the given package and input type; inputType 1 is
     * TYPE_CLASS_TEXT.
     */
    private fun shown(pkg: String = "com.example.notes", inputType: Int = 1) = KeyboardHost(pkg, inputType).show()

    @Test
    fun selectionChangesAndTouchesReachJs() {
        val host = shown()
        host.editor.setText("abc")
        host.editor.setSelection(3)
        // Reports the cursor moving from 0 to 3, as the editor would, which makes the service send
        // onTextDidChange.
        host.service.onUpdateSelection(0, 0, 3, 3, -1, -1)
        assertEquals("abc", (host.events("onTextDidChange").last() as ReadableMap).getString("textBeforeCursor"))

        val density = host.service.resources.displayMetrics.density
        val now = SystemClock.uptimeMillis()
        for ((action, name) in listOf(MotionEvent.ACTION_DOWN to "onNativeTouchStart", MotionEvent.ACTION_MOVE to "onNativeTouchMove", MotionEvent.ACTION_UP to "onNativeTouchEnd")) {
            // The event is dispatched in pixels (100 and 40 times density) and each touch event
            // reports 100 and 40, so the service divides by density.
            host.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f * density, 40f * density, 0))
            val touch = (host.events(name).single() as ReadableMap).getArray("touches")!!.getMap(0)!!
            assertEquals(100.0, touch.getDouble("x"), 0.01)
            assertEquals(40.0, touch.getDouble("y"), 0.01)
        }
    }

    @Test
    fun showAndHideGoToTheBusExceptWhileRotating() {
        val host = shown()
        val bus = host.module(TLDarwinNotificationModule::class.java)
        // Registering the three actions makes their show and hide notices go out on
        // TLDarwinNotificationBusChannel.
        for (action in listOf("onKeyboardWillAppear", "onKeyboardDidAppear", "onKeyboardWillDisappear")) bus.register(action, TestPromise())
        host.hide()
        host.reshow()
        val actions = { host.events("TLDarwinNotificationBusChannel").map { (it as ReadableMap).getString("action") } }
        assertTrue(actions().containsAll(listOf("onKeyboardWillDisappear", "onKeyboardWillAppear", "onKeyboardDidAppear")))

        val hides = host.events("onKeyboardWillHide").size
        // A hide straight after a configuration change sends no onKeyboardWillHide.
        host.changeConfiguration()
        host.hide()
        assertEquals(hides, host.events("onKeyboardWillHide").size)
        // A rotation the window stays visible through: a later hide reaches JS.
        host.reshow()
        host.changeConfiguration()
        host.idle(1000)
        host.hide()
        assertEquals(hides + 1, host.events("onKeyboardWillHide").size)
        assertEquals(hides + 1, host.events("onKeyboardDidHide").size)
    }

    @Test
    fun chromeAddressBarHidesKeyboardForThreeSeconds() {
        // With Chrome and this input type, a reshow just after a hide sends no onKeyboardWillShow.
        val host = KeyboardHost("com.android.chrome", 16385)
        host.show()
        host.hide()
        host.reshow()
        assertEquals(0, host.events("onKeyboardWillShow").size)
        // The service times this with the wall clock, which Robolectric's looper does not move.
        Thread.sleep(3050)
        host.reshow()
        assertEquals("com.android.chrome", (host.events("onKeyboardWillShow").single() as ReadableMap).getString("hostAppId"))
        // After the hold, text insertion through the module reaches Chrome's editor.
        TestPromise().also { host.module(KeyboardServiceModule::class.java).insertText("news", it) }
        assertEquals("news", host.editor.text.toString())
    }

    @Test
    fun darkModeChangeSendsNewProps() {
        val host = shown()
        assertEquals(false, host.rootView.appProperties!!.getBoolean("isDarkMode"))
        // Switching to the night qualifier and reporting the configuration change gives the root
        // view new props with isDarkMode true.
        RuntimeEnvironment.setQualifiers("+night")
        host.changeConfiguration()
        assertEquals(true, host.rootView.appProperties!!.getBoolean("isDarkMode"))
    }

    @Test
    fun reinitializationRebuildsReactHostOnNextShow() {
        val host = shown()
        val module = host.module(KeyboardServiceModule::class.java)
        val oldRoot = host.rootView
        val oldContext = host.context
        // The rebuild waits for the next show: the old root and context stay in place until hide
        // and reshow.
        assertEquals(0, TestPromise().also { module.setNeedReinitialization(it) }.map.getInt("code"))
        host.hide()
        host.reshow()
        assertNotSame(oldRoot, host.rootView)
        assertNotSame(oldContext, host.context)
        assertTrue(oldContext.catalystInstance.isDestroyed)
        // The new root view is attached to a window and runs the keyboard JS module.
        assertNotNull(host.rootView.windowToken)
        assertEquals("keyboard", host.rootView.jsModuleName)

        // With no keyboard service set, the call rejects with this message.
        KeyboardServiceModule.setKeyboardService(null)
        val rejected = TestPromise().also { module.setNeedReinitialization(it) }
        assertEquals("Keyboard service not available", rejected.message)
    }
}
