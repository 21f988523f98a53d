/*
 * Checks the stock reports sent by e-mail and the movement reports that need a key, driving the
 * warehouse list and the one-warehouse stock screen under Robolectric. The first test sends the
 * all-warehouses report from the list and then the one-warehouse report from the stock screen.
 * Both messages land on the same GreenMail server. The second test checks that, on both screens,
 * only the demo movement entry is shown and that it starts Licencia.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.Prueba.adjunto;
import static com.belviria.movil.movilpost.Prueba.enviarA;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.folio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.mail.internet.MimeMessage;

/**
 * Job 33: the stock reports by e-mail from the warehouse list (all) and the stock screen (one);
 * without a key the movement reports open Licencia.
 */
@RunWith(RobolectricTestRunner.class)
public class ESReportesTest {

    /**
     * Runs before each test because the config and the session are shared state that other test
     * classes also set.
     */
    @Before
    public void antes() {
        // Reads the configuration into the shared Conf.inst, so fields another test changed on
        // that instance are not relied on here.
        Conf.inst.leer();
        // Opens a session as "ana", the user the screens act for.
        Prueba.sesion("ana");
    }

    @Test
    public void existenciasPorCorreo() throws Exception {
        // Two warehouses with one entry folio each; the third folio argument shows up in the CSV
        // rows checked below, after the warehouse name and "Principal".
        Almacen bodega = almacen("Bodega");
        folio(bodega, AlmacenFolio.ENTRADA, "A", 2);
        Almacen tienda = almacen("Tienda");
        folio(tienda, AlmacenFolio.ENTRADA, "B", 5);
        // The mail server is stopped in the finally block, so a failed assertion does not leave it
        // running into the next test.
        GreenMail correo = Prueba.correo();
        try {
            ESAlmacenesAct lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();
            // clickMenuItem returns true only if the activity handled the item, so this also
            // proves the report entry exists in the list's menu.
            assertTrue(shadowOf(lista).clickMenuItem(R.id.action_report_existencias));
            enviarA("jefe@tienda.test");
            // The server keeps every message it receives, so this waits for the first one and
            // reads index 0; the second report below waits for a count of 2 and reads index 1.
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 1));
            MimeMessage todos = correo.getReceivedMessages()[0];
            assertEquals("Existencias de todos los almacenes", todos.getSubject());
            String csv = adjunto(todos);
            // Passing csv as the message prints the whole attachment if either warehouse row is
            // missing.
            assertTrue(csv, csv.contains("Bodega,Principal,A,") && csv.contains("Tienda,Principal,B,"));

            ESExistenciasAct existencias = ESExistenciasActTest.abrir(tienda);
            assertTrue(shadowOf(existencias).clickMenuItem(R.id.action_report_existencias));
            enviarA("jefe@tienda.test");
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 2));
            MimeMessage uno = correo.getReceivedMessages()[1];
            // The subject is trimmed before comparing, so trailing whitespace around the warehouse
            // name does not fail the check.
            assertEquals("Existencias de: Tienda", uno.getSubject().trim());
            csv = adjunto(uno);
            // The one-warehouse report must hold Tienda's row and nothing about Bodega, which
            // proves the stock screen filters by its own warehouse.
            assertTrue(csv, csv.contains("Tienda,Principal,B,") && !csv.contains("Bodega"));
        } finally {
            correo.stop();
        }
    }

    @Test
    public void movimientosSinLlaveAbrenLicencia() {
        Almacen bodega = almacen("Bodega");
        // The same checks run on both screens that offer movement reports.
        Activity[] pantallas = {
                Robolectric.buildActivity(ESAlmacenesAct.class).setup().get(),
                ESExistenciasActTest.abrir(bodega)};
        for (Activity act : pantallas) {
            // Without a key the real movement report entry is hidden and its demo twin is shown in
            // its place.
            assertFalse(Prueba.menu(act).findItem(R.id.action_report_movimientos).isVisible());
            assertTrue(Prueba.menu(act).findItem(R.id.action_report_movimientos_demo).isVisible());
            assertTrue(shadowOf(act).clickMenuItem(R.id.action_report_movimientos_demo));
            // The demo entry starts the Licencia screen instead of building a report.
            assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
