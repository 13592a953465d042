// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt): keeps its settings, sends nothing.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public AdjustConfig(Context context, String appToken, String environment) {}
}
