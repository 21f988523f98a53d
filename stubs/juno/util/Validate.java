// Stand-in for juno.util.Validate (outside library juno): only the members this app calls.
package juno.util;

import java.util.Objects;

public final class Validate {

    private Validate() {
    }

    /** Null-safe equals. */
    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static <T> T ifNull(T value, T def) {
        return value == null ? def : value;
    }
}
