// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt): sends nothing.
package com.adjust.sdk;

public final class Adjust {
    private Adjust() {}

    public static void initSdk(AdjustConfig config) {}

    public static void onResume() {}

    public static void onPause() {}
}
