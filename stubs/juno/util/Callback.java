// Stand-in for juno.util.Callback (outside library juno): one-argument action, no checked exceptions.
package juno.util;

public interface Callback<T> {
    void call(T param);
}
