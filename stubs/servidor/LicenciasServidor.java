// Stand-in for the vendor's licence server (payments.vendor.example, reached by api/PaymentsApi):
// a local JDK HttpServer on 127.0.0.1 that issues a bearer token on POST api/auth/login and always
// refuses api/activar and api/desactivar. Point the app at it with the system property
// movilpost.licencias.url (see PaymentsApi.baseUrl).
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LicenciasServidor {

    public static final String MENSAJE_RECHAZO = "Licencia no válida";

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> peticiones = Collections.synchronizedList(new ArrayList<>());

    /** port 0 picks a free port. */
    public LicenciasServidor(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::atender);
    }

    public LicenciasServidor start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address with a trailing slash, the value for movilpost.licencias.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** "METHOD path" of every request received, in order. */
    public List<String> peticiones() {
        synchronized (peticiones) {
            return new ArrayList<>(peticiones);
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            peticiones.add(ex.getRequestMethod() + " " + path);
            if (!"POST".equals(ex.getRequestMethod())) {
                DriveServidor.responder(ex, 405, mensaje("Método no permitido"));
                return;
            }
            Map<String, String> form = DriveServidor.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/api/auth/login":
                    // Any non-empty email and password gets a token here, and no account is looked
                    // up, whereas the vendor's server checks the credentials.
                    if (vacio(form.get("email")) || vacio(form.get("password"))) {
                        DriveServidor.responder(ex, 401, mensaje("Credenciales incorrectas"));
                        return;
                    }
                    String token = UUID.randomUUID().toString().replace("-", "");
                    // Tokens stay valid until this server stops. The expires_at sent back is never
                    // checked, so a token is still accepted after that hour, unlike the vendor's
                    // server, which stops accepting a token once its stated expiry has passed.
                    tokens.add(token);
                    String expira = java.time.Instant.now().plusSeconds(3600).toString();
                    DriveServidor.responder(ex, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token
                            + "\",\"expires_at\":\"" + expira + "\"}");
                    return;
                case "/api/activar":
                case "/api/desactivar":
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                        DriveServidor.responder(ex, 401, mensaje("No autenticado"));
                        return;
                    }
                    DriveServidor.responder(ex, 403, mensaje(MENSAJE_RECHAZO));
                    return;
                default:
                    DriveServidor.responder(ex, 404, mensaje("No encontrado"));
            }
        }
    }

    private static boolean vacio(String s) {
        return s == null || s.isEmpty();
    }

    private static String mensaje(String msg) {
        return "{\"message\":\"" + msg + "\"}";
    }

    /** Usage: LicenciasServidor [port]; prints the base address and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LicenciasServidor s = new LicenciasServidor(port).start();
        System.out.println(s.url());
    }
}
