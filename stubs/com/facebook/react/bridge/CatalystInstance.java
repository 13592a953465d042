// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

/** The live bridge of a context; destroyed with its ReactInstanceManager. */
public class CatalystInstance {
    private volatile boolean destroyed;

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
