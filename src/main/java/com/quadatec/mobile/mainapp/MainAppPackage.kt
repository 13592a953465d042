/*
 * Lists the native modules that the main app's React host adds on top of its autolinked packages:
 * three of its own (launch, helper, picture-in-picture), followed by the five it shares with
 * KeyboardReactPackage. Each call builds new instances for the context it is given.
 */
package com.quadatec.mobile.mainapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.quadatec.mobile.group.Bridges.FileShareModule.FileShareModule
import com.quadatec.mobile.group.Bridges.KeyboardStatusModule.KeyboardStatusModule
import com.quadatec.mobile.group.Bridges.NotificationPermissionModule
import com.quadatec.mobile.group.Bridges.TLDarwinNotificationModule.TLDarwinNotificationModule
import com.quadatec.mobile.group.Bridges.TLPermissionModule.TLPermissionModule
import com.quadatec.mobile.mainapp.Bridges.AppHelperModule.AppHelperModule
import com.quadatec.mobile.mainapp.Bridges.AppLaunchModule.AppLaunchModule
import com.quadatec.mobile.mainapp.Bridges.PictureInPictureModule.PictureInPictureModule

/** The main app's native modules and the modules it shares with the keyboard. */
class MainAppPackage : ReactPackage {
    /**
     * Keep the shared tail in step with KeyboardReactPackage's list so both programs' JS sees the
     * same shared modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            AppLaunchModule(reactContext),
            AppHelperModule(reactContext),
            PictureInPictureModule(reactContext),
            KeyboardStatusModule(reactContext),
            TLPermissionModule(reactContext),
            NotificationPermissionModule(reactContext),
            TLDarwinNotificationModule(reactContext),
            FileShareModule(reactContext),
        )
}
