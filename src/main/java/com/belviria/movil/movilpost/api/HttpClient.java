/*
 * Process-wide HTTP stack that attaches an Authorization header to requests tagged "--login". The
 * first tagged request triggers a blocking login through PaymentsApi. The token fields from that
 * login are then cached on the single instance and reused for later tagged requests, while
 * untagged requests pass through unchanged.
 */
package com.belviria.movil.movilpost.api;

import tormeren.HttpRequest;
import tormeren.HttpURLConnectionStack;
import tormeren.ResponseBody;

import java.io.IOException;

import org.json.JSONObject;

public class HttpClient extends HttpURLConnectionStack {

    private static final HttpClient HTTP_CLIENT = new HttpClient();

    public static HttpClient getHttpClient() {
        return HTTP_CLIENT;
    }

    private HttpClient() {
    }

    @Override
    public ResponseBody execute(HttpRequest request) throws IOException {
        String tag = request.getTag();

        // Any non-IO failure while getting the token, such as a non-200 login or unparsable JSON,
        // is wrapped so callers only ever see IOException.
        if (tag.equals("--login")) {
            try {
                request.addHeader("Authorization", getAuthorization());
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        return super.execute(request);
    }

    public String token_type;
    public String access_token;
    public String expires_at;

    /**
     * Synchronized so concurrent tagged requests wait for one login instead of each starting their
     * own.
     */
    private synchronized String getAuthorization() throws Exception {
        if (token_type == null || access_token == null) {
            return auth();
        }

        return token_type + " " + access_token;
    }

    private String auth() throws Exception {
        try (ResponseBody res = PaymentsApi.get().login().await()) {
            if (res.code != 200) {
                throw new Exception("Server error code : " + res.code);
            }

            JSONObject data = new JSONObject(res.string());
            // optString never returns null, so after one successful login the null check in
            // getAuthorization stops triggering new logins.
            token_type = data.optString("token_type");
            access_token = data.optString("access_token");
            expires_at = data.optString("expires_at");

            return token_type + " " + access_token;
        }
    }

}
