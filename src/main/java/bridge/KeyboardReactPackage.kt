/*
 * Lists the native modules that the keyboard's React host registers. Four are listed only here
 * (service, device info, audio recorder, RimeEngine), and five more are also listed by
 * MainAppPackage. React Native calls createNativeModules with the host's context, and each call
 * builds fresh instances bound to that context.
 */
package bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.quadatec.mobile.group.Bridges.FileShareModule.FileShareModule
import com.quadatec.mobile.group.Bridges.KeyboardStatusModule.KeyboardStatusModule
import com.quadatec.mobile.group.Bridges.NotificationPermissionModule
import com.quadatec.mobile.group.Bridges.TLDarwinNotificationModule.TLDarwinNotificationModule
import com.quadatec.mobile.group.Bridges.TLPermissionModule.TLPermissionModule
import com.quadatec.mobile.keyboard.Bridges.DeviceInfoModule.DeviceInfoModule
import com.quadatec.mobile.keyboard.Bridges.RimeEngineModule.RimeEngineModule
import com.quadatec.mobile.keyboard.Bridges.TLAudioRecorderModule.TLAudioRecorderModule
import com.quadatec.mobile.keyboard.KeyboardServiceModule

/** The keyboard's native modules and the modules it shares with the main app. */
class KeyboardReactPackage : ReactPackage {
    /**
     * The five shared modules come last, in the same order as in MainAppPackage, so a module meant
     * for both programs has to be added to both lists.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            KeyboardServiceModule(reactContext),
            DeviceInfoModule(reactContext),
            TLAudioRecorderModule(reactContext),
            RimeEngineModule(reactContext),
            KeyboardStatusModule(reactContext),
            TLPermissionModule(reactContext),
            NotificationPermissionModule(reactContext),
            TLDarwinNotificationModule(reactContext),
            FileShareModule(reactContext),
        )
}
