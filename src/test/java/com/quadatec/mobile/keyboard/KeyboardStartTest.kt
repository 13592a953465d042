package com.quadatec.mobile.keyboard

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.KeyboardHost

/** The README's start: the keyboard as the system starts it, printing what JS would see. */
@RunWith(RobolectricTestRunner::class)
class KeyboardStartTest {
    @Test
    fun startsKeyboardAppWithPropsModulesAndEvents() {
        val host = KeyboardHost(hostPackage = "com.example.notes").show()
        // Events sent before the delayed start made the React context are dropped; the next show
        // reaches JS.
        host.hide()
        host.reshow()

        val props = host.rootView.appProperties!!
        println("React app: ${host.rootView.jsModuleName}, props: $props")
        println("Modules: ${host.manager.nativeModules.map { it.name }}")
        host.context.emittedEvents.forEach { println("Event to JS: ${it.key} ${it.value}") }

        assertEquals("keyboard", host.rootView.jsModuleName)
        assertEquals("com.example.notes", props.getString("hostAppId"))
        assertTrue(props.keySet().containsAll(listOf("keyboardId", "isDarkMode", "propsEpoch", "returnType")))
        assertTrue(host.manager.nativeModules.any { it is KeyboardServiceModule })
        val keyboardId = props.getString("keyboardId")
        for (name in listOf("onKeyboardWillShow", "onKeyboardDidShow", "onTextDidChange", "onKeyboardWillHide")) {
            assertEquals(name, keyboardId, (host.events(name).last() as ReadableMap).getString("keyboardId"))
        }
    }
}
