package workers

import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

/**
 * The prefixed log tag "ConstraintTrkngWrkr".
 */
private val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/**
 * Returns the prefixed log tag.
 */
val getTag: String get() = TAG

/**
 * Completes the future [s] with a worker result and returns whether the value was set.
 */
fun setFailed(s: SettableFuture<ListenableWorker.Result>): Boolean {
    return completeWithFailure(s)
}

/**
 * Sets [s] to Result.retry(). It returns false if [s] already holds a value or was
 * cancelled, so only the first completion counts.
 */
fun setRetry(s: SettableFuture<ListenableWorker.Result>): Boolean {
    return completeWithRetry(s)
}

private fun completeWithFailure(futureStatus: SettableFuture<ListenableWorker.Result>): Boolean {
    return futureStatus.set(ListenableWorker.Result.failure())
}
private fun completeWithRetry(futureStatus: SettableFuture<ListenableWorker.Result>): Boolean {
    return futureStatus.set(ListenableWorker.Result.retry())
}
