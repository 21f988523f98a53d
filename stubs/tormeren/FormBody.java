// Stand-in for tormeren.FormBody (outside HTTP library): URL-encoded name/value pairs; the stack puts them in the query string on GET/DELETE/HEAD.
package tormeren;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FormBody extends RequestBody {

    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public FormBody() {
    }

    /** The value is turned into text with String.valueOf. */
    public FormBody add(String name, Object value) {
        names.add(name);
        values.add(String.valueOf(value));
        return this;
    }

    /** "a=1&b=x+y", UTF-8 URL-encoded. */
    public String encoded() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                sb.append('&');
            sb.append(encode(names.get(i))).append('=').append(encode(values.get(i)));
        }
        return sb.toString();
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public long contentLength() {
        return encoded().getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(encoded().getBytes(StandardCharsets.UTF_8));
    }
}
