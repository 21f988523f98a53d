// Stand-in for tormeren.TormeRen (outside HTTP library): the client; sends every request through its stack and converts bodies.
package tormeren;

import android.util.Log;

import juno.concurrent.Async;
import juno.concurrent.AsyncTask;

import tormeren.convert.ConvertFactory;

public class TormeRen {

    private static TormeRen shared;

    private final HttpURLConnectionStack stack;
    private final ConvertFactory convertFactory = new ConvertFactory() {};
    private boolean debug;

    public TormeRen(HttpURLConnectionStack stack) {
        this.stack = stack;
    }

    /** Shared client over a default HttpURLConnectionStack. */
    public static synchronized TormeRen get() {
        if (shared == null)
            shared = new TormeRen(new HttpURLConnectionStack());
        return shared;
    }

    public TormeRen setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    /** Synchronous call; non-2xx statuses are returned, not thrown. */
    public ResponseBody execute(HttpRequest request) throws java.io.IOException {
        if (debug)
            Log.d("TormeRen", "--> " + request);
        ResponseBody response = stack.execute(request);
        if (debug)
            Log.d("TormeRen", "<-- " + response.code + " " + request);
        return response;
    }

    /**
     * The call runs when the returned Async runs; its result is the body converted to type:
     * ResponseBody (left open for the caller), String, org.json.JSONObject, or through the factory.
     */
    public <T> Async<T> async(final HttpRequest request, final Class<T> type) {
        return new AsyncTask<T>(() -> convertFactory.newResponseBodyConvert(type).convert(execute(request)));
    }
}
