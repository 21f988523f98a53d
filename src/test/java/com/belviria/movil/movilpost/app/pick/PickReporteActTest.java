/*
 * Tests closing a partial delivery from the report screen, opened through the picking screen's
 * action_imprimir item. The fixture picking P-2 has line A with 2 of 3 picked and B with 1 of 1.
 * Pressing btnParcial adds each line's picked amount to es and sets parcial back to 0. It writes
 * one movement per line under a new partial delivery, starts its movements screen with the print
 * flag and sets RESULT_OK.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Picking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 24: closing a partial delivery from the picking report, opened from the picking screen's
 * menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PickReporteActTest {

    @Test
    public void cerrarParcial() {
        Prueba.sesion("ana");
        Picking picking = PickFoliosActTest.picking("P-2", "Cliente");
        PickFoliosActTest.item(picking, "A", 3, 2);
        PickFoliosActTest.item(picking, "B", 1, 1);

        // The picking screen is opened directly with the id extra instead of going through the
        // list.
        PickItemsAct items = Robolectric.buildActivity(PickItemsAct.class,
                new Intent().putExtra("id_picking", picking.id)).setup().get();
        assertTrue(shadowOf(items).clickMenuItem(R.id.action_imprimir));
        Intent it = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(PickReporteAct.class.getName(), it.getComponent().getClassName());

        PickReporteAct act = Robolectric.buildActivity(PickReporteAct.class, it).setup().get();
        act.findViewById(R.id.btnParcial).performClick();
        // Idles the looper so the work started by the button finishes before the database is read.
        ShadowLooper.idleMainLooper();

        try (Cursor c = DB.openRead().rawQuery(
                "SELECT codigo, es, parcial FROM tb_picking_item ORDER BY codigo", null)) {
            c.moveToFirst();
            assertEquals("A", c.getString(0));
            // For A, es now holds the former parcial 2 and parcial is back to 0; B follows with es
            // 1 and parcial 0.
            assertEquals(2d, c.getDouble(1), 0);
            assertEquals(0d, c.getDouble(2), 0);
            c.moveToNext();
            assertEquals(1d, c.getDouble(1), 0);
            assertEquals(0d, c.getDouble(2), 0);
        }
        long idFolio;
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT id_picking_folio_parcial, codigo, parcial FROM tb_picking_movimiento_parcial ORDER BY codigo", null)) {
            // Two movements, one per line; the first, for A, records its 2 units and names the new
            // partial delivery.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            idFolio = c.getLong(0);
            assertEquals("A", c.getString(1));
            assertEquals(2d, c.getDouble(2), 0);
        }

        // The screen started next is the movements view of that same delivery, asked to print.
        Intent folio = shadowOf(act).getNextStartedActivity();
        assertEquals(PickMovimientosPAct.class.getName(), folio.getComponent().getClassName());
        assertEquals(idFolio, folio.getLongExtra("id_picking_folio_parcial", 0));
        assertTrue(folio.getBooleanExtra("print", false));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }
}
