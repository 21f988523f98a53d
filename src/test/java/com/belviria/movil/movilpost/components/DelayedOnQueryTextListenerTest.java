/*
 * Tests that the catalogue's search box runs a submitted query at once but typed text only after
 * DELAY milliseconds, and then only the last text. The opening query is submitted, so its result
 * appears without moving the clock.
 */
package com.belviria.movil.movilpost.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.prod.ProductoListAct;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The catalogue's search box: a submitted query is searched at once, typed text only after the
 * pause, and then only the last text.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayedOnQueryTextListenerTest {

    @Test
    public void buscaTrasLaPausa() throws Exception {
        Conf.inst.leer();
        Prueba.sesion("ana");
        Prueba.producto("1", "Tornillo A", 1);
        Prueba.producto("2", "Tornillo B", 1);
        Prueba.producto("3", "Taza", 1);
        Intent intent = new Intent().putExtra(ProductoListAct.EXTRA_QUERY, "taza");
        ProductoListAct act = Robolectric.buildActivity(ProductoListAct.class, intent).setup().get();
        ListView lista = act.findViewById(R.id.listView);
        // The opening query is submitted: no pause is needed (the clock does not move here).
        assertTrue(Prueba.esperar(() -> lista.getCount() == 1));

        SearchView buscar = (SearchView) Prueba.menu(act).findItem(R.id.action_search).getActionView();
        // Typed, not submitted, in quick succession, so only the pause after the second edit
        // should count.
        buscar.setQuery("t", false);
        buscar.setQuery("to", false);
        // The clock stops 1 ms short of DELAY, so the pause has not yet elapsed.
        ShadowLooper.idleMainLooper(DelayedOnQueryTextListener.DELAY - 1, TimeUnit.MILLISECONDS);
        // A real sleep and another idle give any search started so far time to deliver rows, so
        // the unchanged list proves none has run yet.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("Taza", ((Producto) lista.getItemAtPosition(0)).descripcion);

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // One more millisecond completes the pause. Two rows show that "to" was searched; "t"
        // would also match Taza and give three.
        assertTrue(Prueba.esperar(() -> lista.getCount() == 2));
        assertEquals("Tornillo A", ((Producto) lista.getItemAtPosition(0)).descripcion);
    }
}
