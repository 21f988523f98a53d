// Stand-in for tormeren.MultipartBody (outside HTTP library): a multipart/related body (Drive's uploadType=multipart), parts in the order added, each with its own Content-Type.
package tormeren;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartBody extends RequestBody {

    private final String boundary = "tormeren-" + UUID.randomUUID();
    private final List<RequestBody> parts = new ArrayList<>();

    public MultipartBody() {
    }

    public MultipartBody addBody(RequestBody part) {
        parts.add(part);
        return this;
    }

    @Override
    public String contentType() {
        return "multipart/related; boundary=" + boundary;
    }

    private byte[] partHeader(RequestBody part) {
        return ("--" + boundary + "\r\nContent-Type: " + part.contentType() + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] closing() {
        return ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public long contentLength() {
        long total = closing().length;
        for (RequestBody part : parts) {
            long len = part.contentLength();
            if (len < 0)
                return -1;
            total += partHeader(part).length + len + 2;
        }
        return total;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (RequestBody part : parts) {
            out.write(partHeader(part));
            part.writeTo(out);
            out.write('\r');
            out.write('\n');
        }
        out.write(closing());
    }
}
