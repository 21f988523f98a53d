/*
 * Provides the default catalog files from the app's bundled drive assets instead of a remote
 * server. Each asset becomes a sync entry named after itself and is read straight from the assets.
 * syncIfNecesary runs this sync once on the calling thread while no sync source has been
 * configured.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.content.SharedPreferences;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Archivo;

import java.io.InputStream;
import java.util.List;

public class DbLocalSync extends DbSync {
    private final static String TAG=DbLocalSync.class.getSimpleName();
    @Override
    public InputStream inputStream(FileSync file) throws Exception {
        return App.getAppContext().getAssets().open("drive/" + file.name);
    }

    @Override
    public void readFiles() throws Exception {
        Log.d(TAG, "readFiles");
        for (String name : App.getAppContext().getAssets().list("drive")) {
            // The asset name is passed twice and its extension comes from Archivo.ext.
            add(new FileSync(name, name, 0, "", Archivo.ext(name)));
        }
    }

    @Override
    public void onResponse(List<FileSync> response) throws Exception {
        // Only logs the number of files.
        Log.d(TAG, "onResponse[" + response.size() + "]");
    }

    @Override
    public String name() {
        return "local";
    }

    /**
     * Sincroniza desde los assets cuando aun no hay ninguna sincronizacion configurada.
     */
    public static void syncIfNecesary() {
        final SharedPreferences prefs = App.getSharedPreferences("SyncTask");
        // "none" is both the default and the stored value meaning no sync source chosen; the sync
        // runs synchronously and errors are only printed.
        if (prefs.getString("name", "none").equals("none")) {
            try {
                Log.d(TAG, "sync");
                new DbLocalSync().doInBackground();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
