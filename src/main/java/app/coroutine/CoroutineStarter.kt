@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.wrapWithContinuationImpl
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.jvm.internal.TypeIntrinsics
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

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
    completion: Continuation<Any?>,
  ) {
    // Every resume below goes to actualCompletion, and its context is the one applied around the
    // block.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
      val context = actualCompletion.context
      val oldValue = updateThreadContext(context, null)
      try {
        probeCoroutineResumed(actualCompletion)
        if (block !is BaseContinuationImpl) {
          (block as suspend Any?.() -> Any?).wrapWithContinuationImpl(receiver, actualCompletion)
        } else {
          (TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2) as Function2<Any?, Any?, Any?>).invoke(receiver, actualCompletion)
        }
      } finally {
        // Runs even when the block throws, so the value saved before the call is always put back
        // before the completion is resumed.
        restoreThreadContext(context, oldValue)
      }
    } catch (e: Throwable) {
      // A thrown exception is handed to the completion as a failure, not rethrown. The return
      // stops a second resume below.
      actualCompletion.resumeWith(Result.failure(e))
      return
    }
    // When the block returns COROUTINE_SUSPENDED, it will resume the completion itself later,
    // so resuming here would do it twice.
    if (result !== COROUTINE_SUSPENDED) {
      actualCompletion.resumeWith(Result.success(result))
    }
  }

  /**
   * Runs [block] with [receiver] in [scope] and returns its result, or the suspension marker
   * when the block or the scope's children have not completed yet.
   */
  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun runInScope(
    scope: ScopeCoroutine<Any?>,
    receiver: Any?,
    block: Function2<*, *, *>,
  ): Any? {
    val result = try {
      if (block !is BaseContinuationImpl) {
        (block as suspend Any?.() -> Any?).wrapWithContinuationImpl(receiver, scope)
      } else {
        (TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2) as Function2<Any?, Any?, Any?>).invoke(receiver, scope)
      }
    } catch (ec: Throwable) {
      // A thrown exception becomes a CompletedExceptionally value so it goes through
      // scope.makeCompletingOnce like a normal result, and is rethrown below from state.cause.
      CompletedExceptionally(ec, false)
    }
    if (result === COROUTINE_SUSPENDED) {
      return COROUTINE_SUSPENDED
    }
    val state = scope.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) {
      return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
  }
}
