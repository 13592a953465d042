// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

import android.app.Activity;

/** A native module bound to the context that created it. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    public ReactContextBaseJavaModule() {
        this(null);
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    protected final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }

    @Override
    public void initialize() {}

    /** Called when the context is torn down (RN's older name, still called by invalidate). */
    public void onCatalystInstanceDestroy() {}

    @Override
    public void invalidate() {
        onCatalystInstanceDestroy();
    }
}
