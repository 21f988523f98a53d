// Stand-in for juno.concurrent.Callback (outside library juno): result/failure listener of an Async, called on the main thread.
package juno.concurrent;

public interface Callback<T> {

    void onResponse(T response) throws Exception;

    void onFailure(Exception e);
}
