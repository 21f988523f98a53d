/*
 * Tests the folio summary screen, which the counting screen opens when its floating button is
 * pressed with an empty code field. The test seeds two items, checks the folio, item count, total
 * and user shown, then checks that Nuevo returns to the folio list asking for a new folio. That
 * request is the one InventFoliosActTest handles in nuevoDesdeElReporte.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: the folio summary, opened from the counting screen's button with an empty field, and
 * its "Nuevo" button.
 */
@RunWith(RobolectricTestRunner.class)
public class InventReporteActTest {

    @Test
    public void resumenYNuevoFolio() {
        // The session user is the one the summary must show.
        Prueba.sesion("ana");
        Inventario inventario = InventFoliosActTest.folio("INV-7", "Tienda");
        InventarioGrupo grupo = inventario.grupo(InventarioGrupo.DEFAULT_NOMBRE);
        grupo.insert();
        // Two items counted 2 and 1.5; the summary must show 2 items and a total of 2 + 1.5 = 3.5.
        InventarioItem a = grupo.itemPorCodigo("A");
        a.cantidad = 2;
        a.guardar();
        InventarioItem b = grupo.itemPorCodigo("B");
        b.cantidad = 1.5;
        b.guardar();

        InventItemsAct items = InventItemsActTest.abrir(inventario);
        // The code field is still empty, so the floating button opens the summary instead of
        // saving a count.
        items.findViewById(R.id.fab).performClick();
        Intent it = shadowOf(items).getNextStartedActivity();
        assertEquals(InventReporteAct.class.getName(), it.getComponent().getClassName());

        InventReporteAct act = Robolectric.buildActivity(InventReporteAct.class, it).setup().get();
        assertEquals("INV-7", ((TextView) act.findViewById(R.id.txtFolio)).getText().toString());
        assertEquals("2", ((TextView) act.findViewById(R.id.txtItems)).getText().toString());
        assertEquals("3.5", ((TextView) act.findViewById(R.id.txtCantidad)).getText().toString());
        assertEquals("ana", ((TextView) act.findViewById(R.id.txtUsuario)).getText().toString());

        act.findViewById(R.id.btnNuevo).performClick();
        Intent nuevo = shadowOf(act).getNextStartedActivity();
        assertEquals(InventFoliosAct.class.getName(), nuevo.getComponent().getClassName());
        // Nuevo asks the folio list for a new folio through EXTRA_NUEVO.
        assertTrue(nuevo.getBooleanExtra(InventFoliosAct.EXTRA_NUEVO, false));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Only these two flags are checked, so other flags are allowed; CLEAR_TOP with SINGLE_TOP
        // reuses a folio list already in the task and hands it the intent through onNewIntent.
        assertEquals(flags, nuevo.getFlags() & flags);
    }
}
