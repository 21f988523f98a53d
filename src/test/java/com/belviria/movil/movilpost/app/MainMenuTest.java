/*
 * Drives MainMenu through its login field and tile grid. entrar submits a name, and tocar clicks
 * the tile with a given title and returns the activity intent that click started. Each test checks
 * the session, the tiles shown, or which screen a tile opens. The last test also covers the
 * label-format dialog, where a pro format needs a licence and a free one goes straight to
 * printing.
 */
package com.belviria.movil.movilpost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.invent.InventFoliosAct;
import com.belviria.movil.movilpost.app.prod.ImpMarbetesProdAct;
import com.belviria.movil.movilpost.app.prod.ProductoListAct;
import com.belviria.movil.movilpost.components.list.MenuList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Session and Conf.inst are static and tests change them (menu_pick below), so each test
     * starts with no user and with the settings read again.
     */
    @Before
    public void limpiar() {
        Prueba.cerrarSesion();
        Conf.inst.leer();
    }

    private MainMenu entrar(String nombre) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ((EditText) menu.findViewById(R.id.editUsuario)).setText(nombre);
        menu.findViewById(R.id.btnEntrar).performClick();
        return menu;
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when nothing was
     * started; only the first tile with that title is clicked.
     */
    private Intent tocar(MainMenu menu, String titulo) {
        GridView grid = (GridView) menu.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MenuList.GridItem) grid.getItemAtPosition(i)).getTitulo().equals(titulo)) {
                grid.performItemClick(null, i, i);
                return shadowOf(menu).getNextStartedActivity();
            }
        }
        throw new AssertionError("Sin mosaico " + titulo);
    }

    @Test
    public void abreLaSesionYMuestraLosMosaicosActivos() {
        // With menu_pick false, the picking tile must be missing from the grid.
        Conf.inst.menu_pick = false;
        // The surrounding spaces are trimmed before the session is opened, so the user is stored
        // as ana.
        MainMenu menu = entrar(" ana ");

        assertEquals("ana", Usuario.session().username);
        assertNotNull(Usuario.obtenerPorUsername("ana"));
        GridView grid = (GridView) menu.findViewById(R.id.gridView);
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            titulos.add(((MenuList.GridItem) grid.getItemAtPosition(i)).getTitulo());
        assertTrue(titulos.contains(menu.getString(R.string.inventario)));
        assertFalse(titulos.contains(menu.getString(R.string.picking)));
    }

    @Test
    public void unNombreVacioSeRechaza() {
        // A name of only spaces counts as empty: no user enters Session and the field shows the
        // required-field error.
        MainMenu menu = entrar("   ");

        assertFalse(Session.has("usuario"));
        EditText campo = (EditText) menu.findViewById(R.id.editUsuario);
        assertEquals(menu.getString(R.string.input_required_Field), String.valueOf(campo.getError()));
    }

    @Test
    public void unMosaicoAbreSuPantalla() {
        MainMenu menu = entrar("ana");

        Intent inventario = tocar(menu, menu.getString(R.string.inventario));
        assertEquals(InventFoliosAct.class.getName(), inventario.getComponent().getClassName());
        Intent consulta = tocar(menu, menu.getString(R.string.menu_consulta_precios));
        assertEquals(ProductoListAct.class.getName(), consulta.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the check fails unless the intent carries the
        // extra set to false.
        assertFalse(consulta.getBooleanExtra(ProductoListAct.EXTRA_RETURN_ON_SELECT, true));
    }

    @Test
    public void unFormatoProSinLlaveAbreLicenciaYUnoLibreLaImpresion() throws Exception {
        // A sync already configured: the first-run import from the assets does not replace the formats.
        App.getSharedPreferences("SyncTask").edit().putString("name", "ftp").commit();
        File libre = new File(Archivo.dirFormatos(), "marbete_precio_zpl.eti");
        File pro = new File(Archivo.dirFormatos(), "zz_pro.eti");
        // exists() || createNewFile() passes whether or not the file is left over from an earlier
        // run; both files are empty, and only their names matter.
        assertTrue(libre.exists() || libre.createNewFile());
        assertTrue(pro.exists() || pro.createNewFile());
        MainMenu menu = entrar("ana");
        tocar(menu, menu.getString(R.string.menu_imp_marbetes));

        ListView formatos = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int ultimo = formatos.getCount() - 1;
        // The pro format is expected last in the dialog's list. With no active key in this test,
        // choosing it opens Licencia instead of printing.
        assertEquals(pro, formatos.getItemAtPosition(ultimo));
        formatos.performItemClick(null, ultimo, ultimo);
        assertEquals(Licencia.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The dialog is opened again; choosing the free format starts ImpMarbetesProdAct with the
        // file's absolute path as pathname.
        tocar(menu, menu.getString(R.string.menu_imp_marbetes));
        formatos = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < formatos.getCount(); i++)
            if (libre.equals(formatos.getItemAtPosition(i)))
                formatos.performItemClick(null, i, i);
        Intent impresion = shadowOf(menu).getNextStartedActivity();
        assertEquals(ImpMarbetesProdAct.class.getName(), impresion.getComponent().getClassName());
        assertEquals(libre.getAbsolutePath(), impresion.getStringExtra("pathname"));
    }
}
