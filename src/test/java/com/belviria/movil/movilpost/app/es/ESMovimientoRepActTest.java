/*
 * Opens the receipt of a saved folio with printing off and checks its header fields, its e-mail
 * sending and its button back to the stock screen. A local GreenMail server receives the mail. The
 * first send is aimed at the secure port so that it fails, and the test then checks that the
 * success message replaces the failure one after a good second send. The attachment is read as CSV
 * text. A second test checks that an unknown folio id closes the screen.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.Prueba.adjunto;
import static com.belviria.movil.movilpost.Prueba.enviarA;
import static com.belviria.movil.movilpost.Prueba.texto;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.folio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

/**
 * Job 31: the receipt of a saved movement folio, as opened after the save, sent by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class ESMovimientoRepActTest {

    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    @Test
    public void reciboPorCorreo() throws Exception {
        Almacen almacen = almacen("Bodega");
        // Two lines, 2 + 3.5 = 5.5 units, which txtItems and txtCantidad show below.
        AlmacenFolio folio = folio(almacen, AlmacenFolio.ENTRADA, "A", 2, "B", 3.5);
        // A local mail server, stopped in finally so that a failed assertion does not leave it
        // running.
        GreenMail correo = Prueba.correo();
        try {
            ESMovimientoRepAct act = Robolectric.buildActivity(ESMovimientoRepAct.class,
                    new Intent().putExtra("id_almacen_folio", folio.id).putExtra("print", false)).setup().get();
            // The receipt header shows the folio id, the line count, the summed quantity and the
            // creating user.
            assertEquals(String.valueOf(folio.id), texto(act, R.id.txtFolio));
            assertEquals("2", texto(act, R.id.txtItems));
            assertEquals("5.5", texto(act, R.id.txtCantidad));
            assertEquals("ana", texto(act, R.id.txtUsuario));

            // A first send to a port with no server fails; its bar gives way to the next one.
            String puerto = Conf.inst.email_port;
            Conf.inst.email_port = Conf.inst.email_sport;
            // With print false, btnImprimir opens the address dialog that enviarA fills and sends.
            act.findViewById(R.id.btnImprimir).performClick();
            enviarA("jefe@tienda.test");
            assertTrue(Prueba.esperar(() -> visto(act, "Email no enviado.")));
            Conf.inst.email_port = puerto;

            act.findViewById(R.id.btnImprimir).performClick();
            // The keyboard takes the address field as text.
            EditText para = ShadowDialog.getLatestDialog().findViewById(R.id.editText);
            // Only the class bits are compared, so flags added to the text type do not matter.
            assertEquals(InputType.TYPE_CLASS_TEXT, para.getInputType() & InputType.TYPE_MASK_CLASS);
            enviarA("jefe@tienda.test");
            // Sending is asynchronous, so the test polls the server until the message arrives.
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 1));
            MimeMessage mensaje = correo.getReceivedMessages()[0];
            assertEquals("Movimientos - Folio: " + folio.id, mensaje.getSubject());
            String csv = adjunto(mensaje);
            // The CSV carries the warehouse name, the user, code B and its 3.5 quantity.
            assertTrue(csv, csv.contains("Bodega") && csv.contains(",ana,") && csv.contains(",B,") && csv.contains("3.5"));
            // The button is disabled while sending and enabled again when the send ends.
            assertTrue(Prueba.esperar(() -> act.findViewById(R.id.btnImprimir).isEnabled()));
            assertTrue(visto(act, "Email enviado."));
            // The failure message from the first send is no longer on screen.
            assertFalse(visto(act, "Email no enviado."));

            // The btnNuevo button goes back to this warehouse's stock screen.
            act.findViewById(R.id.btnNuevo).performClick();
            Intent nuevo = shadowOf(act).getNextStartedActivity();
            assertEquals(ESExistenciasAct.class.getName(), nuevo.getComponent().getClassName());
            assertEquals(almacen.id, nuevo.getLongExtra("id_almacen", 0));
        } finally {
            correo.stop();
        }
    }

    @Test
    public void folioDesconocidoCierra() {
        // The screen finishes in onPostCreate; Android then skips onResume, so the run stops there.
        ESMovimientoRepAct act = Robolectric.buildActivity(ESMovimientoRepAct.class,
                new Intent().putExtra("id_almacen_folio", 99L)).create().start().postCreate(null).get();
        assertTrue(act.isFinishing());
    }

    /**
     * True when at least one view in the window shows the given text.
     */
    static boolean visto(Activity act, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        return !vistas.isEmpty();
    }
}
