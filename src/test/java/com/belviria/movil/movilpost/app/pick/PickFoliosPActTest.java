/*
 * Tests for the list of a picking's partial deliveries and the movements screen of one delivery.
 * The fixture has line A with 2 of 3 picked and B with none of 1, then closes one partial
 * delivery. The list opens from the picking screen's action_folios item, and tapping a delivery
 * opens PickMovimientosPAct with its id under id_picking_folio_parcial. A second test shows that
 * each screen closes itself when the id it receives matches no row.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingMovimientoP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 25: the partial deliveries of a picking, from its menu, and the movements of one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PickFoliosPActTest {

    @Test
    public void verParcialesYSusMovimientos() {
        Prueba.sesion("ana");
        Picking picking = PickFoliosActTest.picking("P-1", "Ferretería");
        PickFoliosActTest.item(picking, "A", 3, 2);
        PickFoliosActTest.item(picking, "B", 1, 0);
        PickingFolioP parcial = new PickingFolioP();
        parcial.id_picking = picking.id;
        // crearFolio returns true when the partial delivery was created from the given lines.
        assertTrue(parcial.crearFolio(picking.items()));

        PickItemsAct items = PickItemsActTest.abrir();
        assertTrue(shadowOf(items).clickMenuItem(R.id.action_folios));
        Intent it = shadowOf(items).getNextStartedActivity();
        assertEquals(PickFoliosPAct.class.getName(), it.getComponent().getClassName());
        PickFoliosPAct folios = Robolectric.buildActivity(PickFoliosPAct.class, it).setup().get();
        ListView lista = folios.findViewById(R.id.listView);
        // Exactly one partial delivery exists for this picking.
        assertEquals(1, lista.getCount());

        lista.performItemClick(null, 0, 0);
        Intent mov = shadowOf(folios).getNextStartedActivity();
        assertEquals(PickMovimientosPAct.class.getName(), mov.getComponent().getClassName());
        assertEquals(parcial.id, mov.getLongExtra("id_picking_folio_parcial", 0));
        PickMovimientosPAct act = Robolectric.buildActivity(PickMovimientosPAct.class, mov).setup().get();
        ListView movimientos = act.findViewById(R.id.listView);
        // Only A has a movement, with its 2 picked units; B, with nothing picked, produced none.
        assertEquals(1, movimientos.getCount());
        PickingMovimientoP m = (PickingMovimientoP) movimientos.getItemAtPosition(0);
        assertEquals("A", m.codigo);
        assertEquals(2d, m.parcial, 0);
    }

    /** An unknown id closes the screen in onPostCreate; Android then never resumes it. */
    @Test
    public void sinPickingOFolioCierran() {
        // Id 99 matches no row in the fresh database; each screen reads its own extra, id_picking
        // for the list and id_picking_folio_parcial for the movements.
        Intent sinPicking = new Intent().putExtra("id_picking", 99L);
        assertTrue(Robolectric.buildActivity(PickFoliosPAct.class, sinPicking)
                .create().start().postCreate(null).get().isFinishing());
        Intent sinFolio = new Intent().putExtra("id_picking_folio_parcial", 99L);
        assertTrue(Robolectric.buildActivity(PickMovimientosPAct.class, sinFolio)
                .create().start().postCreate(null).get().isFinishing());
    }
}
