// Stand-in for juno.concurrent.AbstractAsync (outside library juno): runs doInBackground on a worker thread and
// delivers onResponse/onFailure on the main looper; only the members this app calls.
package juno.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AbstractAsync<T> implements Async<T> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "juno-async");
        t.setDaemon(true);
        return t;
    });

    private volatile Future<T> future;
    private volatile Callback<T> callback;

    public abstract T doInBackground() throws Exception;

    /** Called on the main thread with the result; hands it to the then() callback. */
    public void onResponse(T response) throws Exception {
        Callback<T> cb = callback;
        if (cb != null) cb.onResponse(response);
    }

    /** Called on the main thread when doInBackground or onResponse threw; hands it to the then() callback. */
    public void onFailure(Exception e) {
        Callback<T> cb = callback;
        if (cb != null) {
            cb.onFailure(e);
        } else {
            Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
        }
    }

    /** Starts doInBackground on a worker thread; returns at once. */
    public void execute() {
        future = EXECUTOR.submit(() -> {
            try {
                T result = doInBackground();
                delivery(() -> deliver(result, null));
                return result;
            } catch (Exception e) {
                delivery(() -> deliver(null, e));
                throw e;
            }
        });
    }

    /** Stores the callback and starts the task (via execute()) unless it was started already. */
    @Override
    public void then(Callback<T> cb) {
        callback = cb;
        if (future == null) execute();
    }

    /** Waits for the started task, or runs doInBackground on this thread when it was not started. No callbacks. */
    @Override
    public T await() throws Exception {
        Future<T> f = future;
        if (f == null) return doInBackground();
        try {
            return f.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw e;
        }
    }

    /** Cancels the started task; a cancelled task delivers neither onResponse nor onFailure. */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Future<T> f = future;
        return f != null && f.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        Future<T> f = future;
        return f != null && f.isCancelled();
    }

    /** True once the background part has finished, failed or been cancelled. */
    public boolean isDone() {
        Future<T> f = future;
        return f != null && f.isDone();
    }

    /** True from execute() until the background part ends. */
    public boolean isRunning() {
        Future<T> f = future;
        return f != null && !f.isDone();
    }

    /** Posts r to the main thread. */
    public void delivery(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void deliver(T result, Exception error) {
        if (isCancelled()) return;
        if (error == null) {
            try {
                onResponse(result);
                return;
            } catch (Exception e) {
                error = e;
            }
        }
        onFailure(error);
    }
}
