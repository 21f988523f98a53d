package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 14: the groups of a folio with group control (such folios are made with a key, so the
 * test stores it directly), opened from the folio list.
 */
@RunWith(RobolectricTestRunner.class)
public class InventGruposActTest {

    Inventario inventario;

    @Before
    public void setUp() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        inventario = new Inventario();
        inventario.folio = "INV-G";
        inventario.descripcion = "Almacén";
        inventario.ctrl_grupo = true;
        inventario.insert();
    }

    ActivityController<InventGruposAct> abrir() {
        InventFoliosAct folios = Robolectric.buildActivity(InventFoliosAct.class).setup().get();
        ((ListView) folios.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent it = shadowOf(folios).getNextStartedActivity();
        return Robolectric.buildActivity(InventGruposAct.class, it).setup();
    }

    /** The items screen it opens, checked to be for the group named nombre. */
    static Intent itemsDe(Activity act, String nombre) {
        Intent it = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(InventItemsAct.class.getName(), it.getComponent().getClassName());
        InventarioGrupo g = InventarioGrupo.obtenerPorId(it.getLongExtra("id_grupo", 0));
        assertEquals(nombre, g.nombre);
        return it;
    }

    static void escanear(EditText campo, String texto) {
        campo.setText(texto);
        campo.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void crearAbrirYEliminarGrupos() {
        ActivityController<InventGruposAct> pantalla = abrir();
        InventGruposAct act = pantalla.get();
        EditText campo = act.findViewById(R.id.editGrupo);

        escanear(campo, " Pasillo 1 ");
        Intent items = itemsDe(act, "Pasillo 1");
        assertEquals(inventario.id, items.getLongExtra("id_inventario", 0));
        // The items screen hands back the next group's code.
        shadowOf(act).receiveResult(items, Activity.RESULT_OK, new Intent().putExtra("codigo", "Pasillo 2"));
        itemsDe(act, "Pasillo 2");
        InventarioItem item = inventario.grupo("Pasillo 2").itemPorCodigo("A");
        item.cantidad = 3;
        item.guardar();

        // Back on the screen: two groups listed, tapping one reopens its items.
        pantalla.pause().resume();
        ListView lista = act.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("3", ((TextView) act.findViewById(R.id.txtTotal)).getText().toString());
        int pos = ((InventarioGrupo) lista.getAdapter().getItem(0)).nombre.equals("Pasillo 2") ? 0 : 1;
        lista.performItemClick(null, pos, 0);
        itemsDe(act, "Pasillo 2");

        // Long-press, Eliminar, confirm: the group and its items go.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, pos, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, lista.getAdapter().getCount());
        assertNull(InventarioGrupo.obtenerPorNombre(inventario.id, "Pasillo 2"));
        assertEquals(0, InventFoliosActTest.cuenta("SELECT COUNT(*) FROM tb_inventario_item"));

        // The button with an empty field opens the folio report.
        act.findViewById(R.id.fab).performClick();
        Intent reporte = shadowOf(act).getNextStartedActivity();
        assertEquals(InventReporteAct.class.getName(), reporte.getComponent().getClassName());
        assertEquals(inventario.id, reporte.getLongExtra("id_inventario", 0));
    }

    @Test
    public void grupoVacioOInvalidoRechazado() {
        Conf.inst.inv_ctrl_grupos_validar = true;
        Grupo valido = new Grupo();
        valido.grupo = "Pasillo 1";
        Grupo.dao().insert(valido);
        InventGruposAct act = abrir().get();
        EditText campo = act.findViewById(R.id.editGrupo);

        escanear(campo, "  ");
        assertEquals("Se requiere el campo", String.valueOf(campo.getError()));

        escanear(campo, "Pasillo 9");
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Grupo inválido", shadowOf(alerta).getMessage().toString());
        alerta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", campo.getText().toString());
        assertEquals(0, InventFoliosActTest.cuenta("SELECT COUNT(*) FROM tb_inventario_grupo"));

        // A name of the group catalogue passes.
        escanear(campo, "Pasillo 1");
        itemsDe(act, "Pasillo 1");
        assertEquals(1, InventFoliosActTest.cuenta("SELECT COUNT(*) FROM tb_inventario_grupo"));
    }
}
