/*
 * Follows two hops and checks the intent of each: from the stock screen's menu to the folio list,
 * then from a folio to the movement screen. Two folios are seeded, and the list must show the
 * later one first. The last step builds the movement screen from the intent the list fired and
 * checks that it redirects to Licencia. A second test checks that the folio list closes for an
 * unknown warehouse id.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.folio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 32: the past folios of a warehouse, from the stock screen's menu; reopening one without a
 * key opens Licencia and closes the folio.
 */
@RunWith(RobolectricTestRunner.class)
public class ESFoliosActTest {

    /**
     * Loads the configuration and opens a session; the folio helper needs the session user's id.
     */
    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    @Test
    public void foliosYReabrirSinLlave() throws Exception {
        Almacen almacen = almacen("Bodega");
        folio(almacen, AlmacenFolio.ENTRADA, "A", 2);
        // This folio is created second, so it is expected at the top of the list.
        AlmacenFolio salida = folio(almacen, AlmacenFolio.SALIDA, "A", 1);
        ESExistenciasAct existencias = ESExistenciasActTest.abrir(almacen);
        // clickMenuItem returns true only if the item was handled.
        assertTrue(shadowOf(existencias).clickMenuItem(R.id.action_folios));
        Intent it = shadowOf(existencias).getNextStartedActivity();
        assertEquals(ESFoliosAct.class.getName(), it.getComponent().getClassName());

        ESFoliosAct folios = Robolectric.buildActivity(ESFoliosAct.class, it).setup().get();
        ListView lista = folios.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());
        // Each item is HTML-marked text, so the check looks for the bold "Folio:" label followed
        // by the id, plus the operation name.
        String primero = lista.getAdapter().getItem(0).toString();
        assertTrue(primero, primero.contains("Folio: </b>" + salida.id) && primero.contains("Salida"));

        // Clicking the first row opens that folio in the movement screen, identified by
        // id_almacen_folio.
        lista.performItemClick(null, 0, 0);
        Intent abrir = shadowOf(folios).getNextStartedActivity();
        assertEquals(ESMovimientoAct.class.getName(), abrir.getComponent().getClassName());
        assertEquals(salida.id, abrir.getLongExtra("id_almacen_folio", 0));
        // The screen finishes in onPostCreate; Android then skips onResume, so the run stops there.
        ESMovimientoAct mov = Robolectric.buildActivity(ESMovimientoAct.class, abrir).create().start().postCreate(null).get();
        assertTrue(mov.isFinishing());
        // Without a license the reopened folio redirects to Licencia and the movement screen
        // closes.
        assertEquals(Licencia.class.getName(), shadowOf(mov).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void almacenDesconocidoCierra() {
        // The screen finishes in onPostCreate; Android then skips onResume, so the run stops there.
        ESFoliosAct act = Robolectric.buildActivity(ESFoliosAct.class,
                new Intent().putExtra("id_almacen", 99L)).create().start().postCreate(null).get();
        assertTrue(act.isFinishing());
    }
}
