/*
 * Tests for the picking header form, reached either from the list's floating button for a new
 * header or from the first option of a row's long-press menu to edit one. The helper llenar types
 * folio and client and presses the form's floating button, which validates and saves. Creating
 * checks the trimmed values, the creating user and the jump to PickItemsAct with the new id.
 * Editing checks that the existing row is updated in place. The rejection test checks the field
 * errors and that nothing is saved or started.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 19: a picking header created from the list's button, or edited from its long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PickFolioActTest {

    /**
     * Session user, compared with the creator stored on the new header.
     */
    Usuario ana;

    @Before
    public void setUp() {
        ana = Prueba.sesion("ana");
    }

    /**
     * Asserting the target class first makes a wrong navigation fail here instead of when the
     * activity is built.
     */
    static PickFolioAct abrir(Intent it) {
        assertEquals(PickFolioAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(PickFolioAct.class, it).setup().get();
    }

    static void llenar(PickFolioAct act, String folio, String cliente) {
        ((EditText) act.findViewById(R.id.editFolio)).setText(folio);
        ((EditText) act.findViewById(R.id.editCliente)).setText(cliente);
        // The form's floating button does the saving; validation errors land on the EditTexts
        // themselves.
        act.findViewById(R.id.fab).performClick();
    }

    /** The list's floating button opens an empty form. */
    static PickFolioAct nuevo() {
        // The list is built with no extras, as at app start.
        PickFoliosAct folios = Robolectric.buildActivity(PickFoliosAct.class).setup().get();
        folios.findViewById(R.id.fab).performClick();
        return abrir(shadowOf(folios).getNextStartedActivity());
    }

    @Test
    public void crearFolioNuevo() {
        PickFolioAct act = nuevo();

        // Values are padded with spaces; the lookup by exact "P-10" and the exact client check
        // below prove both are trimmed before saving.
        llenar(act, " P-10 ", " Ferretería ");

        Picking picking = Picking.dao().queryBuilder().where("folio", "=", "P-10").get_first(Picking.class);
        assertEquals("Ferretería", picking.cliente);
        assertEquals(ana.id, picking.id_usuario_creo);
        Intent items = shadowOf(act).getNextStartedActivity();
        assertEquals(PickItemsAct.class.getName(), items.getComponent().getClassName());
        // The new header's id travels to the items screen under id_picking.
        assertEquals(picking.id, items.getLongExtra("id_picking", 0));
        assertTrue(act.isFinishing());
    }

    @Test
    public void editarDesdeLaLista() {
        PickFoliosActTest.picking("P-1", "Abarrotes");
        PickFoliosAct folios = Robolectric.buildActivity(PickFoliosAct.class).setup().get();
        ListView lista = folios.findViewById(R.id.listView);
        // Calls the long-press listener directly for row 0; option 0 of the menu it shows is the
        // edit action.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        PickFolioAct act = abrir(shadowOf(folios).getNextStartedActivity());
        assertEquals("P-1", ((EditText) act.findViewById(R.id.editFolio)).getText().toString());

        llenar(act, "P-1", "Abarrotes Sur");

        // A single row with the new client proves the edit updated P-1 rather than inserting a
        // copy, and that keeping the same folio is not treated as a duplicate of itself.
        try (Cursor c = DB.openRead().rawQuery("SELECT folio, cliente FROM tb_picking", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Abarrotes Sur", c.getString(1));
        }
        assertTrue(act.isFinishing());
    }

    @Test
    public void folioVacioRepetidoOClienteVacioRechazados() {
        PickFoliosActTest.picking("P-1", "Abarrotes");
        PickFolioAct act = nuevo();
        EditText folio = act.findViewById(R.id.editFolio);
        EditText cliente = act.findViewById(R.id.editCliente);

        // Each call fixes the previous fault, so the checks run in order: blank folio, folio
        // already used by P-1, then blank client.
        llenar(act, "  ", "Ferretería");
        assertEquals(act.getString(R.string.input_required_Field), String.valueOf(folio.getError()));

        llenar(act, "P-1", "Ferretería");
        assertEquals(act.getString(R.string.input_el_folio_ya_exite), String.valueOf(folio.getError()));

        llenar(act, "P-2", " ");
        assertEquals(act.getString(R.string.input_required_Field), String.valueOf(cliente.getError()));

        // None of the three attempts started the items screen, closed the form or saved a header:
        // only the fixture's P-1 remains.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
        assertEquals(1, Picking.dao().count());
    }
}
