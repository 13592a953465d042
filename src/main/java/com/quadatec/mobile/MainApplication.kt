/*
 * Builds the process's single React host from the autolinked packages plus MainAppPackage, with
 * the JS entry module "index" and developer support off. getReactNativeHost returns this same host
 * every time, so MainActivity and OverlayActivity run on one instance manager and one set of
 * native modules.
 */
package com.quadatec.mobile

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.quadatec.mobile.mainapp.MainAppPackage

/** The main app's process: holds the React host whose modules MainActivity and OverlayActivity share. */
class MainApplication : Application(), ReactApplication {
    private val mainReactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.apply {
                    add(MainAppPackage())
                }

            override fun getJSMainModuleName(): String = "index"

            override fun getUseDeveloperSupport(): Boolean = false
        }

    override fun getReactNativeHost(): ReactNativeHost = mainReactNativeHost
}
