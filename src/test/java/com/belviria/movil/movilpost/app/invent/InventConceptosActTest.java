/*
 * Tests the concepts screen, which records one concept per counted unit of a code, each as a row
 * in tb_inventario_concepto. Every test opens that screen through the counting screen, either by
 * scanning a code with concept control on or by turning control on for an item already counted.
 * Results are read straight from the database. The item's cantidad must always equal the number of
 * concepts left after saves, deletes and restarts.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 16: one concept (serial number) per counted unit, opened from the counting screen with
 * concept control on.
 */
@RunWith(RobolectricTestRunner.class)
public class InventConceptosActTest {

    /**
     * The folio every test counts into, created fresh in setUp.
     */
    Inventario inventario;

    @Before
    public void setUp() {
        Conf.inst.leer();
        // Turning off catalogue opening keeps an unknown code such as 7501 from leaving the
        // counting screen for the catalogue.
        Conf.inst.inv_abrir_cat = false;
        // With concept control on, a scan in the counting screen starts the concepts screen, which
        // conceptosDe expects to find.
        Conf.inst.inv_con_ctrl_concepto = true;
        Prueba.sesion("ana");
        inventario = InventFoliosActTest.folio("INV-C", "Equipos");
    }

    /** Scans codigo in the counting screen and opens the concepts screen it asks for. */
    InventConceptosAct abrir(String codigo) {
        // Scans the code in the counting screen, then builds the concepts activity from the intent
        // that the scan started.
        InventItemsAct items = InventItemsActTest.abrir(inventario);
        InventItemsActTest.escanear(items.findViewById(R.id.editCodigo), codigo);
        return conceptosDe(items);
    }

    /**
     * Static so other tests can reuse it; it fails unless the last activity started for a result
     * is the concepts screen.
     */
    static InventConceptosAct conceptosDe(Activity items) {
        Intent it = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(InventConceptosAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(InventConceptosAct.class, it).setup().get();
    }

    /**
     * Asserts that exactly one item exists and that its ctrl_serie flag is 1, so each reading also
     * proves the item is under concept control.
     */
    static double cantidad() {
        try (Cursor c = DB.openRead().rawQuery("SELECT cantidad, ctrl_serie FROM tb_inventario_item", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(1));
            return c.getDouble(0);
        }
    }

    static long conceptos() {
        return InventFoliosActTest.cuenta("SELECT COUNT(*) FROM tb_inventario_concepto");
    }

    @Test
    public void unConceptoPorUnidad() {
        InventConceptosAct act = abrir("7501");
        // Switching auto-close off must clear Conf.inst.concepto_auto_cerrar, which keeps the
        // screen open between concepts.
        act.switchCompat.setChecked(false);
        assertFalse(Conf.inst.concepto_auto_cerrar);
        EditText campo = act.findViewById(R.id.editDescripcion);

        InventItemsActTest.escanear(campo, "S-1");
        // The surrounding spaces are trimmed away, so the value stored is "S-2".
        InventItemsActTest.escanear(campo, " S-2 ");

        // Two concepts give a count of 2; each concept is one unit.
        assertEquals(2d, cantidad(), 0);
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT concepto, descripcion FROM tb_inventario_concepto ORDER BY descripcion", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Número de serie", c.getString(0));
            assertEquals("S-1", c.getString(1));
            c.moveToNext();
            assertEquals("S-2", c.getString(1));
        }
        // The result is already set to RESULT_OK with the current quantity while the screen is
        // still open, so leaving at any point reports the count.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(2d, shadowOf(act).getResultIntent().getDoubleExtra(InventConceptosAct.EXTRA_CANT, 0), 0);

        // The row's delete button, confirmed, takes one unit off.
        ListView lista = act.findViewById(R.id.listView);
        // Builds the second row's view and presses its delete button; the confirmation dialog must
        // be accepted before anything is removed.
        lista.getAdapter().getView(1, null, lista).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting one concept drops the count from 2 to 1 and leaves one concept row.
        assertEquals(1d, cantidad(), 0);
        assertEquals(1, conceptos());

        // With auto-close on, the next concept saves and closes the screen.
        act.switchCompat.setChecked(true);
        // The count rises from 1 to 2, and with auto-close on the screen finishes right after the
        // save.
        InventItemsActTest.escanear(campo, "S-3");
        assertEquals(2d, cantidad(), 0);
        assertTrue(act.isFinishing());
    }

    /**
     * Three rejected inputs: blank, equal to the item's code, and a repeat of an existing concept;
     * only the first S-1 is ever saved.
     */
    @Test
    public void conceptoVacioIgualAlCodigoORepetidoRechazado() {
        InventConceptosAct act = abrir("7501");
        act.switchCompat.setChecked(false);
        EditText campo = act.findViewById(R.id.editDescripcion);
        InventItemsActTest.escanear(campo, "S-1");

        InventItemsActTest.escanear(campo, "  ");
        assertEquals("Se requiere el campo", String.valueOf(campo.getError()));
        InventItemsActTest.escanear(campo, "7501");
        // The expected text ends with a space, so it has to match the screen's message character
        // for character.
        assertEquals("El concepto no puede ser igual que el código ", String.valueOf(campo.getError()));
        InventItemsActTest.escanear(campo, "S-1");
        assertEquals("Ya existe esta descripción", String.valueOf(campo.getError()));

        assertEquals(1d, cantidad(), 0);
        assertEquals(1, conceptos());
    }

    /**
     * Starts from a count of 4 made without concepts, then turns concept control on for that item,
     * which must first show a warning.
     */
    @Test
    public void unCodigoYaContadoPideAdvertencia() {
        InventarioGrupo grupo = inventario.grupo(InventarioGrupo.DEFAULT_NOMBRE);
        grupo.insert();
        InventarioItem item = grupo.itemPorCodigo("7501");
        item.cantidad = 4;
        item.guardar();
        // Concept control is off when the counting screen opens, so no concepts screen starts
        // until the long-press option asks for one.
        Conf.inst.inv_con_ctrl_concepto = false;
        InventItemsAct items = InventItemsActTest.abrir(inventario);
        ListView lista = items.findViewById(R.id.listView);

        // Long-press, "Activar control de conceptos", then Cancelar closes the concepts screen.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        // Item 1 of the long-press menu is "Activar control de conceptos", which starts the
        // concepts screen with the warning dialog over it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        InventConceptosAct act = conceptosDe(items);
        AlertDialog advertencia = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Advertencia", shadowOf(advertencia).getTitle().toString());
        // Cancelar closes the concepts screen and leaves the earlier count of 4 untouched.
        advertencia.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(act.isFinishing());
        assertEquals(4d, InventItemsActTest.cantidad("7501"), 0);

        // Again, with Aplicar: the count starts over under concept control.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        act = conceptosDe(items);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(act.isFinishing());
        assertEquals(0d, cantidad(), 0);
    }
}
