// Stand-in for juno.util.Numbers (outside library juno): only the members this app calls.
package juno.util;

public final class Numbers {

    private Numbers() {
    }

    /** True when s is non-empty and made only of digits 0-9. */
    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Rounds value half-up to the given number of decimal places. */
    public static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }
}
