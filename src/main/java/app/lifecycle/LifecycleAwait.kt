/*
 * Suspends the caller until the lifecycle delivers onStart, or returns at once if it is already at
 * least STARTED. A temporary observer resumes the coroutine, and the finally block removes it
 * whether the wait completes or is cancelled.
 */
package app.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Suspends until the lifecycle has reached at least the STARTED state. */
suspend fun awaitStarted(lifecycle: Lifecycle) {
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

    var observer: DefaultLifecycleObserver? = null
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            observer = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    cont.resume(Unit)
                }
            }
            // Adding an observer replays events up to the current state, so a start that happens
            // between the early check and this call still resumes the wait.
            lifecycle.addObserver(observer!!)
        }
    } finally {
        observer?.let { lifecycle.removeObserver(it) }
    }
}
