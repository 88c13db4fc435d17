// Stand-in for Cloud Storage's cancellable transfer task (com.google.firebase.storage.StorageTask):
// a play-services Task whose work (a file copy to or from the stand-in store) runs on a background
// thread, reports progress to its listeners on that thread, and stops when cancelled.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandInStore;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Unlike the real StorageTask, there is no pause, resume or getSnapshot here, and progress
 * listeners can only be added without an executor or activity.
 */
public abstract class StorageTask<SnapshotT> extends Task<SnapshotT> {

    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    private final TaskCompletionSource<SnapshotT> source = new TaskCompletionSource<>(cancellation.getToken());
    private final Task<SnapshotT> task = source.getTask();
    private final List<OnProgressListener<? super SnapshotT>> progressListeners = new CopyOnWriteArrayList<>();
    private volatile boolean inProgress = true;

    void start(Callable<SnapshotT> work) {
        StandInStore.EXECUTOR.execute(() -> {
            try {
                source.trySetResult(work.call());
            } catch (Exception e) {
                source.trySetException(e);
            } finally {
                inProgress = false;
            }
        });
    }

    void progress(SnapshotT snapshot) {
        if (isCancelRequested()) {
            throw new CancellationException("The transfer was cancelled");
        }
        // Listeners run on the worker thread that does the copy, while the real StorageTask calls
        // a listener added without an executor on the main thread.
        for (OnProgressListener<? super SnapshotT> listener : progressListeners) {
            listener.onProgress(snapshot);
        }
    }

    boolean isCancelRequested() {
        return cancellation.getToken().isCancellationRequested();
    }

    public StorageTask<SnapshotT> addOnProgressListener(OnProgressListener<? super SnapshotT> listener) {
        progressListeners.add(listener);
        return this;
    }

    public boolean isInProgress() {
        return inProgress && !task.isComplete();
    }

    public boolean cancel() {
        if (task.isComplete()) {
            return false;
        }
        cancellation.cancel();
        return true;
    }

    // The rest hands over to the play-services Task that the transfer completes.

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public SnapshotT getResult() { return task.getResult(); }
    @Override public <X extends Throwable> SnapshotT getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public Task<SnapshotT> addOnSuccessListener(OnSuccessListener<? super SnapshotT> l) { task.addOnSuccessListener(l); return this; }
    @Override public Task<SnapshotT> addOnSuccessListener(Executor e, OnSuccessListener<? super SnapshotT> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public Task<SnapshotT> addOnSuccessListener(Activity a, OnSuccessListener<? super SnapshotT> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public Task<SnapshotT> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public Task<SnapshotT> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public Task<SnapshotT> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public Task<SnapshotT> addOnCanceledListener(OnCanceledListener l) { task.addOnCanceledListener(l); return this; }
    @Override public Task<SnapshotT> addOnCanceledListener(Executor e, OnCanceledListener l) { task.addOnCanceledListener(e, l); return this; }
    @Override public Task<SnapshotT> addOnCanceledListener(Activity a, OnCanceledListener l) { task.addOnCanceledListener(a, l); return this; }
    @Override public Task<SnapshotT> addOnCompleteListener(OnCompleteListener<SnapshotT> l) { task.addOnCompleteListener(l); return this; }
    @Override public Task<SnapshotT> addOnCompleteListener(Executor e, OnCompleteListener<SnapshotT> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public Task<SnapshotT> addOnCompleteListener(Activity a, OnCompleteListener<SnapshotT> l) { task.addOnCompleteListener(a, l); return this; }
    @Override public <R> Task<R> continueWith(Continuation<SnapshotT, R> c) { return task.continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<SnapshotT, R> c) { return task.continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<SnapshotT, Task<R>> c) { return task.continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<SnapshotT, Task<R>> c) { return task.continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<SnapshotT, R> c) { return task.onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<SnapshotT, R> c) { return task.onSuccessTask(e, c); }
}
