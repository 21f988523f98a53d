// Stand-in for juno.io.IOUtils (outside library juno): stream helpers; only the members this app calls.
package juno.io;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils() {
    }

    /** Closes c, ignoring null and any error. */
    public static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
            // quiet by contract
        }
    }

    /** Copies everything from in to out; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }

    /** The rest of the stream as bytes; the stream is not closed. */
    public static byte[] readByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** The rest of the stream decoded as UTF-8; the stream is not closed. */
    public static char[] readCharArray(InputStream in) throws IOException {
        return readCharArray(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    static char[] readCharArray(Reader reader) throws IOException {
        CharArrayWriter out = new CharArrayWriter();
        reader.transferTo(out);
        return out.toCharArray();
    }

    public static ByteArrayOutputStream arrayOutputStream() {
        return new ByteArrayOutputStream();
    }
}
