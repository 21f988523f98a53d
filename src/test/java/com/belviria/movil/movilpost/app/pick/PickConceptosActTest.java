/*
 * Robolectric tests for the concept screen that opens when the code of a concept-controlled line
 * is scanned in the picking screen. setUp builds a picking with line S (2 requested, none picked,
 * concept control on) and line X (3 requested, 1 picked, no concept control), then opens the
 * picking screen. The helper conceptos scans a code there and builds the concept activity from the
 * intent that was started. That intent is kept in abierto so a result can be handed back. Tests
 * enter serials through the description field and check the concept rows, the line's parcial and
 * the totals shown underneath.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 23: one concept (serial number) per picked unit of a line under concept control, opened by
 * scanning the line's code in the picking screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PickConceptosActTest {

    /**
     * The picking screen opened in setUp, which the helpers scan into and the tests read totals
     * from.
     */
    PickItemsAct items;
    /**
     * Intent of the last concept screen started from items; receiveResult must get this same
     * intent to route the result back to items.
     */
    Intent abierto;

    @Before
    public void setUp() {
        // Settings are read first because the tests compare against Conf.inst.concepto and depend
        // on the default auto-close switch.
        Conf.inst.leer();
        Prueba.sesion("ana");
        Picking picking = PickFoliosActTest.picking("P-1", "Ferretería");
        PickingItem s = PickFoliosActTest.item(picking, "S", 2, 0);
        // item() has already saved the line, so the flag is set afterwards and written with
        // update(); the later check that ctrl_serie is 1 in the database depends on it.
        s.ctrl_serie = true;
        s.update();
        // X already has 1 of its 3 units picked, which makes it refuse concepts later; it also
        // adds 3 to the 5 requested shown in txtPL.
        PickFoliosActTest.item(picking, "X", 3, 1);
        items = PickItemsActTest.abrir();
    }

    /**
     * Each call takes the next activity started for result, so the scan must really open
     * PickConceptosAct or the class-name assertion fails before the screen is built.
     */
    PickConceptosAct conceptos(String codigo) {
        PickItemsActTest.escanear(items, R.id.editCodigo, codigo);
        abierto = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(PickConceptosAct.class.getName(), abierto.getComponent().getClassName());
        return Robolectric.buildActivity(PickConceptosAct.class, abierto).setup().get();
    }

    /**
     * A serial is entered like a scanned code: text in editDescripcion followed by Enter, with the
     * looper idled.
     */
    static void registrar(PickConceptosAct act, String serie) {
        PickItemsActTest.escanear(act, R.id.editDescripcion, serie);
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a missing error shows up as a
     * plain assertEquals mismatch.
     */
    static String error(PickConceptosAct act) {
        return String.valueOf(((EditText) act.findViewById(R.id.editDescripcion)).getError());
    }

    /**
     * Counts concept rows for every line, so the tests can show that a rejected entry wrote
     * nothing.
     */
    static int conceptos() {
        try (Cursor c = DB.openRead().rawQuery("SELECT * FROM tb_picking_concepto", null)) {
            return c.getCount();
        }
    }

    @Test
    public void registrarYEliminarConceptos() {
        PickConceptosAct act = conceptos("S");

        registrar(act, "SN-1");

        // Auto-close is on by default: the screen returns the code and the list reloads.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent vuelta = shadowOf(act).getResultIntent();
        assertEquals("S", vuelta.getStringExtra("codigo"));
        // Handing the result back to items stands in for Android delivering it; the list reload
        // and the total checked next depend on it.
        shadowOf(items).receiveResult(abierto, Activity.RESULT_OK, vuelta);
        // The picking's totals: S 1 of 2 plus X 1 of 3.
        assertEquals("2 / 5", ((TextView) items.findViewById(R.id.txtPL)).getText().toString());
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT c.concepto, c.descripcion, i.parcial, i.ctrl_serie FROM tb_picking_concepto c"
                        + " JOIN tb_picking_item i ON i.id = c.id_picking_item", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The concept column takes the configured concept, while the scanned serial goes into
            // descripcion.
            assertEquals(Conf.inst.concepto, c.getString(0));
            assertEquals("SN-1", c.getString(1));
            // One concept means one unit: parcial goes from 0 to 1 and the line keeps its
            // concept-control flag.
            assertEquals(1d, c.getDouble(2), 0);
            assertEquals(1, c.getInt(3));
        }

        // With auto-close off the screen stays for the next unit.
        act = conceptos("S");
        ((CompoundButton) act.findViewById(R.id.switchCompat)).setChecked(false);
        registrar(act, "SN-2");
        assertFalse(act.isFinishing());
        // Two serials on S bring parcial to 2, equal to its 2 requested units.
        assertEquals(2d, PickItemsActTest.parcial("S"), 0);
        // The picking screen underneath is refreshed directly.
        assertEquals("3 / 5", ((TextView) items.findViewById(R.id.txtPL)).getText().toString());

        // Deletes the first concept through its row's button and confirms with the dialog's
        // positive button; parcial falls back from 2 to 1 and one row remains.
        act.listAdapter.getView(0, null, act.listView).findViewById(R.id.btnDelete).performClick();
        PickItemsActTest.pulsar((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1d, PickItemsActTest.parcial("S"), 0);
        assertEquals(1, conceptos());
    }

    @Test
    public void conceptosRechazados() {
        PickConceptosAct act = conceptos("S");
        ((CompoundButton) act.findViewById(R.id.switchCompat)).setChecked(false);
        registrar(act, "SN-1");

        // The checks run in this order: a blank entry, an entry equal to the line code S, a repeat
        // of SN-1, and an empty hint.
        registrar(act, " ");
        assertEquals("Se requiere el campo", error(act));
        registrar(act, "S");
        assertEquals("El concepto no puede ser igual que el código ", error(act));
        registrar(act, "SN-1");
        assertEquals("Ya existe esta descripción", error(act));
        // With the field's hint emptied, even the new serial SN-2 is refused with the
        // concept-required error.
        act.editDescripcion.setHint("");
        registrar(act, "SN-2");
        assertEquals("Se requiere el concepto", error(act));

        // Only the first SN-1 was stored; none of the four rejected entries added a row.
        assertEquals(1, conceptos());
    }

    @Test
    public void cantidadExcedidaYLineaYaContada() {
        PickConceptosAct act = conceptos("S");
        ((CompoundButton) act.findViewById(R.id.switchCompat)).setChecked(false);
        registrar(act, "SN-1");
        registrar(act, "SN-2");

        // S asks for 2 and already has 2 concepts, so a third opens the exceeded dialog; its
        // negative button drops the entry and the count stays at 2.
        registrar(act, "SN-3");
        PickItemsActTest.pulsar(PickItemsActTest.dialogo("Se excedió la cantidad solicitada."),
                AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, conceptos());

        // A line already counted without concepts cannot take them: the warning closes the screen.
        PickItemsActTest.mantener(items, "X");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent it = shadowOf(items).getNextStartedActivityForResult().intent;
        PickConceptosAct x = Robolectric.buildActivity(PickConceptosAct.class, it).setup().get();
        // The warning reports the units already counted on X, here 1; its negative button closes
        // the concept screen without adding rows.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("El código X\ntiene 1 artículo(s)"));
        PickItemsActTest.pulsar(aviso, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(x.isFinishing());
        assertEquals(2, conceptos());
    }
}
