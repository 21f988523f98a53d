// Stand-in for juno.util.Collect (outside library juno): array/collection helpers; only the members this app calls.
package juno.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Collect {

    private Collect() {
    }

    public static String join(Object[] items, String sep) {
        return items == null ? "" : join(Arrays.asList(items), sep);
    }

    public static String join(Iterable<?> items, String sep) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(sep);
        }
        return sb.toString();
    }

    /** Joins with ", ". */
    public static String join(Object[] items) {
        return join(items, ", ");
    }

    /** Map of key/value pairs (k1, v1, k2, v2, ...) in insertion order. */
    @SafeVarargs
    public static <T> Map<T, T> mapOf(T... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs key/value pairs");
        }
        Map<T, T> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            map.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return map;
    }

    /** array[index], or null when the array is null or the index is out of range. */
    public static <T> T get(T[] array, int index) {
        return get(array, index, null);
    }

    public static <T> T get(T[] array, int index, T def) {
        if (array == null || index < 0 || index >= array.length) return def;
        return array[index];
    }

    /** Consecutive chunks of size elements; the last one may be shorter. */
    public static <V> List<List<V>> partition(List<V> list, int size) {
        if (size < 1) throw new IllegalArgumentException("size must be at least 1");
        List<List<V>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }

    /** String.valueOf of each element; a null array gives null. */
    public static String[] toArrayString(Object[] values) {
        if (values == null) return null;
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }
}
