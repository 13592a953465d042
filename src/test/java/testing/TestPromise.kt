/*
 * Keeps the outcome of one settlement of a React Native Promise, so the test can read it after the
 * module call returns. Each reject overload keeps a code and a message. A second settlement throws
 * IllegalStateException.
 */
package testing

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap

/** Records how a module settled a JS promise. */
class TestPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    /** The resolved value as a map (most modules resolve maps). */
    val map: WritableNativeMap get() = value as WritableNativeMap

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String?, message: String?) = settle(null, code, message)
    override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable?.message)
    /**
     * When both a message and a throwable are given, the message is kept and the throwable is
     * dropped.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, message)
    override fun reject(throwable: Throwable?) = settle(null, null, throwable?.message)

    private fun settle(value: Any?, code: String?, message: String?) {
        check(!settled) { "promise settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }
}
