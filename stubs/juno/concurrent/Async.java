// Stand-in for juno.concurrent.Async (outside library juno): a piece of work that can run in the background
// (then) or synchronously (await). AbstractAsync and AsyncTask implement it.
package juno.concurrent;

public interface Async<T> {

    /** Runs the work on the calling thread, or waits for it when it was already started; returns its result. */
    T await() throws Exception;

    /** Starts the work in the background; the callback gets the result or the failure on the main thread. */
    void then(Callback<T> callback);

    /** Same as then(Callback) with two lambdas. */
    default void then(juno.util.Callback<T> ok, juno.util.Callback<Exception> error) {
        then(new Callback<T>() {
            @Override
            public void onResponse(T response) {
                if (ok != null) ok.call(response);
            }

            @Override
            public void onFailure(Exception e) {
                if (error != null) error.call(e);
            }
        });
    }

    boolean cancel(boolean mayInterruptIfRunning);
}
