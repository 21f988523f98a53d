// Stand-in for tormeren.RequestBody (outside HTTP library): a typed request body written to the connection; only what this app calls.
package tormeren;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class RequestBody {

    /** Media type, sent as Content-Type (e.g. "text/csv"). */
    public abstract String contentType();

    /** Byte count, or -1 when unknown. */
    public abstract long contentLength();

    public abstract void writeTo(OutputStream out) throws IOException;

    /** True asks the stack to send this body with chunked transfer instead of a Content-Length. */
    public boolean isChunked() {
        return false;
    }

    /** The media type given to create; the charset is not appended. */
    public String contentType(Charset charset) {
        return contentType();
    }

    public static RequestBody create(String contentType, String content) {
        return create(contentType, content.getBytes(StandardCharsets.UTF_8), false);
    }

    /** chunked: send with chunked transfer encoding instead of a fixed length. */
    public static RequestBody create(final String contentType, final byte[] content, final boolean chunked) {
        return new RequestBody() {
            @Override public String contentType() { return contentType; }
            @Override public long contentLength() { return content.length; }
            @Override public boolean isChunked() { return chunked; }
            @Override public void writeTo(OutputStream out) throws IOException { out.write(content); }
        };
    }

    /** The file is read when the body is written. chunked as above. */
    public static RequestBody create(final String contentType, final File file, final boolean chunked) {
        return new RequestBody() {
            @Override public String contentType() { return contentType; }
            @Override public long contentLength() { return file.length(); }
            @Override public boolean isChunked() { return chunked; }
            @Override public void writeTo(OutputStream out) throws IOException {
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
            }
        };
    }
}
