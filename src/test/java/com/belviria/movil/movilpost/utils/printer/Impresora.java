package com.belviria.movil.movilpost.utils.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        ConfImpresoraAct act = Robolectric.buildActivity(ConfImpresoraAct.class).setup().get();
        act.findViewById(escPos ? R.id.rbtnEscPos : R.id.rbtnZpl).performClick();
        act.findViewById(tresPulgadas ? R.id.rbtn3pulgadas : R.id.rbtn2pulgadas).performClick();
        act.findViewById(R.id.chkArchivo).performClick();
        shadowOf(act).clickMenuItem(0);
        assertTrue(act.isFinishing());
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
