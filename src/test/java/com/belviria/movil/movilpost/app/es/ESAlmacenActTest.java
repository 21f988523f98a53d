/*
 * Drives the warehouse list and warehouse form screens under Robolectric and checks the rows they
 * leave in the database. Each screen is built from the intent the previous screen fired, so a test
 * follows the same path a user takes. The helpers abrirForm, llenar and opcion are the shared
 * steps: take the form intent from the list, fill name and description and press save, or
 * long-click the first row and pick a dialog option by title. Stock and folio rows come from the
 * almacen and folio helpers of ESExistenciasActTest, and dialog buttons are pressed through boton
 * of ESMovimientoActTest.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.folio;
import static com.belviria.movil.movilpost.app.es.ESMovimientoActTest.boton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 27: create, edit, delete and pick a warehouse from the warehouse list, without a key.
 */
@RunWith(RobolectricTestRunner.class)
public class ESAlmacenActTest {

    /**
     * Loads the configuration and opens a session before each test; the folio helper reads the
     * session user's id, so it cannot run without one.
     */
    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    @Test
    public void crearYEditar() {
        // The store is empty here, so the floating button opens a blank form, and abrirForm checks
        // that the fired intent targets ESAlmacenAct.
        ESAlmacenesAct lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();
        lista.findViewById(R.id.fab).performClick();
        ESAlmacenAct form = abrirForm(lista);
        // A brand-new warehouse form shows the rompe filas checkbox disabled, and the saved record
        // below keeps rompe_filas false.
        assertFalse(form.findViewById(R.id.cbRompeFilas).isEnabled());
        // The name is padded with spaces to check that trimming happens before the save, so "
        // Bodega " is stored as "Bodega".
        llenar(form, " Bodega ", "Principal");
        // Saving a new warehouse opens its stock screen straight away, passes the new row's id as
        // id_almacen, and closes the form.
        Intent existencias = shadowOf(form).getNextStartedActivity();
        assertEquals(ESExistenciasAct.class.getName(), existencias.getComponent().getClassName());
        assertTrue(form.isFinishing());
        Almacen almacen = Almacen.dao().findById(existencias.getLongExtra("id_almacen", 0));
        assertEquals("Bodega", almacen.nombre);
        assertEquals("Principal", almacen.des);
        assertFalse(almacen.rompe_filas);

        // A fresh list instance is built so it loads the warehouse just saved.
        lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();
        opcion(lista, "Editar");
        // The edit form is built from the very intent the list fired, so it receives whatever
        // extras the list put there.
        ActivityController<ESAlmacenAct> edicion = Robolectric.buildActivity(ESAlmacenAct.class,
                shadowOf(lista).getNextStartedActivity()).setup();
        assertEquals("Bodega", ((EditText) edicion.get().findViewById(R.id.editNombre)).getText().toString());
        // An edit not yet saved survives turning the device.
        ((EditText) edicion.get().findViewById(R.id.editDesc)).setText("Norte");
        // recreate() tears the activity down and rebuilds it from its saved state, as a rotation
        // does, so the typed "Norte" must come back rather than the stored "Principal".
        form = edicion.recreate().get();
        assertEquals("Norte", ((EditText) form.findViewById(R.id.editDesc)).getText().toString());
        // Saving from the recreated instance must update the existing row, not insert a second
        // one, so the count stays at 1.
        form.findViewById(R.id.fab).performClick();
        assertEquals("Norte", Almacen.dao().findById(almacen.id).des);
        assertEquals(1, Almacen.dao().count());
    }

    @Test
    public void sinLlaveSoloUnAlmacen() {
        almacen("Bodega");
        ESAlmacenesAct lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();
        lista.findViewById(R.id.fab).performClick();
        ESAlmacenAct form = abrirForm(lista);
        // A second warehouse without a license sends the user to Licencia instead of saving it.
        llenar(form, "Tienda", "Segunda");
        assertEquals(Licencia.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Almacen.dao().count());
    }

