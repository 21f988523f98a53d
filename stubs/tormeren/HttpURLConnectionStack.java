// Stand-in for tormeren.HttpURLConnectionStack (outside HTTP library): runs an HttpRequest over java.net.HttpURLConnection.
// PATCH, which HttpURLConnection rejects, is sent as POST with the header "X-HTTP-Method-Override: PATCH".
package tormeren;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionStack {

    public int connectTimeout = 30_000;
    public int readTimeout = 60_000;

    public HttpURLConnectionStack() {
    }

    /** Synchronous; any status code is returned, not thrown. */
    public ResponseBody execute(HttpRequest request) throws IOException {
        String method = request.getMethod();
        String url = request.getUrl();
        RequestBody body = request.getBody();

        // A form on a body-less method goes into the query string.
        if (body instanceof FormBody
                && (method.equals("GET") || method.equals("DELETE") || method.equals("HEAD"))) {
            String query = ((FormBody) body).encoded();
            if (!query.isEmpty())
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            body = null;
        }

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        if (method.equals("PATCH")) {
            con.setRequestMethod("POST");
            con.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            con.setRequestMethod(method);
        }

        Headers headers = request.getHeaders();
        for (int i = 0; i < headers.size(); i++)
            con.addRequestProperty(headers.name(i), headers.value(i));

        try {
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", body.contentType());
                long length = body.contentLength();
                if (length >= 0 && !body.isChunked())
                    con.setFixedLengthStreamingMode(length);
                else
                    con.setChunkedStreamingMode(0);
                try (OutputStream out = con.getOutputStream()) {
                    body.writeTo(out);
                }
            }

            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null)
                in = new ByteArrayInputStream(new byte[0]);
            return new ResponseBody(code, in);
        } catch (IOException | RuntimeException e) {
            con.disconnect();
            throw e;
        }
    }
}
