/*
 * Tests for the picking list, plus the fixture builders picking and item that the other tests of
 * this package reuse. They cover the search filter and opening a picking, the delete and
 * detailed-report options that send the user to Licencia without a key, and the grouped and
 * partial reports sent by e-mail. The mail tests start a GreenMail server, trigger a menu action,
 * answer the recipient prompt and wait for messages. Then they read the subject and the CSV
 * attachment of each message.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import javax.mail.internet.MimeMessage;

/**
 * Jobs 20 and 26: the picking list (search, open, the key-gated delete options) and its e-mail
 * reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PickFoliosActTest {

    @Before
    public void setUp() {
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    /**
     * Saves a bare header with only folio and client set; each test runs on its own fresh database
     * through the runner.
     */
    static Picking picking(String folio, String cliente) {
        Picking picking = new Picking();
        picking.folio = folio;
        picking.cliente = cliente;
        Picking.dao().save(picking);
        return picking;
    }

    /**
     * pl is the requested quantity and parcial the amount picked so far; itemPorCodigo also yields
     * a line for a code the picking does not have yet, which guardar then stores.
     */
    static PickingItem item(Picking picking, String codigo, double pl, double parcial) {
        PickingItem item = picking.itemPorCodigo(codigo);
        item.pl = pl;
        item.parcial = parcial;
        item.guardar();
        return item;
    }

    @Test
    public void buscarYAbrirUnFolio() {
        picking("P-1", "Ferretería");
        Picking abarrotes = picking("P-2", "Abarrotes");
        PickFoliosAct act = Robolectric.buildActivity(PickFoliosAct.class).setup().get();
        ListView lista = act.findViewById(R.id.listView);
        // Both headers are listed before filtering.
        assertEquals(2, lista.getAdapter().getCount());

        // The lower-case query "abarr" matches the client "Abarrotes", so the filter reaches the
        // client and ignores case; false sets the text without submitting it.
        act.searchView.setQuery("abarr", false);

        assertEquals(1, lista.getAdapter().getCount());
        // After filtering, row 0 is P-2; the id check below confirms the right picking opens.
        lista.performItemClick(null, 0, 0);
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(PickItemsAct.class.getName(), it.getComponent().getClassName());
        assertEquals(abarrotes.id, it.getLongExtra("id_picking", 0));
    }

    @Test
    public void eliminarYReporteDetalladoPidenLaLlave() {
        picking("P-1", "Ferretería");
        PickFoliosAct act = Robolectric.buildActivity(PickFoliosAct.class).setup().get();
        // Without a key the real delete and detailed-report items are hidden and the demo item is
        // shown instead.
        Menu menu = Prueba.menu(act);
        assertFalse(menu.findItem(R.id.action_delete_all).isVisible());
        assertFalse(menu.findItem(R.id.action_report_detallado).isVisible());
        assertTrue(menu.findItem(R.id.action_delete_all_demo).isVisible());

        ListView lista = act.findViewById(R.id.listView);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Without a key the third option is the PRO one.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(act).clickMenuItem(R.id.action_delete_all_demo));
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_report_detallado_demo));
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // The count is still 1: none of the key-gated paths deleted anything.
        assertEquals(1, Picking.dao().count());
    }

    @Test
    public void reportesAgrupadoYParcialesPorCorreo() throws Exception {
        Picking picking = picking("P-1", "Ferretería");
        item(picking, "A", 3, 2);
        PickingFolioP parcial = new PickingFolioP();
        parcial.id_picking = picking.id;
        // Creating the partial delivery moves the picked 2 of line A into the report's TOTAL_ES
        // column, which is why the grouped CSV reads 1 item, 2 delivered, 3 requested.
        assertTrue(parcial.crearFolio(picking.items()));
        GreenMail correo = Prueba.correo();
        // The finally block stops the mail server even when an assertion fails.
        try {
            PickFoliosAct act = Robolectric.buildActivity(PickFoliosAct.class).setup().get();

            enviar(act, R.id.action_report_agrupado);
            // Sending does not finish inside enviar, so esperar waits until the expected number of
            // messages has arrived.
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 1));
            enviar(act, R.id.action_report_parciales);
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 2));

            MimeMessage agrupado = correo.getReceivedMessages()[0];
            assertEquals("picking_reporte_agrupado", agrupado.getSubject());
            String csv = Prueba.adjunto(agrupado);
            assertTrue(csv, csv.startsWith("USUARIO,FOLIO,CLIENTE,ITEMS,TOTAL_ES,TOTAL_PL,"));
            assertTrue(csv, csv.contains("ana,P-1,Ferretería,1,2,3,"));

            MimeMessage parciales = correo.getReceivedMessages()[1];
            assertEquals("picking_reporte_movimientos_p", parciales.getSubject());
            csv = Prueba.adjunto(parciales);
            // Each partial-report row carries folio, client and the partial delivery's id,
            // followed by line data such as code A.
            assertTrue(csv, csv.contains("P-1,Ferretería," + parcial.id + ","));
            assertTrue(csv, csv.contains(",A,"));
        } finally {
            correo.stop();
        }
    }

    /**
     * Clicks the menu item, answers the recipient prompt and idles the main looper so the queued
     * send starts before the caller waits.
     */
    static void enviar(PickFoliosAct act, int menuId) {
        assertTrue(shadowOf(act).clickMenuItem(menuId));
        Prueba.enviarA("jefe@tienda.test");
        ShadowLooper.idleMainLooper();
    }
}
