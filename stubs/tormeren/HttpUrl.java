// Stand-in for tormeren.HttpUrl (outside HTTP library): a URL string with URL-encoded query parameters appended.
package tormeren;

public class HttpUrl {

    private final StringBuilder url;

    public HttpUrl(String url) {
        this.url = new StringBuilder(url);
    }

    public HttpUrl addQueryParameter(String name, String value) {
        url.append(url.indexOf("?") < 0 ? '?' : '&')
           .append(FormBody.encode(name)).append('=').append(FormBody.encode(value));
        return this;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
