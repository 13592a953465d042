// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
