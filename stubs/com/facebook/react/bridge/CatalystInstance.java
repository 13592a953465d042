// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

/** The bridge of a context; nothing here tears one down, so it stays live. */
public class CatalystInstance {
    public boolean isDestroyed() {
        return false;
    }
}
