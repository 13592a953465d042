package com.quadatec.mobile

import android.content.Intent
import android.os.Bundle
import app.launch.AppLaunchStatusManager
import com.facebook.react.ReactActivity

/** The launcher activity: runs the main React app and tells AppLaunchStatusManager of each start. */
class MainActivity : ReactActivity() {
    private var stopped = false
    private var pendingIntent: Intent? = null

    override fun getMainComponentName(): String = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLaunchStatusManager.getInstance().markColdStart(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A stopped activity gets its new intent before or after onRestart (by Android version), so
        // it is applied in onResume, after the warm start is marked; a plain tap on the launcher icon
        // brings no reason and leaves the warm start its icon fallback. In the foreground it is
        // applied at once.
        if (stopped) {
            if (!intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.extras != null) pendingIntent = intent
        } else {
            AppLaunchStatusManager.getInstance().updateReasonFromIntent(intent, true)
        }
    }

    override fun onRestart() {
        super.onRestart()
        AppLaunchStatusManager.getInstance().markWarmStart()
    }

    override fun onResume() {
        super.onResume()
        stopped = false
        pendingIntent?.let { AppLaunchStatusManager.getInstance().updateReasonFromIntent(it, false) }
        pendingIntent = null
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }
}
