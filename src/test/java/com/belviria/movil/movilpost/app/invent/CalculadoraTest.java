package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Calculadora;
import com.belviria.movil.movilpost.config.Conf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The keypad as the counting screen uses it (Calculadora.inventario): its quantity is added, or
 * replaces the counted one, or deletes the item when it is zero.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculadoraTest {

    InventItemsAct items;

    @Before
    public void setUp() {
        Conf.inst.leer();
        Conf.inst.inv_abrir_cat = false;
        Conf.inst.inv_con_teclado = true;
        Prueba.sesion("ana");
        items = InventItemsActTest.abrir(InventFoliosActTest.folio("INV-K", "Bodega"));
    }

    /** The keypad the counting screen started, with the keys pressed. */
    Calculadora teclear(String teclas) {
        Intent it = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(Calculadora.class.getName(), it.getComponent().getClassName());
        Calculadora calc = Robolectric.buildActivity(Calculadora.class, it).setup().get();
        for (char c : teclas.toCharArray()) {
            int id = c == '.' ? R.id.btnPunto : c == '<' ? R.id.btnBorrar
                    : calc.getResources().getIdentifier("btn" + c, "id", calc.getPackageName());
            calc.findViewById(id).performClick();
        }
        return calc;
    }

    /** Enter, and the result back into the counting screen. */
    void enter(Calculadora calc) {
        calc.findViewById(R.id.btnEnter).performClick();
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(calc).getResultCode());
        assertEquals("7501", shadowOf(calc).getResultIntent().getStringExtra(Calculadora.EXTRA_CODIGO));
        shadowOf(items).receiveResult(calc.getIntent(), Activity.RESULT_OK, shadowOf(calc).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sumarYEditarCantidad() {
        InventItemsActTest.escanear(items.findViewById(R.id.editCodigo), "7501");
        // A second point is refused.
        Calculadora calc = teclear("2..5");
        assertEquals("2.5", ((TextView) calc.findViewById(R.id.editCantidad)).getText().toString());
        enter(calc);
        assertEquals(2.5, InventItemsActTest.cantidad("7501"), 0);

        // Tapping the row opens the keypad in edit mode, prefilled; its value replaces the count.
        ListView lista = items.findViewById(R.id.listView);
        lista.performItemClick(null, 0, 0);
        calc = teclear("<<<4");
        assertEquals("Editar", ((Button) calc.findViewById(R.id.btnEnter)).getText().toString());
        enter(calc);
        assertEquals(4d, InventItemsActTest.cantidad("7501"), 0);

        // Up leaves without a result.
        lista.performItemClick(null, 0, 0);
        calc = teclear("9");
        shadowOf(calc).clickMenuItem(android.R.id.home);
        assertTrue(calc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
        assertEquals(4d, InventItemsActTest.cantidad("7501"), 0);

        // Zero deletes the item once confirmed.
        lista.performItemClick(null, 0, 0);
        calc = teclear("<");
        enter(calc);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, InventFoliosActTest.cuenta("SELECT COUNT(*) FROM tb_inventario_item"));
    }
}
