// Stand-in for React Native (not served by the registries): only the members this project calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** What a ReactActivity runs: the component's name and its launch options (initial props). */
public class ReactActivityDelegate {
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }
}
