/*
 * Seeds a warehouse with saved folios and checks that the stock screen shows the right totals,
 * loads its rows a page at a time, searches them, and closes for an unknown warehouse. almacen
 * inserts a warehouse row. folio inserts a folio header for the session user, then hands code and
 * quantity pairs to crearMovimientos, which writes the movement lines and updates the warehouse's
 * stock. The other test classes in this package import these helpers to set up stock before
 * opening their screens.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.Prueba.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 28: a warehouse's stock with its totals, search and paging of 30. The static helpers make
 * the warehouses, catalogue products and saved folios the other warehouse tests start from.
 */
@RunWith(RobolectricTestRunner.class)
public class ESExistenciasActTest {

    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    @Test
    public void existenciasBusquedaYPaginas() throws Exception {
        Almacen almacen = almacen("Bodega");
        List<Object> lineas = new ArrayList<>();
        // 35 distinct codes with 2 units each give 70 units entered.
        for (int i = 0; i < 35; i++) {
            lineas.add("C" + i);
            lineas.add(2);
        }
        folio(almacen, AlmacenFolio.ENTRADA, lineas.toArray());
        // One unit of C0 goes out, so txtS shows -1 and stock falls to 70 - 1 = 69.
        folio(almacen, AlmacenFolio.SALIDA, "C0", 1);
        // Only C7 gets a catalogue name, so a search for the lowercase "jab" can match it through
        // "Jabón" alone.
        Prueba.producto("C7", "Jabón", 0);

        ESExistenciasAct act = abrir(almacen);
        // txtC counts distinct codes: 35.
        assertEquals("35", texto(act, R.id.txtC));
        assertEquals("70", texto(act, R.id.txtE));
        assertEquals("-1", texto(act, R.id.txtS));
        assertEquals("69", texto(act, R.id.txtExis));
        ListView lista = act.findViewById(R.id.listView);
        // The first page holds 30 of the 35 rows.
        assertEquals(30, lista.getAdapter().getCount());

        // Reporting an idle scroll state asks for the next page, which loads asynchronously, so
        // the check waits for the count to reach 35.
        shadowOf(lista).getOnScrollListener().onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(Prueba.esperar(() -> lista.getAdapter().getCount() == 35));

        SearchView buscar = (SearchView) Prueba.menu(act).findItem(R.id.action_search).getActionView();
        // Submitting the query filters the list down to the single matching row.
        buscar.setQuery("jab", true);
        assertTrue(Prueba.esperar(() -> lista.getAdapter().getCount() == 1));
        assertEquals("C7", ((ProductoExistencia) lista.getAdapter().getItem(0)).codigo);
    }

    @Test
    public void almacenDesconocidoCierra() {
        // The screen finishes in onPostCreate; Android then skips onResume, so the run stops there.
        ESExistenciasAct act = Robolectric.buildActivity(ESExistenciasAct.class,
                new Intent().putExtra("id_almacen", 99L)).create().start().postCreate(null).get();
        assertTrue(act.isFinishing());
    }

    /**
     * setup() runs the full create-to-resume sequence, so the screen's data is loaded before the
     * activity is returned.
     */
    static ESExistenciasAct abrir(Almacen almacen) {
        return Robolectric.buildActivity(ESExistenciasAct.class,
                new Intent().putExtra("id_almacen", almacen.id)).setup().get();
    }

    /**
     * Only the name varies between tests, while the description is fixed; callers read almacen.id
     * after the insert.
     */
    static Almacen almacen(String nombre) {
        Almacen almacen = new Almacen();
        almacen.nombre = nombre;
        almacen.des = "Principal";
        Almacen.dao().insert(almacen);
        return almacen;
    }

    /** A folio of the session user saved as the movement screen saves it; lineas are code, quantity pairs. */
    static AlmacenFolio folio(Almacen almacen, String operacion, Object... lineas) throws Exception {
        // The header is inserted first, so its id exists before the movements refer to it.
        AlmacenFolio folio = new AlmacenFolio();
        folio.id_almacen = almacen.id;
        folio.operacion = operacion;
        // An open session is required here.
        folio.id_usuario_creo = Usuario.session().id;
        AlmacenFolio.dao().insert(folio);
        List<AlmacenMovimiento> movimientos = new ArrayList<>();
        // lineas is read two items at a time, so it must hold an even count of code and quantity
        // items.
        for (int i = 0; i < lineas.length; i += 2) {
            AlmacenMovimiento movimiento = new AlmacenMovimiento();
            movimiento.codigo = (String) lineas[i];
            // cant receives the positive quantity; for a SALIDA folio the stock screen then
            // reports the exit as negative, as the -1 in txtS shows.
            movimiento.cantidad = folio.cant(((Number) lineas[i + 1]).doubleValue());
            movimientos.add(movimiento);
        }
        folio.crearMovimientos(movimientos);
        return folio;
    }
}
