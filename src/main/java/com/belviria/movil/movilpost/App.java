/*
 * Holds the process-wide application object and a set of static helpers built on it. Startup
 * stores the instance in a static field, loads configuration, opens the database and sounds,
 * creates the notification channel and derives a key from the stored device id. Every static
 * helper reaches the system through that stored instance, so they work only after onCreate has
 * run. The helpers build notifications on the shared channel, chooser intents for local files
 * served through a FileProvider, and PendingIntents for notification actions, including a
 * clipboard-copy action backed by one runtime-registered receiver.
 */
package com.belviria.movil.movilpost;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Sonidos;

import java.io.File;

import juno.util.Strings;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();
    private static App app;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other startup step, because the static helpers used by the initializers
        // below and by the error notification resolve the context through this field.
        app = this;

        AppPref pref = AppPref.get();

        Conf.inst.leer();
        DB.init(getApplicationContext());
        Sonidos.init(getApplicationContext());

        // On Android 8 and later the channel must exist before anything is posted on it, and the
        // key step below may post a notification.
        crearCanalNotificacion();

        try {
            KeyGen kg = KeyGen.get();
            String androidId = pref.deviceId();
            // Key generation is skipped when no device id is stored; any failure in this block,
            // including reading the preference, ends in notification 2 instead of crashing
            // startup.
            if (Strings.isNotEmpty(androidId))
                kg.generarLlave(androidId);
        } catch (Exception e) {
            notifica(2, "Error", "No se puede leer la clave de activación");
        }
    }

    @Override
    public void onTerminate() {
        DB.getInstance().close();
        Archivo.eliminarTemporales();
        super.onTerminate();
    }

    public static NotificationCompat.Builder crearNotificacion() {
        // Uses the same channel id that crearCanalNotificacion registers, so these notifications
        // land on that channel.
        String CANAL_ID = getAppResources().getString(R.string.channel_id);
        return new NotificationCompat.Builder(App.getAppContext(), CANAL_ID);
    }

    public static void notifica(int id, Notification notification) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getAppContext());
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notificationManager.notify(id, notification);
    }

    public static void notifica(int id, CharSequence titulo, CharSequence mensaje) {
        NotificationCompat.Builder notification = App.crearNotificacion()
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        App.notifica(id, notification.build());
    }

    public static void notificaError(Exception e) {
        e.printStackTrace();
        Notification noti = App.crearNotificacion()
                .setSmallIcon(R.drawable.ic_action_clear_light)
                .setContentTitle(getAppResources().getString(R.string.lbl_error))
                .setContentText(e.getMessage())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();

        // Shares id 2 with the activation-key error posted from onCreate, so either one replaces
        // the other.
        App.notifica(2, noti);
    }

    private void crearCanalNotificacion() {
        // Crear el canal de notificación (solo en Android 8.0 o superior)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CANAL_ID = getString(R.string.channel_id);
            String nombreCanal = getString(R.string.channel_name);
            String descripcionCanal = getString(R.string.channel_description);
            int importancia = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel canal = new NotificationChannel(CANAL_ID, nombreCanal, importancia);
            canal.setDescription(descripcionCanal);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(canal);
        }
    }

    public static Context getAppContext() {
        return App.getApp().getApplicationContext();
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static <T> T getService(String name) {
        Object value = getAppContext().getSystemService(name);
        // The caller's expected type decides T, so a wrong type fails with ClassCastException at
        // the caller's assignment; the result is null when the name is not a known system service.
        return value == null ? null : (T) value;
    }

    public static Intent createChooserOpenFile(File file, String type) {
        Log.d(TAG, "createChooserOpenFile[file:" + file + ", type:" + type + "]");
        // The authority is the package name plus ".provider" and must match the FileProvider
        // declared for this app; a file outside that provider's configured paths makes
        // getUriForFile throw IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(getAppContext(), getAppContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(contentUri, type);
        // Grants the chosen viewer temporary read access to the content URI; without it the target
        // app cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, "Abrir archivo con");
    }

    public static Intent createChooserOpenTxt(File file) {
        return createChooserOpenFile(file, "text/*");
    }

    public static Intent createChooserOpenFile(File file) {
        // Leaves type detection to AndroidUtils.getMimeType on the file path.
        return createChooserOpenFile(file, AndroidUtils.getMimeType(file.getPath()));
    }

    /**
     * Null until the first copy action is built; after that it holds the one receiver currently
     * registered for the copy action.
     */
    private BroadcastReceiver receptorCopiar;

    /**
     * The broadcast intent carries only the action. The text to copy lives in this receiver's
     * closure, and a new action replaces the receiver of the previous one.
     */
    public static PendingIntent actionCopiarEnPortapapeles(final String data) {

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AndroidUtils.copiarEnPortapapeles(data);
            }
        };

        IntentFilter filtro = new IntentFilter("com.example.ACTION_COPY");
        if (app.receptorCopiar != null)
            App.getAppContext().unregisterReceiver(app.receptorCopiar);
        app.receptorCopiar = receiver;
        App.getAppContext().registerReceiver(receiver, filtro);

        // Both branches use request code 0 and the same action, so each call yields the same
        // PendingIntent slot. FLAG_IMMUTABLE exists only from API 23, hence the version check; on
        // older versions the previous PendingIntent is cancelled and a fresh one issued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(App.getAppContext(), 0, new Intent("com.example.ACTION_COPY"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast(App.getAppContext(), 0, new Intent("com.example.ACTION_COPY"), PendingIntent.FLAG_CANCEL_CURRENT);
        }


    }

    public static PendingIntent actionActivity(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 is shared by all activity actions, so two intents that match under
            // Intent.filterEquals and differ only in extras map to one PendingIntent, and the
            // update flag keeps the newest extras.
            return PendingIntent.getActivity(App.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getActivity(App.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

    }

    public static PendingIntent actionAbrirArchivo(File file) {
        // Tapping the action opens the chooser built by createChooserOpenFile(File).
        return actionActivity(createChooserOpenFile(file));
    }

}
