// Stand-in for tormeren.HttpRequest (outside HTTP library): method, URL, optional body, headers and a tag; only what this app calls.
package tormeren;

public class HttpRequest {

    private final String method;
    private final String url;
    private final RequestBody body;
    private Headers headers = new Headers();
    private String tag = "";

    public HttpRequest(String method, String url) {
        this(method, url, null);
    }

    public HttpRequest(String method, String url, RequestBody body) {
        this.method = method.toUpperCase(java.util.Locale.ROOT);
        this.url = url;
        this.body = body;
    }

    public HttpRequest(String method, HttpUrl url, RequestBody body) {
        this(method, url.toString(), body);
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public RequestBody getBody() {
        return body;
    }

    public Headers getHeaders() {
        return headers;
    }

    /** Replaces all headers with a copy of the given ones. */
    public HttpRequest setHeaders(Headers headers) {
        this.headers = new Headers().addAll(headers);
        return this;
    }

    public HttpRequest addHeader(String name, String value) {
        headers.add(name, value);
        return this;
    }

    /** Never null: "" when no tag was set. */
    public String getTag() {
        return tag;
    }

    public HttpRequest setTag(String tag) {
        this.tag = tag == null ? "" : tag;
        return this;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
