// Stand-in for juno.util.Convert (outside library juno): lenient conversions that never throw; only the members this app calls.
package juno.util;

import java.util.Objects;

public final class Convert {

    private Convert() {
    }

    /** String.valueOf(o), or "" for null. */
    public static String toString(Object o) {
        return Objects.toString(o, "");
    }

    public static String toString(Object o, String def) {
        return Objects.toString(o, def);
    }

    public static int toInt(Object o) {
        return toInt(o, 0);
    }

    public static int toInt(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        String s = text(o);
        if (s == null) return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Double d = parseDouble(s);
            return d == null ? def : d.intValue();
        }
    }

    public static long toLong(Object o) {
        return toLong(o, 0L);
    }

    public static long toLong(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        String s = text(o);
        if (s == null) return def;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            Double d = parseDouble(s);
            return d == null ? def : d.longValue();
        }
    }

    public static double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        Double d = parseDouble(text(o));
        return d == null ? 0d : d;
    }

    public static float toFloat(Object o, float def) {
        if (o instanceof Number) return ((Number) o).floatValue();
        Double d = parseDouble(text(o));
        return d == null ? def : d.floatValue();
    }

    /** "true"/"false" in any case; anything else gives def. */
    public static boolean toBool(Object o, boolean def) {
        if (o instanceof Boolean) return (Boolean) o;
        String s = text(o);
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        return def;
    }

    // Trimmed text of o, or null when o is null or blank.
    private static String text(Object o) {
        if (o == null) return null;
        String s = o.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static Double parseDouble(String s) {
        if (s == null) return null;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
