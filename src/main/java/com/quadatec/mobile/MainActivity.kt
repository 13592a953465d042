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
        // A stopped activity gets its new intent before onRestart, where it is applied after the
        // warm start is marked; in the foreground it is applied at once.
        if (stopped) {
            pendingIntent = intent
        } else {
            AppLaunchStatusManager.getInstance().updateReasonFromIntent(intent, true)
        }
    }

    override fun onRestart() {
        super.onRestart()
        stopped = false
        val statusManager = AppLaunchStatusManager.getInstance()
        statusManager.markWarmStart()
        pendingIntent?.let { statusManager.updateReasonFromIntent(it, false) }
        pendingIntent = null
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }
}
