// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * An Activity hosting one ReactRootView: onCreate starts its delegate's component, with the
 * delegate's launch options, on the Application's ReactNativeHost. Resume, pause and destroy are
 * passed to that host's ReactInstanceManager, which so knows the current activity.
 */
public abstract class ReactActivity extends Activity {
    private final ReactActivityDelegate delegate;
    private ReactRootView reactRootView;

    protected ReactActivity() {
        delegate = createReactActivityDelegate();
    }

    /** The JS component this activity runs; called once, from the constructor. */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected final ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mainComponentName = delegate.getMainComponentName();
        if (mainComponentName != null) {
            reactRootView = new ReactRootView(this);
            reactRootView.startReactApplication(
                    getReactNativeHost().getReactInstanceManager(), mainComponentName, delegate.getLaunchOptions());
            setContentView(reactRootView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reactRootView != null) reactRootView.unmountReactApplication();
        getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }
}
