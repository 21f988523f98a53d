// Stand-in for Google Drive v3 (www.googleapis.com, reached by api/drive/GoogleDrive): a local JDK
// HttpServer on 127.0.0.1 that keeps the files in a folder. A sub-folder is a Drive folder and a
// file is a Drive file; a file named "<name>.gsheet" holds CSV and stands for a Google spreadsheet
// "<name>" (export as text/csv only). Ids are the path relative to the folder, base64url-encoded.
// It answers list (q filter), multipart create and update (PATCH sent as POST with
// X-HTTP-Method-Override), download (alt=media), export and delete, and only for the bearer token
// it was given. Nothing is ever trashed. Point the app at it with the system property
// movilpost.drive.url (see GoogleDrive.url).
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveServidor {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    public static final String SPREADSHEET = "application/vnd.google-apps.spreadsheet";
    private static final String SHEET_EXT = ".gsheet";

    private final HttpServer server;
    private final File raiz;
    private final String token;

    /** port 0 picks a free port; token is the only bearer token accepted. */
    public DriveServidor(File raiz, String token, int port) throws IOException {
        this.raiz = raiz.getCanonicalFile();
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::atender);
    }

    public DriveServidor start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base address with a trailing slash, the value for movilpost.drive.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());

            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            try {
                if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    listar(ex, query.get("q"));
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                    crear(ex);
                } else if (path.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
                    actualizar(ex, archivo(path.substring("/upload/drive/v3/files/".length())));
                } else if (path.equals("/drive/v3/files/trash") && method.equals("DELETE")) {
                    // Drive answers emptyTrash with 204 after removing the trashed files; this
                    // stub never trashes anything, so it only answers 204.
                    responder(ex, 204, null, null);
                } else if (path.endsWith("/export") && method.equals("GET")) {
                    File f = archivo(path.substring("/drive/v3/files/".length(), path.length() - "/export".length()));
                    // Drive can also export a spreadsheet to other types such as PDF or xlsx; this
                    // stub serves only text/csv and answers 400 for the rest.
                    if (!f.getName().endsWith(SHEET_EXT) || !"text/csv".equals(query.get("mimeType")))
                        error(ex, 400, "Export only supports Docs Editors files as text/csv.");
                    else responder(ex, 200, "text/csv", Files.readAllBytes(f.toPath()));
                } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                    File f = archivo(path.substring("/drive/v3/files/".length()));
                    // The fields parameter is ignored and all metadata is sent, while Drive by
                    // default returns only a few fields such as id, name and mimeType.
                    if (!"media".equals(query.get("alt"))) responder(ex, 200, json(f).toString());
                    else if (f.isDirectory() || f.getName().endsWith(SHEET_EXT))
                        error(ex, 403, "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
                    else responder(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else if (path.startsWith("/drive/v3/files/") && method.equals("DELETE")) {
                    borrar(archivo(path.substring("/drive/v3/files/".length())));
                    responder(ex, 204, null, null);
                } else {
                    error(ex, 404, "Not Found");
                }
            } catch (IllegalArgumentException e) {
                error(ex, 400, e.getMessage());
            } catch (FileNotFoundException e) {
                error(ex, 404, "File not found: " + e.getMessage());
            } catch (IllegalStateException e) {
                error(ex, 409, e.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------- files

    private String id(File f) {
        String rel = raiz.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        // Ids come from the path, so a renamed file gets a new id here, where Drive keeps the id
        // on rename; the root's id is literally root, not a generated one.
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    /** The file of an id; a path escaping the folder or a missing file throws. */
    private File archivo(String id) throws IOException {
        File f = raiz;
        if (!id.equals("root")) {
            String rel;
            try {
                rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new FileNotFoundException(id);
            }
            f = new File(raiz, rel).getCanonicalFile();
        }
        if (!f.toPath().startsWith(raiz.toPath()) || !f.exists()) throw new FileNotFoundException(id);
        return f;
    }

    private static String nombre(File f) {
        String n = f.getName();
        return n.endsWith(SHEET_EXT) ? n.substring(0, n.length() - SHEET_EXT.length()) : n;
    }

    private static String mimeType(File f) {
        if (f.isDirectory()) return FOLDER;
        if (f.getName().endsWith(SHEET_EXT)) return SPREADSHEET;
        String n = f.getName().toLowerCase();
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".properties") || n.endsWith(".eti") || n.endsWith(".headers")) return "text/plain";
        return "application/octet-stream";
    }

    private JSONObject json(File f) {
        String fecha = Instant.ofEpochMilli(f.lastModified()).toString();
        JSONObject o = new JSONObject();
        try {
            // createdTime repeats the last-modified time and trashed is always false, whereas
            // Drive keeps the creation time apart.
            o.put("kind", "drive#file").put("id", id(f)).put("name", nombre(f)).put("mimeType", mimeType(f))
                    .put("trashed", false).put("createdTime", fecha).put("modifiedTime", fecha);
            int punto = f.getName().lastIndexOf('.');
            if (f.isFile() && punto > 0 && !f.getName().endsWith(SHEET_EXT))
                o.put("fileExtension", f.getName().substring(punto + 1));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private void todos(File dir, List<File> out) {
        File[] hijos = dir.listFiles();
        if (hijos == null) return;
        Arrays.sort(hijos);
        for (File h : hijos) {
            out.add(h);
            if (h.isDirectory()) todos(h, out);
        }
    }

    private void borrar(File f) throws IOException {
        if (f.equals(raiz)) throw new IllegalArgumentException("The root folder cannot be deleted.");
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) borrar(h);
        Files.delete(f.toPath());
    }

    // ---------------------------------------------------------------------------------- calls

    private void listar(HttpExchange ex, String q) throws IOException {
        List<String[]> condiciones = filtro(q == null ? "" : q);
        List<File> files = new ArrayList<>();
        todos(raiz, files);
        JSONArray array = new JSONArray();
        for (File f : files) {
            if (cumple(f, condiciones)) array.put(json(f));
        }
        // Every match comes back in one response: pageSize and pageToken are ignored and no
        // nextPageToken is sent, unlike Drive, which pages its results.
        String body = "{\"kind\":\"drive#fileList\",\"incompleteSearch\":false,\"files\":" + array + "}";
        responder(ex, 200, body);
    }

    private void crear(HttpExchange ex) throws IOException {
        List<byte[]> partes = multipart(ex);
        JSONObject meta = meta(partes.get(0));
        JSONArray parents = meta.optJSONArray("parents");
        File padre = archivo(parents == null || parents.length() == 0 ? "root" : parents.optString(0));
        String mime = meta.optString("mimeType", "");
        File f = nuevoArchivo(padre, meta.optString("name", ""), SPREADSHEET.equals(mime));
        if (FOLDER.equals(mime)) {
            if (!f.mkdir()) throw new IOException("mkdir " + f);
        } else {
            Files.write(f.toPath(), partes.size() > 1 ? partes.get(1) : new byte[0]);
        }
        responder(ex, 200, json(f).toString());
    }

    private void actualizar(HttpExchange ex, File f) throws IOException {
        List<byte[]> partes = multipart(ex);
        JSONObject meta = meta(partes.get(0));
        if (partes.size() > 1) {
            if (f.isDirectory()) throw new IllegalArgumentException("A folder has no content.");
            Files.write(f.toPath(), partes.get(1));
        }
        // Only a changed name is applied from the metadata; addParents and removeParents, which
        // Drive uses to move a file, are ignored here.
        String name = meta.optString("name", nombre(f));
        if (!name.equals(nombre(f))) {
            File nuevo = nuevoArchivo(f.getParentFile(), name, f.getName().endsWith(SHEET_EXT));
            Files.move(f.toPath(), nuevo.toPath());
            f = nuevo;
        }
        responder(ex, 200, json(f).toString());
    }

    private static File nuevoArchivo(File padre, String name, boolean sheet) {
        // Drive allows slashes in names and several files of the same name in one folder; this
        // stub rejects such names with 400 and a duplicate with 409.
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
            throw new IllegalArgumentException("Invalid name '" + name + "'");
        File f = new File(padre, sheet ? name + SHEET_EXT : name);
        if (f.exists()) throw new IllegalStateException("'" + name + "' already exists in this folder.");
        return f;
    }

    private static JSONObject meta(byte[] parte) {
        try {
            return new JSONObject(new String(parte, StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("Invalid metadata: " + e.getMessage());
        }
    }

    /** The parts of a multipart/related body, in order, without their headers. */
    private static List<byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        // Only multipart/related bodies are read, so simple (uploadType=media) and resumable
        // uploads, which Drive also takes, fail here with 400.
        if (type == null || !type.startsWith("multipart/related") || b < 0)
            throw new IllegalArgumentException("Expected multipart/related with a boundary.");
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] cierre = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> partes = new ArrayList<>();
        int i = indexOf(body, delim, 0);
        while (i >= 0) {
            int inicio = i + delim.length;
            if (inicio + 1 < body.length && body[inicio] == '-' && body[inicio + 1] == '-') break;
            int cabecera = indexOf(body, sep, inicio);
            int fin = indexOf(body, cierre, inicio);
            if (cabecera < 0 || fin < 0 || cabecera > fin) throw new IllegalArgumentException("Malformed multipart body.");
            partes.add(Arrays.copyOfRange(body, cabecera + sep.length, fin));
            i = fin + 2;
        }
        if (partes.isEmpty()) throw new IllegalArgumentException("Missing metadata part.");
        return partes;
    }

    private static int indexOf(byte[] data, byte[] pat, int desde) {
        outer:
        for (int i = desde; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------- q

    /**
     * The terms of q joined by "and": {field, operator, value}. Fields name, mimeType, trashed and
     * "'id' in parents"; operators =, != and contains (name only).
     */
    private static List<String[]> filtro(String q) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = null;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (sb != null) {
                if (c == '\\' && i + 1 < q.length()) sb.append(q.charAt(++i));
                else if (c == '\'') { tokens.add("'" + sb); sb = null; }
                else sb.append(c);
            } else if (c == '\'') {
                sb = new StringBuilder();
            } else if (!Character.isWhitespace(c)) {
                int j = i;
                while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && q.charAt(j) != '\'') j++;
                tokens.add(q.substring(i, j));
                i = j - 1;
            }
        }
        if (sb != null) throw new IllegalArgumentException("Invalid Value: unterminated string in q");
        List<String[]> terms = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i += 4) {
            // q accepts only terms joined by and; or, not, parentheses and other fields Drive
            // understands, such as modifiedTime, give 400 here.
            if (i + 2 >= tokens.size() || (i + 3 < tokens.size() && !tokens.get(i + 3).equalsIgnoreCase("and")))
                throw new IllegalArgumentException("Invalid Value: q '" + q + "'");
            String a = tokens.get(i), op = tokens.get(i + 1), v = tokens.get(i + 2);
            if (a.startsWith("'") && op.equals("in") && v.equals("parents")) terms.add(new String[]{"parents", "in", a.substring(1)});
            else if ((a.equals("name") || a.equals("mimeType")) && (op.equals("=") || op.equals("!=")) && v.startsWith("'")) terms.add(new String[]{a, op, v.substring(1)});
            else if (a.equals("name") && op.equals("contains") && v.startsWith("'")) terms.add(new String[]{a, op, v.substring(1)});
            else if (a.equals("trashed") && (op.equals("=") || op.equals("!=")) && (v.equals("true") || v.equals("false"))) terms.add(new String[]{a, op, v});
            else throw new IllegalArgumentException("Invalid Value: q term '" + a + " " + op + " " + v + "'");
        }
        return terms;
    }

    private boolean cumple(File f, List<String[]> terms) {
        for (String[] t : terms) {
            String valor;
            switch (t[0]) {
                case "parents": valor = id(f.getParentFile()); break;
                case "name": valor = nombre(f); break;
                case "mimeType": valor = mimeType(f); break;
                default: valor = "false";
            }
            boolean ok;
            switch (t[1]) {
                case "contains": ok = valor.contains(t[2]); break;
                case "!=": ok = !valor.equals(t[2]); break;
                default: ok = valor.equals(t[2]);
            }
            if (!ok) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------- http

    /** Name/value pairs of a URL-encoded query or form; null gives an empty map. */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String par : raw.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void error(HttpExchange ex, int code, String msg) throws IOException {
        String json = JSONObject.quote(msg);
        // The errors entry holds only a message, without the domain and reason that Drive puts
        // there.
        String body = "{\"error\":{\"code\":" + code + ",\"message\":" + json + ",\"errors\":[{\"message\":" + json + "}]}}";
        responder(ex, code, body);
    }

    static void responder(HttpExchange ex, int code, String json) throws IOException {
        responder(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: DriveServidor folder token [port]; prints the base address and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        DriveServidor s = new DriveServidor(new File(args[0]), args[1], port).start();
        System.out.println(s.url());
    }
}
