/*
 * Caps how many tasks run on the delegate at once with a semaphore. When no permit is free, the
 * task runs on the caller's thread rather than waiting.
 */
package app.util2;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

class BoundedExecutor implements Executor {
  private final Semaphore permits;
  private final Executor delegate;

  BoundedExecutor(int maxConcurrency, Executor delegate) {
    this.permits = new Semaphore(maxConcurrency);
    this.delegate = delegate;
  }

  private void runAndRelease(Runnable runnable) {
    try {
      runnable.run();
    } finally {
      // Released in finally, so a task that throws still returns its permit.
      permits.release();
    }
  }

  @Override public void execute(final Runnable runnable) {
    if (permits.tryAcquire()) {
      try {
        delegate.execute(() -> runAndRelease(runnable));
      } catch (RejectedExecutionException ree) {
        // the delegate refused the task, so run it on the calling thread
        permits.release();
        runnable.run();
      }
    } else {
      // No permit is free, so the task runs synchronously here instead of queueing.
      runnable.run();
    }
  }
}
