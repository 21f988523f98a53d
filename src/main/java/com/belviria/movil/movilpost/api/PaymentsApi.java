/*
 * Builds the licensing server's form-encoded requests and runs them asynchronously through one
 * TormeRen client on top of the shared HttpClient. Activation and deactivation carry the "--login"
 * tag, so HttpClient first gets a token via login and adds it as a header. login itself returns
 * the raw response that HttpClient parses. getTokenInfo queries Google's token-info endpoint with
 * an ID token.
 */
package com.belviria.movil.movilpost.api;

import com.belviria.movil.movilpost.BuildConfig;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.Utils;

import tormeren.FormBody;
import tormeren.Headers;
import tormeren.TormeRen;
import tormeren.HttpRequest;
import tormeren.ResponseBody;

import juno.concurrent.Async;

import org.json.JSONObject;

public class PaymentsApi {

    private final static PaymentsApi INSTANCE = new PaymentsApi();

    final TormeRen cli;

    private PaymentsApi() {
        cli = new TormeRen(HttpClient.getHttpClient()).setDebug(false);
    }

    public static PaymentsApi get() {
        return INSTANCE;
    }

    public static String baseUrl(String url) {
        // The base can be overridden by the movilpost.licencias.url system property. Paths are
        // appended verbatim, so with a base ending in a slash callers pass a path such as
        // "api/activar" without a leading slash.
        return System.getProperty("movilpost.licencias.url", "https://payments.vendor.example/") + url;
    }

    public Async<ResponseBody> login() {
        FormBody params = new FormBody()
                .add("email", "no-reply@vendor.example")
                .add("password", "YOUR_PASSWORD_HERE");

        HttpRequest request = new HttpRequest("POST", baseUrl("api/auth/login"), params);
        return cli.async(request, ResponseBody.class);
    }

    public Async<JSONObject> activate(String key, String email, boolean isPromo) {
        AppPref pref = AppPref.get();
        // The stored device id is formatted by Utils.fMacAddr and sent as mac. Key and email are
        // trimmed, software_id is fixed at 3 and the promotions flag is sent as 1 or 0.
        FormBody params = new FormBody()
                .add("mac", Utils.fMacAddr(pref.deviceId()))
                .add("version", BuildConfig.VERSION_NAME)
                .add("licencia", key.trim())
                .add("software_id", 3)
                .add("correo", email.trim())
                .add("promociones", isPromo ? 1 : 0);

        HttpRequest request = new HttpRequest("POST", baseUrl("api/activar"), params);
        request.setHeaders(Headers.of("Accept", "application/json", "X-Requested-With", "XMLHttpRequest"));
        request.setTag("--login");
        return cli.async(request, JSONObject.class);
    }

    public Async<JSONObject> deactivate(String key) {
        FormBody params = new FormBody()
                .add("licencia", key.trim());

        HttpRequest request = new HttpRequest("POST", baseUrl("api/desactivar"), params);
        request.setHeaders(Headers.of("Accept", "application/json", "X-Requested-With", "XMLHttpRequest"));
        request.setTag("--login");
        return cli.async(request, JSONObject.class);
    }

    public Async<String> getTokenInfo(String token) {
        FormBody params = new FormBody()
                .add("id_token", token);

        // Untagged, so HttpClient attaches no licensing token to this request to Google.
        HttpRequest request = new HttpRequest("GET", "https://oauth2.googleapis.com/tokeninfo", params);
        return cli.async(request, String.class);
    }
}
