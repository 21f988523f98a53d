// Stand-in for tormeren.ResponseBody (outside HTTP library): the status code and the open body stream of a response (error bodies included).
package tormeren;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ResponseBody implements Closeable {

    /** HTTP status. */
    public final int code;
    /** Raw body; closing it releases the connection. */
    public final InputStream in;

    public ResponseBody(int code, InputStream in) {
        this.code = code;
        this.in = in;
    }

    /** Reads the whole body as UTF-8 text and closes it. */
    public String string() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Copies the rest of the body to out and closes the body; out stays open. */
    public void writeTo(OutputStream out) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            close();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
