/*
 * Drives MainActivity and OverlayActivity through Robolectric and calls the main app's modules as
 * its React host created them. It covers launch reporting, overlays, main-thread dispatch and
 * picture-in-picture. Time moves only when the main looper is idled, so each idle pins where a
 * launch confirmation must or must not have appeared. The helpers read launch info through a
 * recording promise and filter emitted events down to confirmations.
 */
package com.quadatec.mobile

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.util.Rational
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.quadatec.mobile.mainapp.Bridges.AppHelperModule.AppHelperModule
import com.quadatec.mobile.mainapp.Bridges.AppLaunchModule.AppLaunchModule
import com.quadatec.mobile.mainapp.Bridges.PictureInPictureModule.PictureInPictureModule
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** The main app started as the manifest declares it; every module is the one its React host created. */
@RunWith(RobolectricTestRunner::class)
class MainAppStartTest {
    /**
     * Keeps the last resolved value and the thread it resolved on. Every reject overload records
     * only the code; the throwable-only overload records an empty code.
     */
    class RecordingPromise : Promise {
        var value: Any? = null
        var code: String? = null
        var thread: Thread? = null
        override fun resolve(value: Any?) { this.value = value; thread = Thread.currentThread() }
        override fun reject(code: String?, message: String?) { this.code = code }
        override fun reject(code: String?, throwable: Throwable?) { this.code = code }
        override fun reject(code: String?, message: String?, throwable: Throwable?) { this.code = code }
        override fun reject(throwable: Throwable?) { code = "" }
    }

