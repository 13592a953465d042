// Stand-in for the Adjust attribution SDK (an ad service, not rebuilt): takes the settings and keeps none; sends nothing.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public AdjustConfig(Context context, String appToken, String environment) {}
}
