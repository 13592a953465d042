/*
 * A Robolectric run with no assertions. It launches MainActivity with the launcher intent, or with
 * a VIEW intent for the launch.url system property when that is set. It then lets the main looper
 * run for two seconds and prints the host's module names, AppLaunchModule's launch info and every
 * event the React context emitted.
 */
package com.quadatec.mobile

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.quadatec.mobile.mainapp.Bridges.AppLaunchModule.AppLaunchModule
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the main app in its host and prints what it made (see README).
 * `mvn -B test -Dtest=MainAppRun [-Dlaunch.url=quadatec://note/1]`
 */
@RunWith(RobolectricTestRunner::class)
class MainAppRun {
    @Test
    fun run() {
        val url = System.getProperty("launch.url")
        val intent = if (url != null) Intent(Intent.ACTION_VIEW, Uri.parse(url))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Two seconds covers the delay before an icon cold start is confirmed (see
        // MainAppStartTest), so the confirmation event is among those printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val manager = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactInstanceManager
        println("Modules: " + manager.nativeModules.joinToString { it.name })
        // This promise only prints; every reject overload funnels into the code-and-message one.
        manager.getNativeModule(AppLaunchModule::class.java)!!.getLaunchInfo(object : Promise {
            override fun resolve(value: Any?) = println("getLaunchInfo: $value")
            override fun reject(code: String?, message: String?) = println("getLaunchInfo rejected: $code $message")
            override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
            override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
            override fun reject(throwable: Throwable?) = reject("ERROR", throwable?.message)
        })
        manager.currentReactContext!!.emittedEvents.forEach { println("Event ${it.key}: ${it.value}") }
    }
}
