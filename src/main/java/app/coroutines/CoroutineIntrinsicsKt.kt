/*
 * Builds an unstarted coroutine from a suspend function with a receiver, without going through its
 * context's interceptor, and routes a continuation through that interceptor when it has one. A
 * compiled suspend lambda builds its own state machine. Any other suspend function is wrapped in a
 * two-step continuation: the first resume calls it, and the second returns what it finally
 * produced. The file-level suppression lets this code reach the library's internal continuation
 * classes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> {
  // The probed completion is used as the completion on every path below, so any registered debug
  // probe sees this coroutine.
  val probeCompletion = probeCoroutineCreated(completion)
  return if (this is BaseContinuationImpl) {
    // A compiled suspend lambda is already a state machine, and create returns a fresh instance
    // bound to the receiver and completion.
    create(receiver, probeCompletion)
  } else {
    val context = probeCompletion.context
    if (context === EmptyCoroutineContext) {
      // Without a context a restricted continuation is enough
      object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
        /**
         * 0 means not started, 1 means the block was invoked and may have suspended, 2 means
         * finished; any later resume throws.
         */
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =
          when (label) {
            0 -> {
              label = 1
              // Rethrows a failure passed to the first resume, so a coroutine started with an
              // exception never calls the block.
              result.getOrThrow()
              (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }
            1 -> {
              // Resumed after the block had suspended
              label = 2
              result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
          }
      }
    } else {
      // With a real context, ContinuationImpl keeps it so the block's suspensions can be
      // intercepted; its labels work as in the branch above.
      object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =
          when (label) {
            0 -> {
              label = 1
              result.getOrThrow()
              (this@createCoroutineUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
            }
            1 -> {
              // Resumed after the block had suspended
              label = 2
              result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
          }
      }
    }
  }
}

/**
 * Only a ContinuationImpl is passed through its context's interceptor; any other continuation is
 * returned unchanged and resumes without dispatch.
 */
fun <T> Continuation<T>.interceptContinuation(): Continuation<T> =
  ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
