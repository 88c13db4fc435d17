/*
 * Commits the transition's target state and then returns the original task unchanged, so callers
 * still see its result or its failure.
 */
package app.state;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

class TransitionContinuation implements Continuation {
    final TransitionCallable callable;

    TransitionContinuation(TransitionCallable callable) {
        this.callable = callable;
    }

    @Override public Task then(Task task) {
        // Even on failure, still update the state when moving backward.
        if (task.isSuccessful() || callable.backward) {
            callable.stateMachine.committedState = callable.toState;
        }
        return task;
    }
}
