package app.coroutine

import K5.n_2
import K5.o_2
import P5.f_2
import Q5.b_2
import Z5.E_2
import i6.A_2
import i6.C0_2
import kotlin.coroutines.jvm.internal.a_2
import kotlin.coroutines.jvm.internal.h_2
import n6.K_2
import n6.z_2

/**
 * Helpers that run a suspending block directly in the caller's thread.
 */
object CoroutineStarter {
  /**
   * Invokes [block] with [receiver] in the current thread, within the context of [completion],
   * and resumes [completion] with the result unless the block suspends.
   */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun startCoroutine(
    block: Function2<*, *, *>,
    receiver: Any?,
    completion: f_2,
  ) {
    // Every resume below goes to actualCompletion, and its context is the one applied around the
    // block.
    val actualCompletion = h_2.a(completion)
    val result = try {
      val context = actualCompletion.context
      val oldValue = K_2.i(context, null)
      try {
        h_2.b(actualCompletion)
        if (block !is a_2) {
          b_2.d(block, receiver, actualCompletion)
        } else {
          (E_2.e(block, 2) as Function2<Any?, Any?, Any?>).invoke(receiver, actualCompletion)
        }
      } finally {
        // Runs even when the block throws, so the value saved before the call is always put back
        // before the completion is resumed.
        K_2.f(context, oldValue)
      }
    } catch (e: Throwable) {
      // A thrown exception is handed to the completion as a failure, not rethrown. The return
      // stops a second resume below.
      actualCompletion.resumeWith(n_2.b(o_2.a(e)))
      return
    }
    // When the block returns the marker from b_2.e(), it will resume the completion itself later,
    // so resuming here would do it twice.
    if (result !== b_2.e()) {
      actualCompletion.resumeWith(n_2.b(result))
    }
  }

  /**
   * Runs [block] with [receiver] in [scope] and returns its result, or the suspension marker
   * when the block or the scope's children have not completed yet.
   */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun runInScope(
    scope: z_2,
    receiver: Any?,
    block: Function2<*, *, *>,
  ): Any? {
    val result = try {
      if (block !is a_2) {
        b_2.d(block, receiver, scope)
      } else {
        (E_2.e(block, 2) as Function2<Any?, Any?, Any?>).invoke(receiver, scope)
      }
    } catch (ec: Throwable) {
      // A thrown exception becomes an A_2 value so it goes through scope.i0 like a normal result,
      // and is rethrown below from state.a.
      A_2(ec, false)
    }
    if (result === b_2.e()) {
      return b_2.e()
    }
    val state = scope.i0(result)
    if (state === C0_2.b) {
      return b_2.e()
    }
    if (state is A_2) throw state.a
    return C0_2.h(state)
  }
}
