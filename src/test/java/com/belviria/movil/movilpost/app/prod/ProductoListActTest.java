/*
 * Tests of the catalogue search screen ProductoListAct, whose helper marbetes is shared with
 * ImpMarbetesProdActTest. One test stores 35 matching products, starts the search from the label
 * screen and sees a first page of 30 rows. Bringing the scroll to rest loads the other 5, and
 * picking the last row returns code T34, which the label screen then loads. Another test checks
 * that a query with no rows plays a single error tone, even when a second empty search follows.
 * The last test checks that in edit mode, with new codes enabled, the editor opens on the product
 * whose code equals the query exactly.
 */
package com.belviria.movil.movilpost.app.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Archivo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileWriter;

/**
 * Job 8: searching the catalogue, its pages of 30 and the code handed back to the caller (here the
 * label screen's search button).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductoListActTest {

    @Before
    public void setUp() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        // codigoSinResultadosAvisaUnaVez counts tones, so the recorder is cleared before each
        // test.
        ShadowToneGenerator.reset();
    }

    /** The label screen opened with a format file, as the format list opens it. */
    public static ImpMarbetesProdAct marbetes() throws Exception {
        // The format file is written afresh on every call, so every caller gets the same four
        // lines whatever an earlier test left behind.
        File formato = Archivo.getFormato("precio.eti");
        try (FileWriter w = new FileWriter(formato)) {
            w.write("SIZE 50 mm,30 mm\nTEXT 10,10,\"3\",0,1,1,DESCRIPCION$\nTEXT 10,60,\"4\",0,1,1,PRECIO$\nPRINT 1,CANTIDAD\n");
        }
        // The label screen takes the format's path under "pathname"; the file name later shows as
        // the toolbar subtitle.
        Intent intent = new Intent().putExtra("pathname", formato.getPath());
        return Robolectric.buildActivity(ImpMarbetesProdAct.class, intent).setup().get();
    }

    @Test
    public void buscarPaginarYEscoger() throws Exception {
        // %02d gives codes T00 to T34 and descriptions "Tornillo 00" to "Tornillo 34", which all
        // match the lowercase search "tornillo". Jabón does not match.
        for (int i = 0; i < 35; i++)
            Prueba.producto(String.format("T%02d", i), String.format("Tornillo %02d", i), 1);
        Prueba.producto("7501", "Jabón", 12.5);
        ImpMarbetesProdAct marbetes = marbetes();
        ((EditText) marbetes.findViewById(R.id.editCodigo)).setText("tornillo");
        marbetes.findViewById(R.id.btnBuscar).performClick();
        Intent buscar = shadowOf(marbetes).getNextStartedActivityForResult().intent;
        assertEquals(ProductoListAct.class.getName(), buscar.getComponent().getClassName());

        ProductoListAct act = Robolectric.buildActivity(ProductoListAct.class, buscar).setup().get();
        ListView lista = act.findViewById(R.id.listView);
        // Loading is asynchronous, hence the wait; the first page holds 30 of the 35 matches.
        assertTrue(Prueba.esperar(() -> lista.getCount() == 30));
        // The list comes to rest at its end: the next page is loaded.
        shadowOf(lista).getOnScrollListener().onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings the 5 remaining rows, 30 + 5 = 35.
        assertTrue(Prueba.esperar(() -> lista.getCount() == 35));
        // Position 34 is the 35th and last row, expected to be T34.
        lista.performItemClick(null, 34, 34);

        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent resultado = shadowOf(act).getResultIntent();
        assertEquals("T34", resultado.getStringExtra(ProductoListAct.EXTRA_CODIGO));
        // Hands the returned intent to the label screen as if the search had ended, so it loads
        // the chosen product.
        shadowOf(marbetes).receiveResult(buscar, Activity.RESULT_OK, resultado);
        assertEquals("T34", ((TextView) marbetes.findViewById(R.id.txtCodigo)).getText().toString());
        assertEquals("Tornillo 34", ((TextView) marbetes.findViewById(R.id.txtProducto)).getText().toString());
    }

    @Test
    public void codigoSinResultadosAvisaUnaVez() throws Exception {
        Prueba.producto("7501", "Jabón", 12.5);
        // "9999" matches no product, since only 7501 is stored.
        Intent intent = new Intent().putExtra(ProductoListAct.EXTRA_QUERY, "9999");
        ProductoListAct act = Robolectric.buildActivity(ProductoListAct.class, intent).setup().get();
        View vacio = act.findViewById(android.R.id.empty);
        // The tone marks that the opening search came back empty.
        assertTrue(Prueba.esperar(() -> !ShadowToneGenerator.getPlayedTones().isEmpty()));

        // A second search without rows does not beep again.
        View progreso = act.findViewById(R.id.progressBar);
        // Submitting with true runs the search at once rather than after the typing pause.
        act.searchView.setQuery("8888", true);
        // Waiting for the progress bar to hide proves the second search finished, so the single
        // tone below is not just a search still running.
        assertTrue(Prueba.esperar(() -> progreso.getVisibility() == View.GONE));

        assertEquals(View.VISIBLE, vacio.getVisibility());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void modoEdicionAbreElEditorDelCodigoExacto() throws Exception {
        // New codes are enabled for this test; with EXTRA_RETURN_ON_SELECT false, choosing a row
        // edits it instead of returning it.
        Conf.inst.cat_codigos_nuevos = true;
        Producto p = Prueba.producto("7501", "Jabón", 12.5);
        // "75010" also contains "7501", so the list holds two rows, yet the editor must open on
        // the exact code only.
        Prueba.producto("75010", "Jabón grande", 20);
        Intent intent = new Intent().putExtra(ProductoListAct.EXTRA_QUERY, "7501")
                .putExtra(ProductoListAct.EXTRA_RETURN_ON_SELECT, false);
        ProductoListAct act = Robolectric.buildActivity(ProductoListAct.class, intent).setup().get();

        assertTrue(Prueba.esperar(() -> ((ListView) act.findViewById(R.id.listView)).getCount() == 2));
        Intent editor = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ProductoLogFormAct.class.getName(), editor.getComponent().getClassName());
        // The editor receives the product's row id under "id"; the default 0 would fail against a
        // real id.
        assertEquals(p.id, editor.getLongExtra("id", 0));
    }
}
