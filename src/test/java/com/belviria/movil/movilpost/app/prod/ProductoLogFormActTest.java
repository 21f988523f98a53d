/*
 * Tests of creating a missing product from the catalogue's add button. setUp opens a session and
 * enables new codes. abrirCatalogo opens the catalogue on a query, and abrirFormulario presses its
 * add button and builds the form from the intent that button started. That intent is kept in
 * pedido so a test can hand the form's result back to the catalogue. The first test saves a new
 * code as a local, not-yet-valid product, passes the code through the catalogue to its caller and
 * finds it in a new search. The other two tests reject an empty code and a code that already
 * exists, and save nothing.
 */
package com.belviria.movil.movilpost.app.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Job 9: a code missing from the catalogue is created from the catalogue's button, and the new
 * code goes back to whoever opened the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductoLogFormActTest {

    @Before
    public void setUp() {
        Prueba.sesion("ana");
        // With new codes enabled, the catalogue's add button opens ProductoLogFormAct, which
        // abrirFormulario requires.
        Conf.inst.cat_codigos_nuevos = true;
    }

    /** The catalogue as the counting screens open it for an unknown code. */
    static ProductoListAct abrirCatalogo(String query) {
        Intent it = new Intent().putExtra(ProductoListAct.EXTRA_QUERY, query);
        return Robolectric.buildActivity(ProductoListAct.class, it).setup().get();
    }

    /**
     * Set by abrirFormulario. nuevoProductoLocal passes it to receiveResult, which must get the
     * exact intent the catalogue started in order to match its request.
     */
    Intent pedido;

    ProductoLogFormAct abrirFormulario(ProductoListAct lista) {
        lista.findViewById(R.id.fab).performClick();
        Intent it = pedido = shadowOf(lista).getNextStartedActivityForResult().intent;
        assertEquals(ProductoLogFormAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(ProductoLogFormAct.class, it).setup().get();
    }

    @Test
    public void nuevoProductoLocal() throws Exception {
        ProductoListAct lista = abrirCatalogo("NUEVO1");
        ProductoLogFormAct form = abrirFormulario(lista);
        // The form's code field is prefilled with the catalogue's query.
        assertEquals("NUEVO1", ((EditText) form.findViewById(R.id.editCodigo)).getText().toString());
        ((EditText) form.findViewById(R.id.editDescripcion)).setText("Caja chica");
        form.findViewById(R.id.fab).performClick();

        ShadowActivity sf = shadowOf(form);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, sf.getResultCode());
        assertEquals("NUEVO1", sf.getResultIntent().getStringExtra(ProductoListAct.EXTRA_CODIGO));
        Producto p = Producto.obtenerPorCodigo("NUEVO1", true);
        // A product created on the device is stored with the local origin and the not-valid state.
        assertEquals(Producto.ORIGEN_LOCAL, p.origen);
        assertEquals(Producto.ESTADO_NO_VALIDO, p.estado);
        assertEquals("Caja chica", p.descripcion);

        // The catalogue hands the saved code on to its own caller.
        shadowOf(lista).receiveResult(pedido, sf.getResultCode(), sf.getResultIntent());
        // On receiving the form's result the catalogue finishes and passes the same code on to its
        // own caller.
        assertTrue(lista.isFinishing());
        assertEquals("NUEVO1", shadowOf(lista).getResultIntent().getStringExtra(ProductoListAct.EXTRA_CODIGO));

        // A new search of the catalogue lists it.
        ProductoListAct otra = abrirCatalogo("NUEVO1");
        ListView listView = otra.findViewById(R.id.listView);
        // The search loads asynchronously, so the test waits for any row, then requires exactly
        // one so a duplicate insert would show.
        assertTrue(Prueba.esperar(() -> listView.getAdapter().getCount() != 0));
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("NUEVO1", ((Producto) listView.getAdapter().getItem(0)).codigo);
    }

    @Test
    public void codigoVacioRechazado() {
        // An empty query leaves the form's code field empty.
        ProductoLogFormAct form = abrirFormulario(abrirCatalogo(""));
        ((EditText) form.findViewById(R.id.editDescripcion)).setText("Sin código");
        form.findViewById(R.id.fab).performClick();

        assertNotNull(((EditText) form.findViewById(R.id.editCodigo)).getError());
        assertFalse(form.isFinishing());
        // Nothing was stored, since a listing with an empty filter returns no product.
        assertEquals(0, Producto.list("", 0, 30).size());
    }

    @Test
    public void codigoDuplicadoRechazado() {
        // DUP already exists, with an empty description and price 0.
        Prueba.producto("DUP", "", 0);

        ProductoLogFormAct form = abrirFormulario(abrirCatalogo("DUP"));
        // Saving without a description; the rejection must still land on the code field.
        form.findViewById(R.id.fab).performClick();

        assertNotNull(((EditText) form.findViewById(R.id.editCodigo)).getError());
        assertFalse(form.isFinishing());
        List<Producto> todos = Producto.list("DUP", 0, 30);
        // DUP is still there only once.
        assertEquals(1, todos.size());
    }
}
