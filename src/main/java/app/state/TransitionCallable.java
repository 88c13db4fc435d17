/*
 * Runs one queued state transition. It cancels itself if the committed state no longer equals the
 * expected from state. Otherwise it calls the supplied task and chains a TransitionContinuation,
 * which commits the target state on the executor configured under this transition's name.
 */
package app.state;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

class TransitionCallable implements Callable<Task> {
    final StartupStage fromState;
    final StartupStage toState;
    final Callable task;
    final boolean backward;
    final StateMachine stateMachine;
    final String name;

    TransitionCallable(StateMachine stateMachine, StartupStage fromState, String name, StartupStage toState, Callable task, boolean backward) {
        this.stateMachine = stateMachine;
        this.fromState = fromState;
        this.name = name;
        this.toState = toState;
        this.task = task;
        this.backward = backward;
    }

    @Override public Task call() throws Exception {
        // The check happens when the callable runs, not when it is scheduled. A state change made
        // in between therefore cancels this transition, and the cancellation is logged with the
        // current, from and to states.
        if (stateMachine.getCommittedState() != fromState) {
            BaseStateMachine.LOG.log(name.toUpperCase(), "- State mismatch, aborting. current:", stateMachine.getCommittedState(), "from:", fromState, "to:", toState);
            return Tasks.forCanceled();
        }
        Executor executor = stateMachine.configs.get(name).getExecutor();
        return ((Task) task.call())
            .continueWithTask(executor, new TransitionContinuation(this));
    }
}
