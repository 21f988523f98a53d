// Stand-in for juno.util.Strings (outside library juno): null-safe text helpers; only the members this app calls.
package juno.util;

import java.util.ArrayList;
import java.util.List;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().isBlank();
    }

    /** Trimmed text; null gives "". */
    public static String trim(CharSequence s) {
        return s == null ? "" : s.toString().trim();
    }

    /** value, or fallback when value is null or empty. */
    public static <T extends CharSequence> T ifEmpty(T value, T fallback) {
        return isEmpty(value) ? fallback : value;
    }

    /** Cuts s to at most maxWidth characters (no ellipsis); null gives "". */
    public static String abbreviate(String s, int maxWidth) {
        if (s == null) return "";
        return s.length() <= maxWidth ? s : s.substring(0, Math.max(0, maxWidth));
    }

    /** Joins the parts with no separator; null parts are skipped. */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null) sb.append(p);
        }
        return sb.toString();
    }

    /**
     * Splits on the literal separator into a mutable list. Empty pieces are kept unless
     * ignoreEmpty is true. Null gives an empty list.
     */
    public static List<String> splitNonRegex(String s, String separator, boolean ignoreEmpty) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        int from = 0;
        while (true) {
            int at = separator.isEmpty() ? -1 : s.indexOf(separator, from);
            String piece = at < 0 ? s.substring(from) : s.substring(from, at);
            if (!ignoreEmpty || !piece.isEmpty()) out.add(piece);
            if (at < 0) break;
            from = at + separator.length();
        }
        return out;
    }

    /** Text between the first open and the next close after it; "" when either is missing. */
    public static String subStr(String s, String open, String close) {
        if (s == null) return "";
        int a = s.indexOf(open);
        if (a < 0) return "";
        a += open.length();
        int b = s.indexOf(close, a);
        if (b < 0) return "";
        return s.substring(a, b);
    }
}
