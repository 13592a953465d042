/*
 * Forwards system memory callbacks to an AppContainer that is held only weakly, so registration
 * with the application context does not keep the container alive. attach registers the callbacks
 * once. Any callback that finds the container collected unregisters them, and all methods are
 * synchronized on the instance.
 */
package app.lifecycle

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import container.AppContainer
import java.lang.ref.WeakReference

class WeakComponentCallbacks(owner: AppContainer) : Attachable, ComponentCallbacks2 {
    private val ownerRef = WeakReference(owner)
    private var context: Context? = null
    /**
     * Once this is true, detach returns early, and the cleared reference sends any later attach
     * straight back through detach.
     */
    private var detached = false

    @Synchronized
    override fun attach() {
        val owner = ownerRef.get()
        if (owner == null) {
            detach()
            return
        }
        if (context == null) {
            val appContext = owner.environment().applicationContext()
            context = appContext
            appContext.registerComponentCallbacks(this)
        }
    }

    @Synchronized
    fun detach() {
        if (detached) return
        detached = true
        context?.unregisterComponentCallbacks(this)
        ownerRef.clear()
    }

    @Synchronized
    override fun onConfigurationChanged(configuration: Configuration) {
        if (ownerRef.get() == null) detach()
    }

    @Suppress("DEPRECATION")
    @Synchronized
    override fun onLowMemory() {
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    @Synchronized
    override fun onTrimMemory(level: Int) {
        val owner = ownerRef.get()
        if (owner == null) {
            detach()
            return
        }
        owner.environment().trimMemory()
        when {
            // Background or higher, including the COMPLETE level from onLowMemory, empties the
            // cache. Running-low up to background only halves it, so a size of 100 trims to 50.
            // Lower levels only trim the environment.
            level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> owner.memoryCache()?.clear()
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                val cache = owner.memoryCache()
                if (cache != null) {
                    cache.trimToSize(cache.getSize() / 2)
                }
            }
        }
    }
}
