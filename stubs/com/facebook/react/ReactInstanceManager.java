// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds one ReactApplicationContext (no JS engine): creates the native modules of its packages,
 * initializes them, and tells the listeners. onHostResume(activity) sets the current activity;
 * destroy() tears the context down.
 */
public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context applicationContext;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;

    public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        this.applicationContext = applicationContext;
        this.packages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The modules created for the current context, in package order. */
    public List<NativeModule> getNativeModules() {
        return nativeModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) return moduleClass.cast(module);
        }
        return null;
    }

    public void createReactContextInBackground() {
        if (currentReactContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(applicationContext);
        context.setCurrentActivity(currentActivity);
        for (ReactPackage reactPackage : packages) {
            nativeModules.addAll(reactPackage.createNativeModules(context));
        }
        currentReactContext = context;
        for (NativeModule module : nativeModules) {
            module.initialize();
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(context);
        }
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        if (currentReactContext != null) currentReactContext.setCurrentActivity(activity);
    }

    public void onHostPause() {}

    public void onHostDestroy() {
        onHostResume(null);
    }

    /** Only the current activity's destruction clears it (another may be current by then). */
    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) onHostDestroy();
    }

    /** Ends the host and tears the current context down: modules invalidated, bridge destroyed. */
    public void destroy() {
        onHostDestroy();
        if (currentReactContext == null) return;
        for (NativeModule module : nativeModules) {
            module.invalidate();
        }
        currentReactContext.getCatalystInstance().destroy();
    }
}
