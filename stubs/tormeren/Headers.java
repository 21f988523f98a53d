// Stand-in for tormeren.Headers (outside HTTP library): an ordered list of request header pairs; only what this app calls.
package tormeren;

import java.util.ArrayList;
import java.util.List;

public class Headers {

    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public Headers() {
    }

    /** Pairs: of("Accept", "application/json", "X-A", "b"). */
    public static Headers of(String... namesAndValues) {
        if (namesAndValues.length % 2 != 0)
            throw new IllegalArgumentException("Expected name/value pairs");
        Headers headers = new Headers();
        for (int i = 0; i < namesAndValues.length; i += 2)
            headers.add(namesAndValues[i], namesAndValues[i + 1]);
        return headers;
    }

    public Headers add(String name, String value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Headers addAll(Headers other) {
        for (int i = 0; i < other.size(); i++)
            add(other.name(i), other.value(i));
        return this;
    }

    public int size() {
        return names.size();
    }

    public String name(int i) {
        return names.get(i);
    }

    public String value(int i) {
        return values.get(i);
    }
}