    @Test
    public void camposObligatoriosYNombreRepetido() {
        // This existing "Bodega" is what the repeated-name check below compares against.
        almacen("Bodega");
        ESAlmacenesAct lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();
        lista.findViewById(R.id.fab).performClick();
        ESAlmacenAct form = abrirForm(lista);
        EditText nombre = form.findViewById(R.id.editNombre);
        EditText desc = form.findViewById(R.id.editDesc);
        // A name made only of a space counts as empty once it is trimmed.
        llenar(form, " ", "Segunda");
        assertEquals(form.getString(R.string.input_required_Field), String.valueOf(nombre.getError()));
        // "Bodega " trims to the existing name, so the form rejects it as repeated: the comparison
        // runs on trimmed text.
        llenar(form, "Bodega ", "Segunda");
        assertEquals(form.getString(R.string.input_el_folio_ya_exite), String.valueOf(nombre.getError()));
        // The name is valid this time, so the blank description is the error that shows.
        llenar(form, "Tienda", " ");
        assertEquals(form.getString(R.string.input_required_Field), String.valueOf(desc.getError()));
        // None of the three failed saves started another screen or added a row.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(1, Almacen.dao().count());
    }

    @Test
    public void eliminarConConfirmacion() throws Exception {
        // The delete option depends on this configuration flag, so it is switched on before the
        // list is built.
        Conf.inst.es_eliminar_almacen = true;
        Almacen almacen = almacen("Bodega");
        // One folio line gives the warehouse a stock row, a folio row and a movement row, so the
        // delete must clear these dependent tables too.
        folio(almacen, AlmacenFolio.ENTRADA, "A", 2);
        ESAlmacenesAct lista = Robolectric.buildActivity(ESAlmacenesAct.class).setup().get();

        opcion(lista, "Eliminar");
        // The negative button cancels the delete, so the warehouse is still there.
        boton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Almacen.dao().count());

        opcion(lista, "Eliminar");
        // The positive button confirms it; the warehouse row, the visible list and all three
        // dependent tables must then be empty.
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Almacen.dao().count());
        assertEquals(0, ((ListView) lista.findViewById(R.id.listView)).getAdapter().getCount());
        for (String tabla : new String[]{"tb_producto_existencia", "tb_almacen_folio", "tb_almacen_movimiento"})
            assertEquals(tabla, 0, DatabaseUtils.queryNumEntries(DB.openRead(), tabla));
    }

    /**
     * Fails the test unless the last started intent targets the form, then builds the form with
     * setup(), so it is created, started and resumed.
     */
    static ESAlmacenAct abrirForm(Activity lista) {
        Intent it = shadowOf(lista).getNextStartedActivity();
        assertEquals(ESAlmacenAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(ESAlmacenAct.class, it).setup().get();
    }

    /**
     * Sets both fields and presses the floating save button, leaving any field errors or started
     * intent for the caller to check.
     */
    static void llenar(ESAlmacenAct form, String nombre, String desc) {
        ((EditText) form.findViewById(R.id.editNombre)).setText(nombre);
        ((EditText) form.findViewById(R.id.editDesc)).setText(desc);
        form.findViewById(R.id.fab).performClick();
    }

    /** Long-click on the first warehouse, then the option with that title. */
    static void opcion(ESAlmacenesAct lista, String titulo) {
        ListView listView = lista.findViewById(R.id.listView);
        // Calls the long-click listener directly for row 0, so the list must already have at least
        // one child laid out.
        listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        // The options are the list view of the latest AlertDialog, and any item whose text equals
        // the title is clicked by its position.
        ListView opciones = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < opciones.getCount(); i++)
            if (titulo.equals(opciones.getItemAtPosition(i)))
                opciones.performItemClick(null, i, i);
        // Runs the tasks posted to the main looper, so the option's dialog, list refresh or
        // started activity is in place before returning.
        ShadowLooper.idleMainLooper();
    }
}
