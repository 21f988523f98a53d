package com.belviria.movil.movilpost.utils.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the print tests: the file printer chosen in ConfImpresoraAct, and the wait for
 * a print that runs in the background.
 */
final class Impresora {

    private Impresora() {}

    /** In ConfImpresoraAct: language, paper width, "Imprimir en archivo", Guardar. */
    static void configurarArchivo(boolean escPos, boolean tresPulgadas) {
        guardarArchivo(Robolectric.buildActivity(ConfImpresoraAct.class).setup().get(), escPos, tresPulgadas);
    }

    private static ConfImpresoraAct guardarArchivo(ConfImpresoraAct act, boolean escPos, boolean tresPulgadas) {
        act.findViewById(escPos ? R.id.rbtnEscPos : R.id.rbtnZpl).performClick();
        act.findViewById(tresPulgadas ? R.id.rbtn3pulgadas : R.id.rbtn2pulgadas).performClick();
        act.findViewById(R.id.chkArchivo).performClick();
        shadowOf(act).clickMenuItem(0);
        assertTrue(act.isFinishing());
        return act;
    }

    /**
     * No printer yet: Configurar in the screen's error dialog opens ConfImpresoraAct with modoConf
     * false; the file printer is saved there and its result goes back to the screen.
     */
    static void configurarTrasError(Activity act, boolean escPos, boolean tresPulgadas) throws InterruptedException {
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("No hay impresora configurada"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult abierto = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ConfImpresoraAct.class.getName(), abierto.intent.getComponent().getClassName());
        assertFalse(abierto.intent.getBooleanExtra("modoConf", true));
        ConfImpresoraAct conf = guardarArchivo(Robolectric.buildActivity(ConfImpresoraAct.class, abierto.intent)
                .setup().get(), escPos, tresPulgadas);
        shadowOf(act).receiveResult(abierto.intent, shadowOf(conf).getResultCode(), null);
    }

    /** Runs the main looper until cond holds (the print runs on a worker thread). */
    static void esperar(BooleanSupplier cond) throws InterruptedException {
        assertTrue("La impresión no terminó", Prueba.esperar(cond));
    }

    static List<Notification> notificaciones() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Waits for the "printed to file" notification and returns what was printed. */
    static String esperarArchivo() throws Exception {
        esperar(() -> !notificaciones().isEmpty());
        return new String(Files.readAllBytes(ConfImpresoraAct.Prefe.archivoImpresion().toPath()),
                StandardCharsets.UTF_8);
    }
}
