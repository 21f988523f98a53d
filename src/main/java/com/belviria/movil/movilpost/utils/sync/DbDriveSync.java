/*
 * Syncs catalog files with a Google Drive folder named LDDATA. On first use it opens a Drive
 * client with a stored account token, then finds that folder or creates it and seeds it from the
 * drive assets. readFiles lists the folder's non-folder files into the sync list, and inputStream
 * downloads each one, exporting native spreadsheets as CSV. upload writes locally created products
 * as CSV into the upload file, appending to it if it exists. After the file is stored it deletes
 * the local products. The resulting upfile is then fed into syncFiles so the catalog list carries
 * its latest version.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.content.res.AssetManager;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.api.drive.GoogleDrive;
import com.belviria.movil.movilpost.modelo.Producto;

import tormeren.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import juno.io.IOUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class DbDriveSync extends DbSync {
    private final static String TAG=DbDriveSync.class.getSimpleName();
    private GoogleDrive drive;
    public boolean uploadDefaultFiles;
    private GoogleDrive.File dataDir;
    public GoogleDrive.File upfile;

    public GoogleDrive drive() throws Exception {
        // Uses the same instance lock as the synchronized getDataDir, so two first callers open
        // only one client; the lock is reentrant, so getDataDir may call this.
        synchronized (DbDriveSync.this) {
            if (drive == null) {
                open();
            }
            return drive;
        }
    }

    @Override
    public void open() throws Exception {
        // Builds a new client from the current token; drive() calls this only while no client
        // exists, so the client and its token are reused after that.
        Log.d(TAG, "open");
        GoogleAccountCredential account = GoogleAccountCredential.get("API_DRIVE");
        if (account == null) {
            throw new RuntimeException("Account no login");
        }
        final String access_token = account.getToken();
        Log.d(TAG, "access_token[***]");
        drive = new GoogleDrive(access_token);
    }

    @Override
    public InputStream inputStream(FileSync file) throws Exception {
        // Native spreadsheets have no downloadable bytes, so they are exported as text/csv; any
        // other file is downloaded as stored.
        if (file.mimeType.equals("application/vnd.google-apps.spreadsheet")) {
            return drive().export(file.id, "text/csv").in;
        } else {
            return drive().get(file.id).in;
        }
    }

    @Override
    public void readFiles() throws Exception {
        Log.d(TAG, "readFiles");
        // Clearing first makes the list mirror the folder's current contents.
        clear();
        GoogleDrive.FileList list = listFiles();
        for (GoogleDrive.File file : list.files) {
            add(new FileSync(file));
        }
    }

    private void uploadDefaultFiles(GoogleDrive.File dataDir) throws Exception {
        Log.d(TAG, "uploadDefaultFiles[" + dataDir + "]");
        // Left true so callers can tell the folder was created and seeded during this run; each
        // asset stream is closed by the try block after its upload.
        uploadDefaultFiles = true;
        final AssetManager assets = App.getAppContext().getAssets();
        for (String name : assets.list("drive")) {
            try (final InputStream in = assets.open("drive/" + name)) {
                drive().create(name, in, "application/octet-stream", dataDir.id);
            }
        }
    }

    public synchronized GoogleDrive.File getDataDir() throws Exception {
        // The folder is looked up once and cached; trashed folders are ignored, and when none
        // exists a new one is created and seeded with the default files.
        Log.d(TAG, "getDataDir");
        if (dataDir != null) {
            return dataDir;
        }
        dataDir = drive().find("name = 'LDDATA'"
                + " and mimeType = 'application/vnd.google-apps.folder'"
                + " and trashed = false");
        if (dataDir == null) {
            dataDir = drive().createFolder("LDDATA");
            uploadDefaultFiles(dataDir);
        }
        return dataDir;
    }

    public GoogleDrive.FileList listFiles() throws Exception {
        GoogleDrive.File dataDir = getDataDir();
        Log.d(TAG, "listFiles[" + dataDir + "]");
        return drive().list("'" + dataDir.id + "' in parents and mimeType != 'application/vnd.google-apps.folder' and trashed = false");
    }

    public GoogleDrive.File getFile(String name) throws Exception {
        GoogleDrive.File dataDir = getDataDir();
        // Returns null when no matching file is in the folder, which upload treats as "create a
        // new file".
        return drive().find("'" + dataDir.id + "' in parents and mimeType != 'application/vnd.google-apps.folder' and trashed = false and name = '" + name + "'");
    }

    @Override
    protected void upload() throws Exception {
        Log.d(TAG, "upload");
        final List<Producto> productos = Producto.listarPorOrigen("Local");
        // With nothing to upload, upfile keeps whatever value an earlier call left.
        if (productos.isEmpty()) {
            return;
        }
        String filename = TaskSync.upfilename();
        upfile = getFile(filename);

        try (ByteArrayOutputStream out = IOUtils.arrayOutputStream()) {
            final CSVPrinter printer = new CSVPrinter(new PrintWriter(out), CSVFormat.DEFAULT);
            // When the file exists, its current bytes are written into the buffer first, so the
            // update replaces it with old plus new rows; a new file starts with the CSV header
            // instead.
            final boolean isAppend = (upfile != null);
            if (isAppend) {
                drive().get(upfile.id).writeTo(out);
            } else {
                Producto.append_header_csv(printer);
            }
            Producto.append_records_csv(printer, productos);
            // The printer writes through a PrintWriter, so it must be flushed before the buffer's
            // bytes are read.
            printer.flush();
            if (isAppend) {
                RequestBody body = RequestBody.create("text/csv", out.toByteArray(), false);
                upfile = drive().update(upfile, body);
                Log.i(TAG, "update " + upfile.name + ":" + upfile.modifiedTime.getTime());
            } else {
                upfile = drive().create(filename, out.toByteArray(), "text/csv", getDataDir().id);
            }
            // Local products are deleted only after Drive accepted the create or update; any
            // failure is logged and rethrown with them still in place.
            Producto.eliminarTodoLocal();
            msg("Completando escritura");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<FileSync> syncFiles() throws Exception {
        if (upfile != null) {
            // Any entry with the upload file's id is swapped for a fresh one from upfile; the loop
            // stops right after removal, because iterating on after changing the list would fail.
            for (FileSync file : catalogos) {
                if (upfile.id.equals(file.id)) {
                    catalogos.remove(file);
                    break;
                }
            }
            catalogos.add(new FileSync(upfile));
        }
        return super.syncFiles();
    }

    @Override
    public String name() {
        return "drive";
    }
}
