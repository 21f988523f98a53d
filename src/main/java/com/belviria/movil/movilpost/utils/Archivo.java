/*
 * Central place for the app's file locations and file chores: it resolves the public and private
 * files and cache directories, builds paths from parts, creates missing directories on demand,
 * reads and writes text, deletes trees, and copies a finished file into shared Documents storage.
 * Path-building methods funnel through fPath and then path or file, which is where directories get
 * created. Temporary files made by crearTemp are remembered in one static list that
 * eliminarTemporales later drains, deleting them and dropping them from the list.
 */
package com.belviria.movil.movilpost.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.storage.AppPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import juno.io.Files;
import juno.io.IOUtils;

import org.apache.commons.io.FilenameUtils;

public final class Archivo {

    private static final String TAG = Archivo.class.getSimpleName();
    /**
     * Path text for the Android/data folder under external storage, built once when the class
     * loads.
     */
    public static final String androidData =
            Environment.getExternalStorageDirectory() + File.separator +
            "Android"+ File.separator + "data";
    /**
     * Shared between crearTemp and eliminarTemporales; files that fail to delete stay here so a
     * later call retries them.
     */
    private static final ArrayList<File> temporales = new ArrayList<>();

    public static File prueba() {
        return file(publicFilesDir(), ".smpp");
    }

    public static File logo() {
        // The name comes from the logo preference, so the returned file follows that setting.
        return file(privateFilesDir(), AppPref.get().logo);
    }

    public static File dirFormatos() {
        return path(privateFilesDir(), "formatos");
    }

    public static File dirHeaders() {
        return path(privateFilesDir(), "headers");
    }

    public static File getFormato(String filename) {
        return new File(dirFormatos(), filename);
    }

    public static File[] formatos() {
        // Matching is case-insensitive, so "A.ETI" is listed while "x.blade.eti" is left out.
        File[] formatos = dirFormatos().listFiles(file -> {
            String name = file.getName().toLowerCase();
            return name.endsWith(".eti") && !name.endsWith(".blade.eti");
        });
        // Sorting by path gives a stable order for display.
        Arrays.sort(formatos);
        return formatos;
    }

    public static File crearTemp(String prefijo, String sufijo) {
        // The prefix gets a yyyyMMdd_HHmmss stamp, so two calls in the same second with the same
        // prefix and suffix produce the same file name.
        prefijo += Formatter.fdate("yyyyMMdd_HHmmss");
        // file creates the cache directory if needed but not the file itself.
        File tmp = file(privateCacheDir(), prefijo + sufijo);
        temporales.add(tmp);
        tmp.deleteOnExit();
        Log.i(TAG, "crearTemp: " + tmp);
        return tmp;
    }

    public static int eliminarTemporales() {
        int eliminados;
        if (temporales.isEmpty()) {
            eliminados = 0;
        } else {
            ArrayList<File> borrados = new ArrayList<>();
            for (File file : temporales) {
                try {
                    // delete returns false for a missing or undeletable file; such entries are
                    // kept for the next pass.
                    if (file.delete()) {
                        borrados.add(file);
                    }
                } catch (Exception ignored) { }
            }
            temporales.removeAll(borrados);
            eliminados = borrados.size();
        }
        return eliminados;
    }

    public static File assetToFile(String img) throws Exception {
        try (InputStream stream = App.getAppContext().getAssets().open(img)) {
            File f = new File(img);
            // For an asset "img/logo.png" the temp file is "logo" plus the timestamp plus ".png"
            // in the private cache.
            File tmp = crearTemp(basename(f), "." + ext(f));
            try (FileOutputStream outputStream = new FileOutputStream(tmp)) {
                IOUtils.copy(stream, outputStream);
            }
            return tmp;
        }
    }

    public static File publicFilesDir() {
        return App.getApp().getExternalFilesDir(null);
    }

    public static File publicCacheDir() {
        return App.getApp().getExternalCacheDir();
    }

    public static File privateFilesDir() {
        return App.getApp().getFilesDir();
    }

    public static File privateCacheDir() {
        return App.getAppContext().getCacheDir();
    }

    /**
     * Joins the parts' string forms with sep, adding it only when the text so far doesn't already
     * end with it: ("a/", "b", "c") gives "a/b/c".
     */
    public static String fPath(char sep, Object[] partes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < partes.length; i++) {
            if (i > 0 && s.charAt(s.length() - 1) != sep) {
                s.append(sep);
            }
            s.append(partes[i]);
        }
        return s.toString();
    }

    public static String fPath(Object... partes) {
        return fPath(File.separatorChar, partes);
    }

    public static File path(File dir) {
        // null is passed through untouched; an existing directory is returned without logging.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
            Log.i(TAG, "Creates the directory : " + dir);
        }
        return dir;
    }

    public static File path(String path) {
        return path(new File(path));
    }

    public static File path(Object... partes) {
        return path(fPath(partes));
    }

    public static File file(String path) {
        File file;
        file = new File(path);
        // Only the parent directory is made; the returned File may still not exist.
        path(file.getParentFile());
        return file;
    }

    public static File file(Object... partes) {
        return file(fPath(partes));
    }


    public static void copy(File inputFile, OutputStream out) throws IOException {
        Files.copy(inputFile, out);
    }

    public static String read(File file) {
        String contenido = null;
        try {
            // A missing file and a read error both yield null.
            if (file.exists()) {
                contenido = Files.readString(file, "UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            contenido = null;
        }
        return contenido;
    }

    public static boolean write(File file, Object o, boolean append) {
        try {
            // Any object is written through its toString; an IOException is logged and reported as
            // false rather than thrown.
            Files.write(file, o.toString(), append);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static String ext(File file) {
        return ext(file.toString());
    }

    public static String ext(String path) {
        return FilenameUtils.getExtension(path);
    }

    public static String basename(File file) {
        return basename(file.toString());
    }

    public static String basename(String path) {
        return FilenameUtils.getBaseName(path);
    }

    public static void borrar(File file) {
        if (file.isDirectory()) {
            // Children are deleted first because File.delete on a non-empty directory fails;
            // listFiles returns null on error, which borrar(File...) ignores.
            borrar(file.listFiles());
        }
        Log.d(TAG, "borrar: " + file);
        file.delete();
    }

    public static void borrar(File... files) {
        if (files == null) {
            return;
        }
        for (File f : files) {
            borrar(f);
        }
    }

    public static void borrar(List<File> list) {
        borrar(list.toArray(new File[0]));
    }

    public static String getMimeType(String path) {
        String ext = Archivo.ext(path);
        String mime = null;
        if(ext != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mime;
    }

    public static Uri export(File in) throws IOException {
        // From Android 11 on, the copy goes through MediaStore into a named subfolder of Documents
        // and the returned Uri is a content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, in.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(in.getName()));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOCUMENTS + "/Suite Mobile POS Legacy");

            ContentResolver resolver = App.getAppContext().getContentResolver();
            // A null Uri means the MediaStore row couldn't be created, reported as IOException.
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

            if (uri == null)
                throw new IOException("Failed to create new MediaStore record.");

            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null)
                    throw new IOException("Failed to open output stream.");
                copy(in, stream);
            }
            return uri;
        }

        File out = file(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOCUMENTS,
                "Suite Mobile POS Legacy",
                "Reportes",
                in.getName());

        try (OutputStream stream = new FileOutputStream(out)) {
            copy(in, stream);
        }
        return Uri.parse("file://" + out.getAbsolutePath());
    }
}
