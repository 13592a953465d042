// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds one ReactInstanceManager built from {@link #getPackages()}. */
public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();

    protected String getJSMainModuleName() {
        return "index";
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }
}
