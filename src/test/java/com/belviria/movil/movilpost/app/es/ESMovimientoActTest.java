/*
 * Exercises the movement screen that builds an entry or exit folio, always opened through the
 * stock screen's Entrada or Salida button. Lines are added by escanear (typed text plus Enter), by
 * a catalogue result, or through the Calculadora keypad driven by teclado. A save runs in the
 * background and then opens the receipt. Each test starts from one warehouse and two catalogue
 * products, A and B, set up in antes. boton(Activity, String) finds screen buttons by label, and
 * boton(int) presses buttons on the latest dialog; other test classes reuse both.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.Prueba.texto;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.folio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Calculadora;
import com.belviria.movil.movilpost.app.prod.ProductoListAct;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Job 29: entry and exit folios from the stock screen's buttons, by typed/scanned codes, the
 * catalogue and the keypad, and the mistakes the screen catches.
 */
@RunWith(RobolectricTestRunner.class)
public class ESMovimientoActTest {

    /**
     * A new warehouse is created for every test in antes.
     */
    Almacen almacen;

    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        // Products A and B are in the catalogue, so any other code takes the unknown-code path.
        almacen = almacen("Bodega");
        Prueba.producto("A", "Aceite", 0);
        Prueba.producto("B", "Botella", 0);
    }

    @Test
    public void entradaConEscanerCatalogoYTeclado() throws Exception {
        ESMovimientoAct act = abrir(almacen, "Entrada");
        // The first scan adds A with quantity 1.
        escanear(act, "A");
        // A tab splits code from quantity, so "A\t4" adds 4 more to A, making 5, which the
        // cantidad check below confirms.
        escanear(act, "A\t4");

        // Found by visible text or content description among Button and ImageButton views.
        boton(act, "Buscar en catálogo").performClick();
        ShadowActivity.IntentForResult cat = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ProductoListAct.class.getName(), cat.intent.getComponent().getClassName());
        // The catalogue hands back code B, which is added with quantity 1.
        shadowOf(act).receiveResult(cat.intent, Activity.RESULT_OK, new Intent().putExtra("codigo", "B"));

        // In keypad mode a scanned code opens Calculadora to ask for its quantity.
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_abrir_teclado));
        escanear(act, "B");
        // Pressing 2 adds 2 to B, making B = 1 + 2 = 3, so there are 2 items and the total is 5 +
        // 3 = 8.
        teclado(act, R.id.btn2);
        assertEquals("2", texto(act, R.id.txtItems));
        assertEquals("8", texto(act, R.id.txtTotal));

        // The save runs off the main thread, so the test polls until the screen closes.
        act.findViewById(R.id.btnSave).performClick();
        assertTrue(Prueba.esperar(act::isFinishing));
        Intent rep = shadowOf(act).getNextStartedActivity();
        assertEquals(ESMovimientoRepAct.class.getName(), rep.getComponent().getClassName());
        // The default of true in getBooleanExtra means this check also fails if the extra is
        // missing.
        assertFalse(rep.getBooleanExtra("print", true));
        AlmacenFolio folio = AlmacenFolio.dao().findById(rep.getLongExtra("id_almacen_folio", 0));
        assertEquals("Entrada", folio.operacion);
        assertEquals(almacen.id, folio.id_almacen);
        assertEquals(Usuario.session().id, folio.id_usuario_creo);
        // Joins each movement to its stock row to check both sides: A had 0 before, moved 5, and
        // ends with 5 in stock and 5 entered.
        try (Cursor c = DB.openRead().rawQuery("SELECT m.codigo, m.nombre, m.cantidad, m.existencia_anterior,"
                + " e.existencias, e.entradas FROM tb_almacen_movimiento m JOIN tb_producto_existencia e"
                + " ON e.id = m.id_producto_existencia WHERE m.id_almacen_folio = ? ORDER BY m.codigo",
                DB.args(folio.id))) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("A", c.getString(0));
            assertEquals("Aceite", c.getString(1));
            assertEquals(5, c.getDouble(2), 0);
            assertEquals(0, c.getDouble(3), 0);
            assertEquals(5, c.getDouble(4), 0);
            assertEquals(5, c.getDouble(5), 0);
            c.moveToNext();
            assertEquals("B", c.getString(0));
            // B ends the folio with 3 in stock.
            assertEquals(3, c.getDouble(4), 0);
        }
    }

    @Test
    public void salidaSinExistencias() throws Exception {
        // A has 2 units in stock before this exit folio.
        folio(almacen, AlmacenFolio.ENTRADA, "A", 2);
        ESMovimientoAct act = abrir(almacen, "Salida");
        escanear(act, "A");
        escanear(act, "A");
        // A third scan would take out 3 of the 2 in stock, so the screen warns with the stock
        // count.
        escanear(act, "A");
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("El código 'A' tiene '2' existencias.", shadowOf(aviso).getMessage().toString());
        // With stock validation on, the continue button is hidden and only cancel remains, so the
        // total stays at -2, exits being shown negative.
        assertNotEquals(View.VISIBLE, aviso.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        boton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("-2", texto(act, R.id.txtTotal));

        // With the check off, the same warning lets the user continue.
        Conf.inst.es_valid_existencia = false;
        escanear(act, "A");
        // Accepting the warning adds the third unit, taking the total to -3.
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("-3", texto(act, R.id.txtTotal));
        act.findViewById(R.id.btnSave).performClick();
        assertTrue(Prueba.esperar(act::isFinishing));
        try (Cursor c = DB.openRead().rawQuery("SELECT existencias, salidas FROM tb_producto_existencia", null)) {
            c.moveToFirst();
            // 2 in and 3 out leave existencias at -1 and salidas at -3.
            assertEquals(-1, c.getDouble(0), 0);
            assertEquals(-3, c.getDouble(1), 0);
        }
    }

    @Test
    public void codigoVacioCodigoDesconocidoYListaVacia() {
        ESMovimientoAct act = abrir(almacen, "Entrada");
        EditText campo = act.findViewById(R.id.editCodigo);
        // Blank input counts as empty once it is trimmed.
        escanear(act, "  ");
        assertEquals(act.getString(R.string.input_required_Field), String.valueOf(campo.getError()));

        // An unknown code opens the catalogue with that code as its query and clears the field.
        escanear(act, "ZZ");
        ShadowActivity.IntentForResult cat = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ProductoListAct.class.getName(), cat.intent.getComponent().getClassName());
        assertEquals("ZZ", cat.intent.getStringExtra("query"));
        assertEquals("", campo.getText().toString());

        // Saving an empty list is refused: the error shows on the code field and no folio is
        // written.
        act.findViewById(R.id.btnSave).performClick();
        assertEquals("La lista está vacía", String.valueOf(campo.getError()));
        assertFalse(act.isFinishing());
        assertEquals(0, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_almacen_folio"));
    }

    @Test
    public void tecladoEnCeroBorraYRegresarPideConfirmar() {
        ESMovimientoAct act = abrir(almacen, "Entrada");
        escanear(act, "A");
        ListView lista = act.findViewById(R.id.listView);
        // Tapping a row opens the keypad for that line's quantity.
        lista.performItemClick(null, 0, 0);
        // Clear then 0 gives a quantity of zero, which asks to delete the line rather than store
        // zero.
        teclado(act, R.id.btnBorrar, R.id.btn0);
        assertEquals("¿Desea eliminar el registró 'A'?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lista.getAdapter().getCount());

        escanear(act, "A");
        // Going up with unsaved lines asks for confirmation instead of closing.
        shadowOf(act).clickMenuItem(android.R.id.home);
        assertFalse(act.isFinishing());
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        // Leaving discards the lines, so no folio is saved.
        assertEquals(0, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_almacen_folio"));
    }

    @Test
    public void operacionNoValidaCierra() {
        // "Traspaso" is not an operation the screen accepts, so it closes.
        Intent it = new Intent().putExtra("id_almacen", almacen.id).putExtra("operacion", "Traspaso");
        // The screen finishes in onPostCreate; Android then skips onResume, so the run stops there.
        ESMovimientoAct act = Robolectric.buildActivity(ESMovimientoAct.class, it).create().start().postCreate(null).get();
        assertTrue(act.isFinishing());
    }

    /** The stock screen's Entrada or Salida button, as the user opens a new folio. */
    static ESMovimientoAct abrir(Almacen almacen, String operacion) {
        // Checks that the button fires the movement screen with the operation as an extra, then
        // builds that screen from the same intent.
        ESExistenciasAct existencias = ESExistenciasActTest.abrir(almacen);
        boton(existencias, operacion).performClick();
        Intent it = shadowOf(existencias).getNextStartedActivity();
        assertEquals(ESMovimientoAct.class.getName(), it.getComponent().getClassName());
        assertEquals(operacion, it.getStringExtra("operacion"));
        return Robolectric.buildActivity(ESMovimientoAct.class, it).setup().get();
    }

    /** Text typed or sent by a keyboard-wedge scanner, ended by Enter. */
    static void escanear(ESMovimientoAct act, String codigo) {
        EditText campo = act.findViewById(R.id.editCodigo);
        campo.setText(codigo);
        // Enter is sent as a key-down and a key-up, as a hardware key would send it, and the
        // looper then runs whatever the screen posted.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /** Presses the keypad keys, then its Enter, and hands its result back to the movement screen. */
    static void teclado(ESMovimientoAct act, int... teclas) {
        // The screen must already have asked for the keypad before this is called, or the class
        // check fails.
        ShadowActivity.IntentForResult pedido = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Calculadora.class.getName(), pedido.intent.getComponent().getClassName());
        Calculadora calc = Robolectric.buildActivity(Calculadora.class, pedido.intent).setup().get();
        for (int tecla : teclas)
            calc.findViewById(tecla).performClick();
        calc.findViewById(R.id.btnEnter).performClick();
        // The keypad's own result code and data go back as the answer to the screen's original
        // request.
        shadowOf(act).receiveResult(pedido.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The button (or image button) whose text or description is texto. */
    static View boton(Activity act, String texto) {
        // Searches the whole window, and only a Button or ImageButton counts as a match, so labels
        // on plain text views are skipped.
        ArrayList<View> vistas = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(vistas, texto,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View vista : vistas)
            if (vista instanceof Button || vista instanceof ImageButton)
                return vista;
        // Fails the test when no button matches.
        throw new AssertionError("Sin botón " + texto);
    }

    /**
     * Presses a DialogInterface button constant on the latest AlertDialog, then runs the work the
     * click posted.
     */
    static void boton(int cual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(cual).performClick();
        ShadowLooper.idleMainLooper();
    }
}
