/*
 * Tests the inventory folio list and the folio form: creating, editing and validating folios,
 * searching and opening them from the list, its long-press menu, the deletes and detailed report
 * that need a key, and the grouped report sent by e-mail. The static helpers folio, cuenta and
 * abrirForm insert folios through the model, count rows with SQL and build the form from whatever
 * intent a screen started. The other test classes in this package reuse them. Tests read results
 * from the database and from the intents that Robolectric records as started.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.DelayedOnQueryTextListener;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import javax.mail.internet.MimeMessage;

/**
 * Jobs 12, 13 and 18: the folio form, the folio list (search, open, the key-gated deletes) and
 * its e-mail reports.
 */
@RunWith(RobolectricTestRunner.class)
public class InventFoliosActTest {

    /**
     * The session user; its id is what a new folio must store as id_usuario_creo.
     */
    Usuario ana;

    @Before
    public void setUp() {
        Conf.inst.leer();
        ana = Prueba.sesion("ana");
    }

    /**
     * Inserts a folio through the model, without any screen, so the tests start from known rows.
     */
    static Inventario folio(String folio, String descripcion) {
        Inventario inventario = new Inventario();
        inventario.folio = folio;
        inventario.descripcion = descripcion;
        inventario.insert();
        return inventario;
    }

    /**
     * Fails unless the intent targets the folio form, then builds and sets up the form with that
     * intent.
     */
    static InventFolioAct abrirForm(Intent it) {
        assertEquals(InventFolioAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(InventFolioAct.class, it).setup().get();
    }

    /**
     * Typing both fields and pressing the floating button is how the form saves; the checks come
     * after this call.
     */
    static void llenar(InventFolioAct act, String folio, String descripcion) {
        ((EditText) act.findViewById(R.id.editFolio)).setText(folio);
        ((EditText) act.findViewById(R.id.editDescripcion)).setText(descripcion);
        act.findViewById(R.id.fab).performClick();
    }

    /**
     * Returns the first column of the first row as a long; the args go through DB.args as the
     * query's arguments. It suits COUNT(*) queries, which always return one row.
     */
    static long cuenta(String sql, Object... args) {
        try (Cursor c = DB.openRead().rawQuery(sql, DB.args(args))) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void nuevoFolioAbreSusGrupos() {
        InventFoliosAct folios = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
        // The list's floating button starts the form for a new folio.
        folios.findViewById(R.id.fab).performClick();
        InventFolioAct act = abrirForm(shadowOf(folios).getNextStartedActivity());
        // Without a key, group control stays off and the PRO text is shown.
        CheckBox grupos = act.findViewById(R.id.cbCtrlGrupos);
        // Without a key, group control cannot be ticked, and the PRO note beside it is shown.
        assertFalse(grupos.isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.txtProCtrlGrupos).getVisibility());

        // The folio is typed with spaces around it; the row below must hold "INV-9", so the form
        // trims it.
        llenar(act, " INV-9 ", "Bodega");

        try (Cursor c = DB.openRead().rawQuery(
                "SELECT id, folio, descripcion, ctrl_grupo, id_usuario_creo FROM tb_inventario", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("INV-9", c.getString(1));
            assertEquals("Bodega", c.getString(2));
            // The new folio has ctrl_grupo 0 because the checkbox was disabled.
            assertEquals(0, c.getInt(3));
            assertEquals(ana.id, c.getLong(4));
            // After saving, the form starts the groups screen with the new folio's id and finishes
            // itself.
            Intent it = shadowOf(act).getNextStartedActivity();
            assertEquals(InventGruposAct.class.getName(), it.getComponent().getClassName());
            assertEquals(c.getLong(0), it.getLongExtra("id_inventario", 0));
        }
        assertTrue(act.isFinishing());
    }

    /** The report's "Nuevo" button brings the list back asking for a blank form. */
    @Test
    public void nuevoDesdeElReporte() {
        ActivityController<InventFoliosAct> folios =
                Robolectric.buildActivity(InventFoliosAct.class).setup();
        // Delivering EXTRA_NUEVO to an existing list, as the report's Nuevo button does, must
        // start a blank form.
        folios.newIntent(new Intent().putExtra(InventFoliosAct.EXTRA_NUEVO, true));
        Intent it = shadowOf(folios.get()).getNextStartedActivity();
        // The default of -1 tells a missing extra apart from the id 0 that marks a new folio.
        assertEquals(0, it.getLongExtra("id_inventario", -1));
        abrirForm(it);
    }

    @Test
    public void editarFolio() {
        Inventario inventario = folio("INV-1", "Bodega");
        InventFoliosAct folios = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
        ListView lista = folios.findViewById(R.id.listView);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Option 0 of the long-press menu opens the form for editing that folio.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        InventFolioAct act = abrirForm(shadowOf(folios).getNextStartedActivity());
        assertEquals("INV-1", ((EditText) act.findViewById(R.id.editFolio)).getText().toString());

        // Saving with its own unchanged folio is not rejected as a duplicate; only the description
        // changes.
        llenar(act, "INV-1", "Bodega norte");

        // Counting by both the id and the new text proves that the same row was updated rather
        // than a second one inserted.
        assertEquals(1, cuenta("SELECT COUNT(*) FROM tb_inventario WHERE id = ? AND descripcion = ?",
                inventario.id, "Bodega norte"));
    }

    @Test
    public void folioVacioODuplicadoRechazado() {
        folio("INV-1", "Bodega");
        InventFolioAct act = abrirForm(new Intent(RuntimeEnvironment.getApplication(), InventFolioAct.class));
        EditText folio = act.findViewById(R.id.editFolio);
        EditText descripcion = act.findViewById(R.id.editDescripcion);

        // Each invalid save sets an error on the field at fault; none inserts a row or closes the
        // form.
        llenar(act, "  ", "Tienda");
        assertEquals("Se requiere el campo", String.valueOf(folio.getError()));
        // " INV-1" counts as a duplicate of "INV-1", so the folio is trimmed before the duplicate
        // check.
        llenar(act, " INV-1", "Tienda");
        assertEquals("El folio ya existe", String.valueOf(folio.getError()));
        llenar(act, "INV-2", " ");
        assertEquals("Se requiere el campo", String.valueOf(descripcion.getError()));

        assertEquals(1, cuenta("SELECT COUNT(*) FROM tb_inventario"));
        assertFalse(act.isFinishing());
    }

    @Test
    public void buscarYAbrirUnFolio() {
        folio("INV-1", "Bodega");
        Inventario tienda = folio("INV-2", "Tienda");
        InventFoliosAct act = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
        ListView lista = act.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());

        // setQuery with submit false leaves filtering to the query listener, which acts only after
        // DelayedOnQueryTextListener.DELAY, so the looper is advanced by exactly that time.
        act.searchView.setQuery("tien", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DelayedOnQueryTextListener.DELAY));

        // "tien" matches only the folio described "Tienda", so the search covers the description
        // and ignores case.
        assertEquals(1, lista.getAdapter().getCount());
        lista.performItemClick(null, 0, 0);
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(InventGruposAct.class.getName(), it.getComponent().getClassName());
        assertEquals(tienda.id, it.getLongExtra("id_inventario", 0));

        // Copiar, then Detalles, from the long-press menu.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Option 1 of the long-press menu copies the folio text to the clipboard.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ClipboardManager portapapeles = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV-2", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Option 3 opens the details dialog, whose first line is the description.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        AlertDialog detalles = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Descripción : Tienda", detalles.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void eliminarYReporteDetalladoPidenLaLlave() {
        folio("INV-1", "Bodega");
        InventFoliosAct act = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
        Menu menu = Prueba.menu(act);
        // Without a key, each gated action is hidden in the menu and a demo entry is shown
        // instead.
        assertFalse(menu.findItem(R.id.action_delete_all).isVisible());
        assertFalse(menu.findItem(R.id.action_report_detallado).isVisible());
        assertTrue(menu.findItem(R.id.action_delete_all_demo).isVisible());
        assertTrue(menu.findItem(R.id.action_report_detallado_demo).isVisible());

        ListView lista = act.findViewById(R.id.listView);
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Without a key the third option is the PRO one (key 3).
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(act).clickMenuItem(R.id.action_delete_all_demo));
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_report_detallado_demo));
        assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // None of the gated actions removed the folio.
        assertEquals(1, cuenta("SELECT COUNT(*) FROM tb_inventario"));
    }

    @Test
    public void reporteAgrupadoPorCorreo() throws Exception {
        Inventario inventario = folio("INV-1", "Bodega");
        // Two items, counted 2 and 1.5, in the default group; the report row must show 2 items and
        // a total of 2 + 1.5 = 3.5.
        InventarioGrupo grupo = inventario.grupo(InventarioGrupo.DEFAULT_NOMBRE);
        grupo.insert();
        InventarioItem a = grupo.itemPorCodigo("A");
        a.cantidad = 2;
        a.guardar();
        InventarioItem b = grupo.itemPorCodigo("B");
        b.cantidad = 1.5;
        b.guardar();
        GreenMail correo = Prueba.correo();
        try {
            InventFoliosAct act = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
            assertTrue(shadowOf(act).clickMenuItem(R.id.action_report_agrupado));
            Prueba.enviarA("jefe@tienda.test");
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 1));

            MimeMessage mensaje = correo.getReceivedMessages()[0];
            // The message goes only to the address entered through Prueba.enviarA.
            assertEquals("jefe@tienda.test", mensaje.getAllRecipients()[0].toString());
            assertEquals("inventario_reporte_agrupado", mensaje.getSubject());
            String csv = Prueba.adjunto(mensaje);
            // The attachment is a CSV whose header names the columns; the checks below use that
            // column order.
            assertTrue(csv, csv.startsWith("FOLIO,DESC,ITEMS,TOTAL,CREACION_FOLIO,ULTIMA_ACTUALIZACION,USUARIO"));
            assertTrue(csv, csv.contains("INV-1,Bodega,2,3.5,"));
            // The last column, USUARIO, holds the session user "ana".
            assertTrue(csv, csv.trim().endsWith(",ana"));
        } finally {
            correo.stop();
        }
    }
}
