// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

import java.util.ArrayList;

/** The autolinking list of packages; no third-party RN library is linked here, so it is empty. */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {}

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
