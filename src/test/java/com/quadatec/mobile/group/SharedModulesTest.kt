/*
 * Exercises the modules both programs share, plus device info and the blur helper. Keyboard
 * modules come from the KeyboardHost harness, and the main app's come from its host after
 * MainActivity starts. Results are read back through TestPromise's map, value and code. System
 * state (input methods, secure settings, permissions, network capabilities, broadcasts) is set
 * through Robolectric shadows, and started activities are read from the application's shadow.
 */
package com.quadatec.mobile.group

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.quadatec.mobile.MainActivity
import com.quadatec.mobile.group.Bridges.BlurViewModule.StackBlur
import com.quadatec.mobile.group.Bridges.FileShareModule.FileShareModule
import com.quadatec.mobile.group.Bridges.KeyboardStatusModule.KeyboardStatusModule
import com.quadatec.mobile.group.Bridges.NotificationPermissionModule
import com.quadatec.mobile.group.Bridges.TLDarwinNotificationModule.TLDarwinNotificationModule
import com.quadatec.mobile.group.Bridges.TLPermissionModule.TLPermissionModule
import com.quadatec.mobile.keyboard.Bridges.DeviceInfoModule.DeviceInfoModule
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import testing.KeyboardHost
import testing.TestPromise

/** The shared modules, each as the keyboard's (or the main app's) React host created it. */
@RunWith(RobolectricTestRunner::class)
class SharedModulesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots per process; each test has its own files dir. */
    @Before @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * Returns the recorder as soon as the call returns; where a result arrives later, the test
     * idles the looper itself.
     */
    private fun call(method: (Promise) -> Unit) = TestPromise().also(method)
    /**
     * Fails the test if the resolved map has no data entry.
     */
    private fun data(method: (Promise) -> Unit) = call(method).map.getMap("data")!!

    /** Starts the main app as the launcher does and returns its React host's manager. */
    private fun mainApp(): ReactInstanceManager {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Lets the startup work posted to the main looper finish before the manager is handed out.
        shadowOf(Looper.getMainLooper()).idle()
        return (app as ReactApplication).reactNativeHost.reactInstanceManager
    }

    @Test
    fun keyboardStatusFollowsSystemInputMethodsAndOpensSettings() {
        val module = KeyboardHost().show().module(KeyboardStatusModule::class.java)
        fun status() = call(module::getKeyboardStatus).map
        // With no input methods enabled, the status is disabled and inactive, while
        // fullAccessEnabled still reads true.
        assertEquals(mapOf("enabled" to false, "fullAccessEnabled" to true, "active" to false), status())

        // The keyboard's own entry is identified by the app's package and the service class; the
        // other entry is a foreign input method listed ahead of it.
        val ours = InputMethodInfo(app.packageName, "com.quadatec.mobile.keyboard.KeyboardRNService", "Keyboard", null)
        val other = InputMethodInfo("com.example.ime", "com.example.ime.Ime", "Other", null)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(other, ours))
        // Enabled follows the enabled list and active follows DEFAULT_INPUT_METHOD, so pointing
        // the default at the other keyboard leaves ours enabled but inactive.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, other.id)
        assertEquals(true, call(module::isKeyboardEnabled).value)
        assertEquals(false, call(module::isKeyboardActive).value)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ours.id)
        assertEquals(mapOf("enabled" to true, "fullAccessEnabled" to true, "active" to true), status())

        // The keyboard has no activity: settings open in a new task.
        assertEquals(true, call(module::openKeyboardSettings).value)
        var started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The main app's module opens them through its current activity.
        val mainModule = mainApp().getNativeModule(KeyboardStatusModule::class.java)!!
        assertEquals(true, call(mainModule::openKeyboardSettings).value)
        started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started.action)
        // Started with NO_HISTORY, so the settings screen isn't kept in the back stack once left.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NO_HISTORY != 0)

        // These calls are only checked for true; the one effect inspected is the vibrator's last
        // duration, 50 ms.
        assertEquals(true, call(module::showKeyboardSwitcher).value)
        assertEquals(true, call { module.switchKeyboard(ours.id, it) }.value)
        assertEquals(true, call(module::switchNextKeyboard).value)
        assertEquals(50L, shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
    }

    @Test
    fun cellularPermissionAndNetwork() {
        val module = KeyboardHost().show().module(TLPermissionModule::class.java)
        fun check() = data(module::checkCellularPermission)
        assertFalse(check().getBoolean("hasPermission"))
        // Install grants the manifest's normal permission; READ_PHONE_STATE is granted at run time.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.ACCESS_NETWORK_STATE in requested)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // The network-state grant alone still reports false; READ_PHONE_STATE is needed as well.
        assertFalse(check().getBoolean("hasPermission"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertTrue(check().getBoolean("hasPermission"))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // isNetworkAvailable follows the active network's transport: cellular reports true, Wi-Fi
        // false.
        for ((transport, cellular) in listOf(NetworkCapabilities.TRANSPORT_CELLULAR to true, NetworkCapabilities.TRANSPORT_WIFI to false)) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            assertEquals(cellular, check().getBoolean("isNetworkAvailable"))
        }
        assertFalse(data(module::isSystemAlertShowing).getBoolean("isShowing"))
    }

    @Test
    fun notificationPermissionVersionAndSettings() {
        val module = KeyboardHost().show().module(NotificationPermissionModule::class.java)
        val permission = call(module::checkNotificationPermission).map
        assertEquals("granted", permission.getString("status"))
        assertTrue(permission.getBoolean("isAndroid13Plus"))
        // Runs at SDK 35, which is why isAndroid13Plus reads true.
        assertEquals(35, call(module::getAndroidVersion).map.getInt("sdkInt"))

        // Resolves code 0 and starts the app notification settings for this package.
        assertEquals(0, call(module::openNotificationSettings).map.getInt("code"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun crossAppEventsReachTheOtherProgramsJs() {
        val keyboard = KeyboardHost().show()
        val main = mainApp()
        val kb = keyboard.module(TLDarwinNotificationModule::class.java)
        val mm = main.getNativeModule(TLDarwinNotificationModule::class.java)!!
        // The main app's events come from its React context and the keyboard's from the harness,
        // both filtered to the one bus channel.
        fun mainEvents() = main.currentReactContext!!.emittedEvents.filter { it.key == CHANNEL }.map { it.value as ReadableMap }
        fun keyboardEvents() = keyboard.events(CHANNEL).map { it as ReadableMap }

        // Registrations are per module: the keyboard listens for note.saved, the main app for
        // text.typed and other.
        call { kb.register("note.saved", it) }
        call { mm.register("text.typed", it) }
        call { mm.register("other", it) }
        val params = WritableNativeMap().apply { putString("id", "7") }
        // A post reaches the other program's listener for that action; the posting side isn't
        // registered for it and gets nothing.
        assertEquals(0, call { mm.post("note.saved", params, it) }.map.getInt("code"))
        call { kb.post("text.typed", null, it) }

        val toKeyboard = keyboardEvents().single()
        assertEquals("note.saved", toKeyboard.getString("action"))
        assertEquals("7", toKeyboard.getMap("params")!!.getString("id"))
        val toMain = mainEvents().single()
        assertEquals("text.typed", toMain.getString("action"))
        // A null params argument arrives as an empty params map, not a missing one.
        assertFalse(toMain.getMap("params")!!.keySetIterator().hasNextKey())
        // The same event from another process of the app arrives as a broadcast; this process's own
        // broadcasts aren't delivered twice.
        app.sendBroadcast(Intent("com.quadatec.mobile.darwin.notification.note.saved").setPackage(app.packageName)
            .putExtra("params", Bundle().apply { putString("id", "8") }))
        shadowOf(Looper.getMainLooper()).idle()
        // The keyboard now has two events, the direct post and the broadcast; the main app, not
        // registered for note.saved, still has one.
        assertEquals(listOf("7", "8"), keyboardEvents().map { it.getMap("params")!!.getString("id") })
        assertEquals(1, mainEvents().size)

        call { kb.unregister("note.saved", it) }
        // With the keyboard's registration already removed, unregisterAll counts only the main
        // app's own two registrations.
        assertEquals(2, data { mm.unregisterAll(it) }.getInt("unregisteredCount"))
        call { mm.post("note.saved", params, it) }
        call { kb.post("text.typed", null, it) }
        shadowOf(Looper.getMainLooper()).idle()
        // After unregistering, neither the posts nor the looper work add events on either side.
        assertEquals(2, keyboardEvents().size)
        assertEquals(1, mainEvents().size)
        // An empty action name is refused with code -999 for both post and register.
        assertEquals("-999", call { kb.post("", null, it) }.code)
        assertEquals("-999", call { kb.register("", it) }.code)
    }

    @Test
    fun shareFileStartsChooserWithContentUri() {
        val module = KeyboardHost().show().module(FileShareModule::class.java)
        // A real 44-byte file under filesDir, so the provider has something to serve.
        val recording = File(app.filesDir, "recordings/take.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(44)) }

        assertEquals(true, call { module.shareFile(recording.path, "Share recording", it) }.value)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT, and the wav extension gives the audio
        // MIME type.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/x-wav", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI maps filesDir to the files root of the provider, and reading it returns all 44
        // bytes.
        assertEquals("content://com.quadatec.mobile.provider/files/recordings/take.wav", uri.toString())
        assertEquals(44, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size)

        assertEquals("E_FILE_NOT_FOUND", call { module.shareFile(File(app.filesDir, "gone.wav").path, "x", it) }.code)
        // getUriForFile builds a cache-root URI even though clip.ogg was never written.
        assertEquals("content://com.quadatec.mobile.provider/cache/clip.ogg",
            call { module.getUriForFile(File(app.cacheDir, "clip.ogg").path, it) }.value)
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    fun deviceInfo() {
        val module = KeyboardHost().show().module(DeviceInfoModule::class.java)
        // Idling 90 s advances the clock, so the reported uptime is at least that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        val info = data(module::getDeviceInfo)
        assertTrue(info.getString("architecture")!!.isNotEmpty())
        assertEquals(Runtime.getRuntime().availableProcessors(), info.getInt("processorCount"))
        assertTrue(info.getInt("memory") > 0)
        // Uptime is elapsedRealtime in whole seconds, and it matches exactly because the clock
        // stands still between the two reads.
        assertEquals((SystemClock.elapsedRealtime() / 1000).toDouble(), info.getDouble("systemUptime"), 0.0)
        assertTrue(info.getDouble("systemUptime") >= 90)
        // The fr-rCA qualifier sets the locale: a hyphenated tag for the preferred language and
        // the underscore form for fullLocale.
        assertEquals(listOf("fr-CA", "fr", "CA", "fr_CA"),
            listOf("preferredLanguage", "languageCode", "regionCode", "fullLocale").map { info.getString(it) })
    }

    @Test
    fun stackBlurSpreadsAPixelInPlace() {
        // A 9x9 opaque black bitmap with one white pixel in the middle.
        val bitmap = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt()); setPixel(4, 4, -1) }
        // Radius 0 leaves the bitmap unchanged.
        StackBlur.blur(bitmap, 0)
        assertEquals(-1, bitmap.getPixel(4, 4))
        StackBlur.blur(bitmap, 2)
        // Weights 1,2,3,2,1 (sum 9) each way: centre 255*3/9=85 then 85*3/9=28; two off each way 255/9=28 then 28/9=3.
        assertEquals(0xFF1C1C1C.toInt(), bitmap.getPixel(4, 4))
        // (6,6) is two away both ways, hence 3. (7,4) is three columns away, outside radius 2 in
        // both passes, so it stays black.
        assertEquals(0xFF030303.toInt(), bitmap.getPixel(6, 6))
        assertEquals(0xFF000000.toInt(), bitmap.getPixel(7, 4))
    }

    private companion object {
        const val CHANNEL = "TLDarwinNotificationBusChannel"
    }
}
