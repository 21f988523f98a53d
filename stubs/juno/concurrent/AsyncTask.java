// Stand-in for juno.concurrent.AsyncTask (outside library juno): an AbstractAsync whose work is a Callable.
package juno.concurrent;

import java.util.concurrent.Callable;

public class AsyncTask<T> extends AbstractAsync<T> {

    private final Callable<T> task;

    public AsyncTask(Callable<T> task) {
        this.task = task;
    }

    @Override
    public T doInBackground() throws Exception {
        return task.call();
    }
}
