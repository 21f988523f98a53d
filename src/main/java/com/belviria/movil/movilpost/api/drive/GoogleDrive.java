/*
 * Wraps Drive v3 REST calls in a small client. Each operation builds an HttpRequest carrying a
 * bearer header read from access_token, and sends it through execute, which checks the status code
 * and closes the response when that check fails. JSON replies are parsed into the nested File or
 * FileList types. Every create and update overload funnels into one multipart request: the first
 * part is JSON metadata and an optional second part is the content. Downloads either return an
 * open ResponseBody or copy it into a local file.
 */
package com.belviria.movil.movilpost.api.drive;

import android.util.Log;

import tormeren.FormBody;
import tormeren.Headers;
import tormeren.TormeRen;
import tormeren.HttpRequest;
import tormeren.HttpUrl;
import tormeren.MultipartBody;
import tormeren.RequestBody;
import tormeren.ResponseBody;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import juno.io.IOUtils;
import juno.util.Func;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDrive {

    /**
     * Read through getAccessToken each time a request is built, so setAccesstoken takes effect on
     * the next call without a new client.
     */
    public String access_token;
    /**
     * Shared HTTP client. Its debug flag decides whether log writes response bodies to the Android
     * log, and here it starts switched off.
     */
    public TormeRen cli = TormeRen.get().setDebug(false);

    public GoogleDrive(String access_token) {

        this.access_token = access_token;
    }

    public String getAccessToken() {

        return access_token;
    }

    public void setAccesstoken(String access_token) {

        this.access_token = access_token;
    }

    // --------------------------------------------------------------------------------------------

    /**
     * The system property movilpost.drive.url replaces the Google address, e.g. for a local server.
     */
    public static String url(String path) {

        // path is appended with no separator, so it must not start with a slash:
        // url("drive/v3/files") gives SITE_URL followed directly by "drive/v3/files", and SITE_URL
        // already ends in "/".
        return System.getProperty("movilpost.drive.url", GoogleOAuth.SITE_URL) + path;
    }

    /**
     * Returns its argument unchanged so it can wrap a response string inline, as upload, list and
     * update do.
     */
    public String log(String result) {

        if (cli.isDebug())
            Log.w("APIGoogleDrive", result);
        return result;
    }

    /**
     * Puts the arguments into a JSON array in order. Callers cast the parents varargs to Object[]
     * so each id becomes its own element instead of one nested array.
     */
    public JSONArray array(Object... args) {

        JSONArray array = new JSONArray();
        for (Object arg : args)
            array.put(arg);
        return array;
    }

    // --------------------------------------------------------------------------------------------

    public ResponseBody execute(HttpRequest request, int expectedCode) throws Exception {

        // Declared outside the try so the catch can close a response that arrived with the wrong
        // code.
        ResponseBody response = null;
        try {
            response = cli.execute(request);
            // Any status other than the expected one fails, including other 2xx codes. The body
            // text goes into the message: a 404 gives "Server error 404" followed by the server's
            // reply.
            if (response.code != expectedCode)
                throw new Exception("Server error " + response.code + "\n" + response.string());
            // On success the caller owns the open response and must close it, which the
            // try-with-resources blocks and .close() calls below do.
            return response;
        }
        catch (Exception e) {
            // response is still null when cli.execute itself threw, so only a received response is
            // closed before the exception is rethrown.
            if (response != null)
                response.close();
            throw e;
        }
    }

    public ResponseBody execute(HttpRequest request) throws Exception {

        // Expects 200. Uploads, downloads and listing use this overload, while delete and
        // emptyTrash pass 204 instead.
        return execute(request, 200);
    }

    // --------------------------------------------------------------------------------------------

    public File upload(RequestBody body, String uploadType) throws Exception {

        // uploadType tells Drive how to read the body, and fields limits the reply to the
        // properties File's JSON constructor reads.
        HttpUrl url = new HttpUrl(url("upload/drive/v3/files"))
            .addQueryParameter("uploadType", uploadType)
            .addQueryParameter("fields", File.fields);

        HttpRequest request = new HttpRequest("POST", url, body);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        // The response is closed by try-with-resources after its string has been read and parsed.
        try (ResponseBody response = execute(request)) {
            return new File(log(response.string()));
        }
    }

    public File create(JSONObject metaData, RequestBody content) throws Exception {

        // Metadata goes first as a JSON part. toString(1) indents it by one space per level.
        RequestBody part_0 = RequestBody.create("application/json; charset=UTF-8", metaData.toString(1));

        MultipartBody body = new MultipartBody().addBody(part_0);
        // With no content, as in createFolder, the request carries only the metadata part.
        if (content != null)
            body.addBody(content);

        return upload(body, "multipart");
    }

    public File create(String name, RequestBody content, String... parents) throws Exception {

        JSONObject metaData = new JSONObject();
        metaData.put("name", name);
        // The metadata mimeType is taken from the content body itself, so content must not be null
        // in this overload.
        metaData.put("mimeType", content.contentType(Charset.defaultCharset()));
        // Both null and empty parents leave the key out of the metadata.
        if (parents != null && parents.length != 0)
            metaData.put("parents", array((Object[]) parents));

        return create(metaData, content);
    }

    public File create(String name, java.io.File file, String mimeType, String... parents) throws Exception {

        RequestBody content = RequestBody.create(mimeType, file, false);
        return create(name, content, parents);
    }

    public File create(String name, byte[] content, String mimeType, String... parents) throws Exception {

        RequestBody body = RequestBody.create(mimeType, content, false);
        return create(name, body, parents);
    }

    public File create(String name, InputStream stream, String mimeType, String... parents) throws Exception {

        // Reads the whole stream into memory, then follows the byte-array path.
        return create(name, IOUtils.readByteArray(stream), mimeType, parents);
    }

    public File createFolder(String name, String... parents) throws Exception {

        JSONObject metaData = new JSONObject();
        metaData.put("name", name);
        // This mime type is what makes the new entry a folder; main searches for folders with the
        // same value.
        metaData.put("mimeType", "application/vnd.google-apps.folder");
        if (parents != null && parents.length != 0)
            metaData.put("parents", array((Object[]) parents));

        return create(metaData, null);
    }

    // --------------------------------------------------------------------------------------------

    public void delete(String id) throws Exception {

        // A successful delete answers 204 with no body, so the response is only closed.
        HttpRequest request = new HttpRequest("DELETE", url("drive/v3/files/") + id);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        execute(request, 204).close();
    }

    public void emptyTrash() throws Exception {

        // Also expects 204 and reads nothing from the response.
        HttpRequest request = new HttpRequest("DELETE", url("drive/v3/files/trash"));
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        execute(request, 204).close();
    }

    // --------------------------------------------------------------------------------------------

    public ResponseBody export(String id, String mimeType) throws Exception {

        // The target format goes in a mimeType form field attached to the GET request.
        FormBody body = new FormBody().add("mimeType", mimeType);

        HttpRequest request = new HttpRequest("GET", url("drive/v3/files/") + id + "/export", body);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        // Returns the open response; the caller must close it, as the file overload below does.
        return execute(request);
    }

    public void export(String id, java.io.File file, String mimeType) throws Exception {

        // The output file is opened before the request is sent, so a failing request still leaves
        // the file created or truncated. Resources close in reverse order, body first and then the
        // stream.
        try ( FileOutputStream stream = new FileOutputStream(file); ResponseBody body = export(id, mimeType) ) {
            body.writeTo(stream);
        }
    }

    public ResponseBody get(String id) throws Exception {

        // alt=media asks Drive for the file's bytes instead of its metadata.
        FormBody body = new FormBody().add("alt", "media");

        HttpRequest request = new HttpRequest("GET", url("drive/v3/files/") + id, body);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        return execute(request);
    }

    public void get(String id, java.io.File file) throws Exception {

        try ( FileOutputStream stream = new FileOutputStream(file); ResponseBody body = get(id) ) {
            body.writeTo(stream);
        }
    }

    // --------------------------------------------------------------------------------------------

    public FileList list(String query) throws Exception {

        // fields restricts the reply to what FileList and File parse. q is a Drive search
        // expression, like the ones main builds.
        FormBody body = new FormBody()
            .add("fields", FileList.fields)
            .add("q", query);

        HttpRequest request = new HttpRequest("GET", url("drive/v3/files"), body);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken(), "Accept", "application/json"));

        try (ResponseBody response = execute(request)) {
            return new FileList(log(response.string()));
        }
    }

    public File find(String query) throws Exception {

        FileList files = list(query);
        // Keeps only the first match in server order, and returns null when nothing matches.
        return (files.files.length == 0) ? null : files.files[0];
    }

    public File findOrFail(String query) throws Exception {

        File file = find(query);
        // Turns the null from find into an exception for callers that require a match.
        if (file == null)
            throw new Exception("File no found");
        return file;
    }

    // --------------------------------------------------------------------------------------------

    public File moveToTrash(String id, boolean trashed) throws Exception {

        // true moves the file to trash and false restores it. Only this property is sent, with no
        // content part.
        JSONObject metaData = new JSONObject().put("trashed", trashed);
        return update(id, metaData, null);
    }

    public File update(String id, RequestBody content, String uploadType) throws Exception {

        // Same endpoint shape as upload, but with the id in the path and sent as a PATCH, so only
        // the given metadata and content change.
        HttpUrl url = new HttpUrl(url("upload/drive/v3/files/") + id)
            .addQueryParameter("uploadType", uploadType)
            .addQueryParameter("fields", File.fields);

        HttpRequest request = new HttpRequest("PATCH", url.toString(), content);
        request.setHeaders(Headers.of("Authorization", "Bearer " + getAccessToken()));

        try (ResponseBody response = execute(request)) {
            return new File(log(response.string()));
        }
    }

    public File update(String id, JSONObject metaData, RequestBody content) throws Exception {

        RequestBody part_0 = RequestBody.create("application/json; charset=UTF-8", metaData.toString(1));

        MultipartBody body = new MultipartBody().addBody(part_0);
        if (content != null)
            body.addBody(content);

        return update(id, body, "multipart");
    }

    public File update(File file, RequestBody content) throws Exception {

        // Copies name, mimeType and trashed from the object, so edits made to those fields are
        // written back; no other fields are sent.
        JSONObject metaData = new JSONObject()
            .put("name", file.name)
            .put("mimeType", file.mimeType)
            .put("trashed", file.trashed);

        return update(file.id, metaData, content);
    }

    // --------------------------------------------------------------------------------------------

    public static class File {

        /**
         * Must include every key the JSON constructor reads with getString, or parsing a reply
         * throws.
         */
        private final static String fields = "kind,id,name,mimeType,fileExtension,trashed,createdTime,modifiedTime";
        /**
         * The static block below sets UTC once, so every parseDate call reads the times as UTC.
         */
        private final static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        static {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public String kind;
        public String id;
        public String name;
        public String mimeType;
        public String fileExtension;
        public boolean trashed;
        public Date createdTime;
        public Date modifiedTime;

        public File() {

        }

        public File(JSONObject data) throws Exception {

            // kind, id, name, mimeType and both times are required because getString throws when a
            // key is absent. fileExtension falls back to empty and trashed to false.
            this.kind = data.getString("kind");
            this.id = data.getString("id");
            this.name = data.getString("name");
            this.mimeType = data.getString("mimeType");
            this.fileExtension = data.optString("fileExtension", "");
            this.trashed = data.optBoolean("trashed");
            this.createdTime = parseDate(data.getString("createdTime"));
            this.modifiedTime = parseDate(data.getString("modifiedTime"));
        }

        public File(String data) throws Exception {

            this(new JSONObject(data));
        }

        private static Date parseDate(String source) throws Exception {

            // Swaps 'T' for a space and drops 'Z' to fit the pattern above, which reads UTC.
            // parse(String) ignores trailing fractional seconds.
            source = source.replace("T", " ").replace("Z", "");
            return df.parse(source);
        }

        @Override
        public String toString() {

            return "File{kind='" + kind + "', id='" + id + "', name='" + name + "', mimeType='"
                + mimeType + "', fileExtension='" + fileExtension + "', trashed=" + trashed
                + ", createdTime='" + createdTime  + "', modifiedTime='" + modifiedTime  + "'}";
        }

    } // File

    /**
     * Parsed result of list. The no-arg constructor gives an empty files array, so files is not
     * null after either constructor.
     */
    public static class FileList {

        private final static String fields = "kind,incompleteSearch,files(kind,id,name,mimeType,fileExtension,trashed,createdTime,modifiedTime)";

        public String kind;
        public boolean incompleteSearch;
        public File[] files;

        public FileList() {

            this.files = new File[0];
        }

        public FileList(JSONObject data) throws Exception {

            this.kind = data.getString("kind");
            // getBoolean makes incompleteSearch required, which is why fields requests it.
            this.incompleteSearch = data.getBoolean("incompleteSearch");
            JSONArray files = data.getJSONArray("files");
            this.files = new File[files.length()];
            // Each entry goes through File's JSON constructor, so one entry missing a required key
            // fails the whole list.
            for (int i = 0; i < files.length(); i++) {
                this.files[i] = new File(files.getJSONObject(i));
            }
        }

        public FileList(String data) throws Exception {

            this(new JSONObject(data));
        }

        /**
         * Linear scan that returns the first file the filter accepts, or null when none does.
         */
        public File find(Func<File, Boolean> filter) {

            for (File file : this.files) {
                if (filter.call(file))
                    return file;
            }
            return null;
        }

        public ArrayList<File> list(Func<File, Boolean> filter) {

            ArrayList<File> list = new ArrayList<>();
            for (File file : this.files) {
                if (filter.call(file))
                    list.add(file);
            }
            return list;
        }

        /**
         * Same selection as list, copied into an array of exactly that size.
         */
        public File[] array(Func<File, Boolean> filter) {

            ArrayList<File> list = list(filter);
            return list.toArray(new File[0]);
        }

    } // FileList

    // --------------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {

        // Runs a round trip: find or create the folder, find or upload the CSV, download it into
        // the local file, then upload a copy under a new name.
        System.out.println("GoogleDrive.main");

        String access_token = "YOUR_ACCESS_TOKEN";
        GoogleDrive drive = new GoogleDrive(access_token);

        java.io.File file = new java.io.File("downloads/productos.csv");

        File folder = drive.find("name = 'LDDATA' and mimeType = 'application/vnd.google-apps.folder' and trashed = false");
        System.out.println("folder: " + folder);
        if (folder == null)
            folder = drive.createFolder("LDDATA");

        // Matches by name fragment among the folder's children by id, and excludes subfolders.
        File data = drive.find("name contains 'productos' and '" + folder.id + "' in parents and mimeType != 'application/vnd.google-apps.folder'");
        if (data == null)
            data = drive.create(file.getName(), file, "text/csv", folder.id);

        // Google-native document types have no stored bytes, so they go through export; any other
        // file downloads directly.
        if (data.mimeType.startsWith("application/vnd.google-apps.")) {
            drive.export(data.id, file, "text/csv");
        } else {
            drive.get(data.id, file);
        }

        // The name comes from the current epoch milliseconds, so each run adds a new file instead
        // of replacing one.
        drive.create(System.currentTimeMillis() + ".csv", file, "text/csv", folder.id);
    }
}
