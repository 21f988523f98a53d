/*
 * Tests counting codes into a folio's group through the counting screen, opened the way the groups
 * screen opens it. The static helpers abrir, escanear and cantidad are shared with the other tests
 * in this package. abrir goes through the groups screen to reach the counting screen. escanear
 * types a code and presses Enter the way a scanner does. cantidad reads a code's count back from
 * tb_inventario_item.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Inventario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 15: counting codes into an inventory group, opened the way the groups screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class InventItemsActTest {

    /**
     * A fresh folio for each test, inserted directly through the model.
     */
    Inventario inventario;

    @Before
    public void setUp() {
        Prueba.sesion("ana");
        inventario = InventFoliosActTest.folio("INV-1", "Bodega");
    }

    /** The groups screen of a folio without group control opens the counting screen by itself. */
    static InventItemsAct abrir(Inventario inventario) {
        // The groups screen reads the folio id from id_inventario; for a folio without group
        // control it starts the counting screen for a result at once.
        Intent grupos = new Intent().putExtra("id_inventario", inventario.id);
        InventGruposAct gruposAct = Robolectric.buildActivity(InventGruposAct.class, grupos).setup().get();
        Intent items = shadowOf(gruposAct).getNextStartedActivityForResult().intent;
        assertEquals(InventItemsAct.class.getName(), items.getComponent().getClassName());
        return Robolectric.buildActivity(InventItemsAct.class, items).setup().get();
    }

    /**
     * Sets the text and sends Enter down then up, then runs the main looper, so any work the field
     * posts is done before the caller asserts.
     */
    static void escanear(EditText campo, String codigo) {
        campo.setText(codigo);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails unless exactly one item row exists for the code, so a second row for the same code is
     * caught here.
     */
    static double cantidad(String codigo) {
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT cantidad FROM tb_inventario_item WHERE codigo = ?", DB.args(codigo))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void contarUnCodigoDosVeces() {
        // A code of the catalogue, so the default "open the catalogue for unknown codes" stays out.
        Prueba.producto("7501", "Jabón", 0);
        InventItemsAct act = abrir(inventario);
        EditText campo = act.findViewById(R.id.editCodigo);

        // The first count comes from the Enter key and the second from the floating button; both
        // paths add to the same item.
        escanear(campo, "7501");
        // The second time it is typed and saved with the floating button.
        campo.setText("7501");
        act.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();

        // Two counts of the same code leave one row with a quantity of 2.
        assertEquals(2d, cantidad("7501"), 0);
    }

    @Test
    public void codigoVacioRechazado() {
        InventItemsAct act = abrir(inventario);
        EditText campo = act.findViewById(R.id.editCodigo);

        // A code made only of spaces sets an error on the field and stores no item.
        escanear(campo, "   ");

        assertNotNull(campo.getError());
        try (Cursor c = DB.openRead().rawQuery("SELECT * FROM tb_inventario_item", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
