package app.state;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

/**
 * State machine that manages transitions between {@link StartupStage} values
 * (OFF, ENGINE, BIND, PREVIEW).
 */
public class StateMachine extends BaseStateMachine {
    // Committed state that is confirmed after a transition task is executed.
    StartupStage committedState = StartupStage.OFF;

    // Pending state that is set before a transition task is executed and represents
    // the requested state. It can be different from the committed state.
    private StartupStage pendingState = committedState;

    // The id for the latest transition, starting from 1.
    private int transitionCount = 0;

    public StateMachine(TransitionConfig defaultConfig) {
        super(defaultConfig);
    }

    /**
     * Get the committed state of this {@link StateMachine}.
     *
     * <p>A committed state is the state after the latest state transition.
     *
     * <p>State transitions uses the committed state to decided whether the transition should
     * take place. If the current committed state doesn't mach the requested "from" state, the
     * transition will be canceled.
     *
     * <p>A state is only committed after the state transition is completed. It is not
     * changed mid-way in the process.
     *
     * @return the current committed state.
     */
    public StartupStage getCommittedState() {
        return committedState;
    }

    /**
     * Get the pending state of this {@link StateMachine}.
     *
     * <p>A pending state is the last requested state. It can be different from the current
     * committed state.
     *
     * @return the current pending state.
     */
    public StartupStage getPendingState() {
        return pendingState;
    }

    /**
     * Whether there are pending forward or backward transitions.
     */
    public boolean hasPendingTransitions() {
        synchronized (lock) {
            for (PendingTask pendingTask : pendingTasks) {
                // Transitions are recognized only by the arrow in names built by
                // scheduleTransition. Any other posted task whose name contains an arrow is
                // counted too.
                if (pendingTask.name.contains(" >> ") || pendingTask.name.contains(" << ")) {
                    // Finished entries that are still listed are skipped.
                    if (!pendingTask.completion.getTask().isComplete()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Submit a triggered transition from state A to B.
     *
     * <p>A transition is associated with the current committed state. If
     * the committed state doesn't match the from state, the transition will be canceled.
     * An applied state is only updated after the transition is completed.
     *
     * @param fromState      The expected from state.
     * @param pendingState   The pending state needs to be applied when the task is running.
     * @param postTaskGroup Should the transition group posted.
     * @param transitionTask The transition task.
     * @return a {@link Task} that completes when the task completes.
     */
    public <T> Task<T> scheduleTransition(StartupStage fromState, StartupStage pendingState,
            boolean postTaskGroup, Callable<Task<T>> transitionTask) {

        // The id is taken before enqueueing so the completion listener can tell whether a newer
        // transition was scheduled since.
        final int transitionId = ++transitionCount;
        // The pending state changes at once, before the transition runs, so getPendingState
        // reports the request and not the outcome.
        this.pendingState = pendingState;
        // A lower target level means backward. For example, PREVIEW to ENGINE gives "PREVIEW <<
        // ENGINE". Equal levels count as forward.
        boolean backward = !pendingState.isAtLeast(fromState);
        // This name is also the key TransitionCallable uses in configs to pick an executor, so
        // every pair must have a config entry.
        String taskEntry = backward ? fromState.name() + " << " + pendingState.name()
            : fromState.name() + " >> " + pendingState.name();
        return enqueueTask(taskEntry, postTaskGroup, new TransitionCallable(this, fromState, taskEntry, pendingState, transitionTask, backward))
                .addOnCompleteListener(new OnCompleteListener<T>() {
                    @Override
                    public void onComplete(Task<T> task) {
                        // Only the latest transition resets the pending state. If ids 1 and 2 are
                        // queued, the completion of 1 sees a count of 2 and leaves the pending
                        // state alone.
                        if (transitionId == transitionCount) {
                            // After a cancelled or failed forward transition this becomes the old
                            // committed state, not the requested one.
                            StateMachine.this.pendingState = StateMachine.this.committedState;
                        }
                    }
                });
    }

    /**
     * Posts a task that runs only if the committed state is at least {@code state}.
     */
    public Task<Void> runWhenStateAtLeast(String name, StartupStage state, final Runnable runnable) {
        return postTask(name, true, new Runnable() {
            @Override public void run() {
                // The state is checked when the task runs, not when it is posted. If it is lower,
                // the runnable is skipped and the task still completes.
                if (getCommittedState().isAtLeast(state)) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Posts a delayed task that runs only if the committed state is at least {@code state}.
     */
    public void runDelayedWhenStateAtLeast(String name, StartupStage state, long delay, final Runnable runnable) {
        postDelayedTask(name, true, delay, new Runnable() {
            @Override public void run() {
                // As above, this is checked after the delay, so a backward transition in the
                // meantime skips the runnable.
                if (getCommittedState().isAtLeast(state)) {
                    runnable.run();
                }
            }
        });
    }
}
