/*
 * Checks awaitStarted against a hand-built Lifecycle that only records observers and calls onStart
 * when told to. Below STARTED, the wait must register exactly one observer, return once start
 * fires, and remove that observer. An owner already at or past STARTED must return without leaving
 * an observer behind.
 */
package app.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LifecycleAwaitTest {
    /** A plain Lifecycle that tells its observers of a start. */
    private class TestLifecycle(override var currentState: State) : Lifecycle(), LifecycleOwner {
        val observers = mutableListOf<LifecycleObserver>()
        override val lifecycle: Lifecycle get() = this
        override fun addObserver(observer: LifecycleObserver) { observers += observer }
        override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
        fun start() {
            currentState = State.STARTED
            // Iterates a copy, so an observer that removes itself while handling onStart doesn't
            // disturb the loop.
            observers.toList().forEach { (it as DefaultLifecycleObserver).onStart(this) }
        }
    }

    @Test
    fun returnsOnceStartedAndRemovesItsObserver() = runBlocking {
        val lifecycle = TestLifecycle(Lifecycle.State.CREATED)
        // UNDISPATCHED runs awaitStarted up to its first suspension before launch returns, so the
        // observer is already registered when the next lines check it.
        val wait = launch(start = CoroutineStart.UNDISPATCHED) { awaitStarted(lifecycle) }
        assertTrue(wait.isActive)
        assertEquals(1, lifecycle.observers.size)
        lifecycle.start()
        wait.join()
        assertEquals(0, lifecycle.observers.size)

        val started = TestLifecycle(Lifecycle.State.RESUMED)
        withTimeout(1000) { awaitStarted(started) }
        assertEquals(0, started.observers.size)
    }
}