    /** Keeps the params the activity enters picture-in-picture with (Robolectric's shadow drops them). */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        /**
         * Records the params before delegating, so the shadow still enters picture-in-picture as
         * usual.
         */
        @Implementation
        public override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            entered = params
            return super.enterPictureInPictureMode(params)
        }

        /**
         * A static field, so it outlives the activity and holds the latest entry; nothing resets
         * it between calls.
         */
        companion object { var entered: PictureInPictureParams? = null }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = (app as ReactApplication).reactNativeHost.reactInstanceManager
    private fun <T : NativeModule> module(type: Class<T>): T = manager.getNativeModule(type)!!
    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    /**
     * setup() takes the activity through create, start and resume, so onCreate has already marked
     * a cold start.
     */
    private fun start(intent: Intent): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun launchInfo(): Map<String, Any?> {
        val promise = RecordingPromise()
        module(AppLaunchModule::class.java).getLaunchInfo(promise)
        // The launch info sits under data.info in the resolved map; a missing level fails the test
        // at the !! operators.
        return (promise.value as ReadableMap).getMap("data")!!.getMap("info")!!.toHashMap()
    }

    private fun confirmedEvents() = manager.currentReactContext!!.emittedEvents
        .filter { it.key == "onLaunchStatusConfirmed" }.map { (it.value as ReadableMap).toHashMap() }

    private fun assertLaunch(type: String, reason: String, url: String?, info: Map<String, Any?>) {
        assertEquals(listOf(type, reason, url), listOf(info["launchType"], info["launchReason"], info["launchURL"]))
    }

    @Test
    fun iconColdStartIsConfirmedAfterTheManagersDelays() {
        start(launcher())
        assertEquals("unknown", launchInfo()["launchReason"])
        // Nothing is confirmed by 1500 ms and exactly one confirmation exists by 2000 ms, which
        // places the manager's cold-start delay between the two.
        idle(1500)
        assertTrue(confirmedEvents().isEmpty())
        idle(500)
        assertLaunch("cold", "icon", null, confirmedEvents().single())
        assertLaunch("cold", "icon", null, launchInfo())
    }

    @Test
    fun coldStartReasonsComeFromTheIntent() {
        fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A custom scheme maps to url_scheme and https to universal_link. A widget path or a
        // source=widget query takes precedence over both. Launcher intents with notification or
        // shortcut extras carry no URL.
        val cases = listOf(
            view("quadatec://note/42") to listOf("url_scheme", "quadatec://note/42"),
            view("https://quadatec.com/note/42") to listOf("universal_link", "https://quadatec.com/note/42"),
            view("quadatec://widget/record") to listOf("widget", "quadatec://widget/record"),
            view("https://quadatec.com/record?source=widget") to listOf("widget", "https://quadatec.com/record?source=widget"),
            launcher().putExtra("notification_data", "{}") to listOf("notification", null),
            launcher().putExtra("shortcut_id", "new_note") to listOf("shortcut", null),
        )
        // All cases share one React context, so it is the last confirmed event, not the only one,
        // that belongs to the intent just started.
        for ((intent, expected) in cases) {
            start(intent)
            assertLaunch("cold", expected[0]!!, expected[1], launchInfo())
            idle(2000)
            assertLaunch("cold", expected[0]!!, expected[1], confirmedEvents().last())
        }
    }

    @Test
    fun returnToForegroundIsWarmWithTheNewIntentsReason() {
        val main = start(launcher())
        idle(2000)
        // A return without a new intent, or with the launcher's own intent (singleTask), is an icon tap.
        main.pause().stop().restart().resume()
        idle(1000)
        // While stopped, a launcher intent without extras is not held as pending, so the warm
        // start keeps its icon fallback.
        main.pause().stop().restart().newIntent(launcher()).resume()
        idle(1000)
        // A link reaches a stopped activity before onRestart on older Android, after onStart on
        // current Android: either way it is confirmed once, after the warm start's delay.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("quadatec://note/7"))
        // The link is held in pendingIntent and applied in onResume, after onRestart has marked
        // the warm start.
        main.pause().stop().newIntent(link).restart().resume()
        idle(1000)
        main.pause().stop().restart().newIntent(link).resume()
        idle(500)
        val icon = listOf("warm", "icon", null)
        val linked = listOf("warm", "url_scheme", "quadatec://note/7")
        val confirmed = { confirmedEvents().map { listOf(it["launchType"], it["launchReason"], it["launchURL"]) } }
        // After only 500 ms the fifth warm start isn't confirmed yet; the next 500 ms bring it,
        // which places the warm-start delay between 500 and 1000 ms.
        assertEquals(listOf(listOf("cold", "icon", null), icon, icon, linked), confirmed())
        idle(500)
        assertEquals(linked, confirmed().last())
        assertEquals(5, confirmed().size)
        assertLaunch("warm", "url_scheme", "quadatec://note/7", launchInfo())

        // In the foreground (paused, new intent, resumed) a new intent is confirmed at once.
        main.newIntent(launcher().putExtra("from_notification", true))
        // With stopped false, onNewIntent applies the reason immediately, so no idling is needed
        // before the sixth confirmation.
        assertEquals("notification", confirmedEvents().last()["launchReason"])
        assertEquals(6, confirmed().size)
    }

    @Test
    fun overlayOpensWithComponentAndPropsAndCloses() {
        start(launcher())
        val helper = module(AppHelperModule::class.java)
        // Without an open overlay, closing resolves false rather than rejecting.
        val notOverlay = RecordingPromise().also { helper.closeOverlayActivity(it) }
        assertEquals(false, notOverlay.value)

        val props = Arguments.createMap().apply {
            putString("title", "Hi")
            putDouble("count", 3.0)
            putMap("style", Arguments.createMap().apply { putBoolean("dark", true) })
        }
        val opened = RecordingPromise().also { helper.openOverlayActivity("Sheet", props, it) }
        assertEquals(true, opened.value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(OverlayActivity::class.java.name, started.component!!.className)
        // The props travel as a JSON string, and the double 3.0 is written as 3.
        assertEquals("""{"title":"Hi","count":3,"style":{"dark":true}}""", started.getStringExtra("component_props"))

        val overlay = Robolectric.buildActivity(OverlayActivity::class.java, started).setup().get()
        // The React root view is the content view's first child, and its module name and
        // properties show what the delegate supplied.
        val root = overlay.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
        assertEquals("Sheet", root.jsModuleName)
        assertEquals("Hi", root.appProperties.getString("title"))
        assertEquals(3.0, root.appProperties.getDouble("count"), 0.0)
        // The nested JSON object comes back as a nested Bundle.
        assertTrue(root.appProperties.getBundle("style")!!.getBoolean("dark"))

        val closed = RecordingPromise().also { helper.closeOverlayActivity(it) }
        assertEquals(true, closed.value)
        assertTrue(overlay.isFinishing)
    }

    @Test
    fun dispatchMainQueueResolvesOnTheMainThread() {
        start(launcher())
        val promise = RecordingPromise()
        // Called from a worker thread; the resolve waits on the main looper, so nothing is
        // recorded until the looper idles.
        thread { module(AppHelperModule::class.java).dispatchMainQueue(promise) }.join()
        assertEquals(null, promise.value)
        idle(0)
        assertEquals(true, promise.value)
        assertEquals(Looper.getMainLooper().thread, promise.thread)
    }

    @Test
    @Config(shadows = [PipShadow::class])
    fun pictureInPictureEntersPortraitWithClampedRatios() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        start(launcher())
        val pip = module(PictureInPictureModule::class.java)
        assertEquals(true, RecordingPromise().also { pip.isSupported(it) }.value)

        assertEquals(true, RecordingPromise().also { pip.enterPictureInPictureMode(16, 9, it) }.value)
        // 320x470 screen: window 235 px high (half), 9/16 of that wide, 40 px from the right, 120 px above the bottom.
        assertEquals(Rational(9, 16), PipShadow.entered!!.aspectRatio)
        // The width is 235*9/16 ≈ 132, so left = 320-40-132 = 148, right = 280, bottom = 470-120 =
        // 350 and top = 350-235 = 115.
        assertEquals(Rect(148, 115, 280, 350), PipShadow.entered!!.sourceRectHint)
        assertEquals(true, RecordingPromise().also { pip.isInPictureInPictureMode(it) }.value)

        pip.enterPictureInPictureMode(1, 4, RecordingPromise())
        // A tall 1:4 request comes out clamped at 2:5.
        assertEquals(Rational(2, 5), PipShadow.entered!!.aspectRatio)

        // Fractions clamp to 0.1..0.8 and positions to 0..1: 32x376 at the right edge, top.
        pip.enterAdvancedPictureInPictureMode(0.05, 0.9, 2.0, -1.0, RecordingPromise())
        assertEquals(Rational(2, 5), PipShadow.entered!!.aspectRatio)
        // The window is 0.1*320 = 32 wide and 0.8*470 = 376 high. The x position clamped to 1 puts
        // the right edge at 320, and y clamped to 0 puts the top at 0. Because 32:376 is narrower
        // than 2:5, the ratio is clamped.
        assertEquals(Rect(288, 0, 320, 376), PipShadow.entered!!.sourceRectHint)
        // Half of each side of the 320x470 screen: the ratio is the window's own, 160:235.
        pip.enterAdvancedPictureInPictureMode(0.5, 0.5, 0.0, 0.0, RecordingPromise())
        assertEquals(Rational(160, 235), PipShadow.entered!!.aspectRatio)
        // Position 0,0 puts the window in the top-left corner.
        assertEquals(Rect(0, 0, 160, 235), PipShadow.entered!!.sourceRectHint)
    }

    @Test
    fun pictureInPictureNeedsTheFeatureAndAnActivity() {
        val main = start(launcher())
        val pip = module(PictureInPictureModule::class.java)
        assertEquals(false, RecordingPromise().also { pip.isSupported(it) }.value)
        // An activity exists here, so NOT_SUPPORTED comes from the missing feature alone.
        assertEquals("NOT_SUPPORTED", RecordingPromise().also { pip.enterPictureInPictureMode(16, 9, it) }.code)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // Destroying the only activity leaves no current activity, so both enter calls reject with
        // NO_ACTIVITY and the mode query resolves false.
        main.pause().stop().destroy()
        assertEquals("NO_ACTIVITY", RecordingPromise().also { pip.enterPictureInPictureMode(16, 9, it) }.code)
        assertEquals("NO_ACTIVITY", RecordingPromise().also { pip.enterAdvancedPictureInPictureMode(0.3, 0.6, 1.0, 1.0, it) }.code)
        assertEquals(false, RecordingPromise().also { pip.isInPictureInPictureMode(it) }.value)
    }
}
