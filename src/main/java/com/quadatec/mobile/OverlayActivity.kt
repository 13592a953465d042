/*
 * Hosts a React root whose component name and initial props both come from the launching intent's
 * extras. The delegate reads the JSON props, turns them into nested maps and lists, and lets
 * Arguments convert them into the launch-options Bundle.
 */
package com.quadatec.mobile

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the React component named by the extra "component_name" (see AppHelperModule), with the
 * props of the JSON extra "component_props" as its launch options.
 */
class OverlayActivity : ReactActivity() {
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : ReactActivityDelegate(this, null) {
            override fun getMainComponentName(): String? = intent.getStringExtra("component_name")

            // With no props extra the launch options are null; a props string that isn't a JSON
            // object makes the JSONObject constructor throw while the activity starts.
            override fun getLaunchOptions(): Bundle? =
                intent.getStringExtra("component_props")?.let {
                    @Suppress("UNCHECKED_CAST")
                    Arguments.toBundle(Arguments.makeNativeMap(jsonToJava(JSONObject(it)) as Map<String, Any?>))
                }
        }

    /**
     * Unwraps org.json values recursively: JSONObject.NULL becomes null, objects become maps in
     * their own key order, and arrays become lists. Numbers, strings and booleans pass through
     * unchanged.
     */
    private fun jsonToJava(value: Any?): Any? =
        when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { jsonToJava(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { jsonToJava(value.get(it)) }
            else -> value
        }
}
