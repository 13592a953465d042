// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
