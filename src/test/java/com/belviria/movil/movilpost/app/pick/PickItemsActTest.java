/*
 * Tests for the picking screen, where codes are scanned against the order lines. The class also
 * provides helpers that the other test classes reuse: opening the screen from the list, scanning
 * into a field, reading a line's parcial, checking and pressing dialogs, and long-pressing a line.
 * setUp creates picking P-1 with line A asking for 2 and line B asking for 1, both with nothing
 * picked. The tests cover the three ways to enter a code, blank and unknown codes, exceeding a
 * line, keypad entry behind an admin password, and deleting lines.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Calculadora;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 22: picking codes against the order lines, opened from the picking list.
 */
@RunWith(RobolectricTestRunner.class)
public class PickItemsActTest {

    /**
     * The fixture picking, used to look lines up by code after each action.
     */
    Picking picking;

    @Before
    public void setUp() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        picking = PickFoliosActTest.picking("P-1", "Ferretería");
        PickFoliosActTest.item(picking, "A", 2, 0);
        PickFoliosActTest.item(picking, "B", 1, 0);
    }

    /** Taps the picking in the list, as the user opens it. */
    static PickItemsAct abrir() {
        // Taps row 0 of a freshly built list, so it opens the right picking only when the test has
        // created a single one.
        PickFoliosAct folios = Robolectric.buildActivity(PickFoliosAct.class).setup().get();
        ((ListView) folios.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent it = shadowOf(folios).getNextStartedActivity();
        return Robolectric.buildActivity(PickItemsAct.class, it).setup().get();
    }

    /**
     * Sends Enter as a down and an up event and then idles the looper, so dialogs and activities
     * posted by the handler exist before the caller asserts.
     */
    static void escanear(Activity act, int campoId, String codigo) {
        EditText campo = act.findViewById(campoId);
        campo.setText(codigo);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads straight from the table, and fails if the code matches no line or more than one.
     */
    static double parcial(String codigo) {
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT parcial FROM tb_picking_item WHERE codigo = ?", DB.args(codigo))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /**
     * Checks that the most recent dialog is still showing with exactly this message, and returns
     * it for pulsar.
     */
    static AlertDialog dialogo(String mensaje) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(mensaje, shadowOf(dialogo).getMessage().toString());
        return dialogo;
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the looper. */
    static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the line of codigo. */
    static void mantener(PickItemsAct act, String codigo) {
        ListView lista = act.findViewById(R.id.listView);
        for (int i = 0; i < lista.getCount(); i++) {
            if (((PickingItem) lista.getItemAtPosition(i)).codigo.equals(codigo)) {
                lista.getOnItemLongClickListener().onItemLongClick(lista, null, i, i);
                return;
            }
        }
        // Fails the test with the code when the list has no such line.
        throw new AssertionError("Sin línea " + codigo);
    }

    @Test
    public void escanearContraElPedido() {
        PickItemsAct act = abrir();

        // Three ways in: Enter, the floating button, and the camera result under SCAN_RESULT.
        // Together they bring A to 2 of 2 and B to 1 of 1.
        escanear(act, R.id.editCodigo, "A");
        ((EditText) act.findViewById(R.id.editCodigo)).setText("A");
        act.findViewById(R.id.fab).performClick();
        // The camera's reading goes through the same path.
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_scan));
        Intent camara = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B"));

        assertEquals(2d, parcial("A"), 0);
        assertEquals(1d, parcial("B"), 0);
        // No dialog was shown, since no scan went past a requested quantity.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void codigoVacioOInvalido() {
        PickItemsAct act = abrir();

        // Blank text is refused with a field error before any lookup.
        escanear(act, R.id.editCodigo, "  ");
        assertEquals("Se requiere el campo", String.valueOf(((EditText) act.findViewById(R.id.editCodigo)).getError()));

        escanear(act, R.id.editCodigo, "Z");
        // The negative button discards the unknown code, so no line Z is created.
        pulsar(dialogo("Código invalido."), AlertDialog.BUTTON_NEGATIVE);
        assertNull(PickingItem.obtenerPorCodigo(picking, "Z"));

        escanear(act, R.id.editCodigo, "Z");
        // The positive button accepts it as a new line with nothing requested and one unit picked.
        pulsar(dialogo("Código invalido."), AlertDialog.BUTTON_POSITIVE);
        PickingItem z = PickingItem.obtenerPorCodigo(picking, "Z");
        assertEquals(0d, z.pl, 0);
        assertEquals(1d, z.parcial, 0);
    }

    @Test
    public void cantidadExcedida() {
        PickItemsAct act = abrir();
        // The first scan brings B to 1 of 1; the second exceeds it, and accepting the dialog lets
        // parcial reach 2.
        escanear(act, R.id.editCodigo, "B");

        escanear(act, R.id.editCodigo, "B");
        pulsar(dialogo("Se excedió la cantidad solicitada."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2d, parcial("B"), 0);

        // With the limit locked only Descartar is offered.
        Conf.inst.pick_bloquear_limit = true;
        escanear(act, R.id.editCodigo, "B");
        AlertDialog dialogo = dialogo("Se excedió la cantidad solicitada.");
        // With the lock set the accept button is hidden, so the only way out is the negative
        // button, and B stays at 2.
        assertEquals(View.GONE, dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        pulsar(dialogo, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2d, parcial("B"), 0);
    }

    @Test
    public void tecladoConClaveDeAdministrador() {
        // The setting must be on before the screen opens, since tapping a line then opens the
        // keypad.
        Conf.inst.pick_admin_teclado = true;
        PickItemsAct act = abrir();
        ListView lista = act.findViewById(R.id.listView);
        // Finds A's row instead of assuming the order.
        int a = ((PickingItem) lista.getItemAtPosition(0)).codigo.equals("A") ? 0 : 1;
        lista.performItemClick(null, a, a);
        Intent teclado = shadowOf(act).getNextStartedActivityForResult().intent;
        Calculadora calc = Robolectric.buildActivity(Calculadora.class, teclado).setup().get();
        // Keys 2 and Enter on the keypad; its result intent carries the quantity back to the
        // picking screen.
        calc.findViewById(R.id.btn2).performClick();
        calc.findViewById(R.id.btnEnter).performClick();
        shadowOf(act).receiveResult(teclado, Activity.RESULT_OK, shadowOf(calc).getResultIntent());

        clave("mala");
        // After a wrong password, A's parcial is still 0.
        assertEquals(0d, parcial("A"), 0);
        // A wrong password asks again.
        clave("admin");
        // The admin password applies the keyed quantity of 2.
        assertEquals(2d, parcial("A"), 0);
    }

    /**
     * The password field is the first child of the dialog's custom FrameLayout view.
     */
    static void clave(String clave) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        ((EditText) ((FrameLayout) shadowOf(dialogo).getView()).getChildAt(0)).setText(clave);
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void eliminarLineas() {
        // B gets a delivered amount (es) of 1, which blocks its deletion.
        PickingItem b = PickingItem.obtenerPorCodigo(picking, "B");
        b.es = 1;
        b.update();
        PickItemsAct act = abrir();

        mantener(act, "B");
        // Option 2 of the long-press menu is delete; for B it only shows the refusal toast.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("No se puede eliminar el codigo B", ShadowToast.getTextOfLatestToast());

        mantener(act, "A");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // A has nothing delivered, so deleting it asks for confirmation, and the positive button
        // removes the line and leaves one row.
        pulsar((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(PickingItem.obtenerPorCodigo(picking, "A"));
        assertEquals(1, ((ListView) act.findViewById(R.id.listView)).getCount());

        // Locked by the setting, even a line never closed stays.
        Conf.inst.pick_bloquear_eliminar_item = true;
        // C is stored straight in the database, so refrescarLista is needed before mantener can
        // find it.
        PickFoliosActTest.item(picking, "C", 1, 0);
        act.refrescarLista();
        mantener(act, "C");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("No se puede eliminar el codigo C", ShadowToast.getTextOfLatestToast());
    }
}
