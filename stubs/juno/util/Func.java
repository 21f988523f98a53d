// Stand-in for juno.util.Func (outside library juno): one-argument function, no checked exceptions.
package juno.util;

public interface Func<A, R> {
    R call(A a);
}
