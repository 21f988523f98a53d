package com.belviria.movil.movilpost.utils.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.pick.PickMovimientosPAct;
import com.belviria.movil.movilpost.app.prod.ImpMarbetesProdAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Archivo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Labels printed to the file printer: the product label (MarbeteTask) from ImpMarbetesProdAct and
 * the partial-delivery label (PickingParcialEtiqueta) from PickMovimientosPAct.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpresionEtiquetasTest {

    @Before
    public void sesion() {
        Prueba.sesion("ana");
    }

    @Test
    public void marbeteDeProducto() throws Exception {
        Impresora.configurarArchivo(false, false);
        Producto producto = new Producto();
        producto.codigo = "750100";
        producto.descripcion = "Jabon de barra";
        producto.precio = 25.5;
        producto.unidad = "PZA";
        producto.insert();
        File formato = Archivo.getFormato("marbete_precio_zpl.eti");
        Archivo.path(formato.getParentFile());
        try (InputStream in = App.getAppContext().getAssets().open("drive/marbete_precio_zpl.eti")) {
            Files.copy(in, formato.toPath());
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpMarbetesProdAct.class)
                .putExtra("pathname", formato.getPath());
        Activity act = Robolectric.buildActivity(ImpMarbetesProdAct.class, intent).setup().get();
        EditText codigo = act.findViewById(R.id.editCodigo);
        codigo.setText("750100");
        codigo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) act.findViewById(R.id.editCopias)).setText("2");
        act.findViewById(R.id.fab).performClick();

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDJabon de barra^FS"));
        assertTrue(impreso.contains("^FD750100^FS"));
        assertTrue(impreso.contains("^PQ2"));
        Notification aviso = Impresora.notificaciones().get(0);
        assertEquals(1, aviso.actions.length);
        assertEquals("Copiar", aviso.actions[0].title.toString());
        // Tapping the notification offers the file through the FileProvider's content URI.
        Intent ver = shadowOf(aviso.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = App.getAppContext().getContentResolver().openInputStream(ver.getData())) {
            assertEquals(impreso, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Activity abrirMovimientosParciales() {
        Picking picking = new Picking();
        picking.folio = "PK-0099";
        picking.cliente = "Cliente Uno";
        Picking.dao().insert(picking);
        PickingItem item = picking.itemPorCodigo("750100");
        item.pl = 4;
        item.es = 1;
        item.insert();
        List<PickingItem.View> items = picking.items();
        items.get(0).parcial = 2;
        PickingFolioP folioP = new PickingFolioP();
        folioP.id_picking = picking.id;
        assertTrue(folioP.crearFolio(items));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickMovimientosPAct.class)
                .putExtra("id_picking_folio_parcial", folioP.id);
        return Robolectric.buildActivity(PickMovimientosPAct.class, intent).setup().get();
    }

    @Test
    public void etiquetaEntregaParcial() throws Exception {
        Impresora.configurarArchivo(false, false);
        Activity act = abrirMovimientosParciales();
        shadowOf(act).clickMenuItem(R.id.action_print);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDFolio: PK-0099^FS"));
        assertTrue(impreso.contains("^FH^FD750100^FS"));
        assertTrue(impreso.contains("^FDQA,750100_092^FS"));
    }

    /**
     * No printer yet: Configurar in the error dialog opens ConfImpresoraAct (modoConf false); once
     * the file printer is saved it answers RESULT_OK and the screen prints again.
     */
    @Test
    public void configurarDesdeElErrorReintentaLaImpresion() throws Exception {
        Activity act = abrirMovimientosParciales();
        shadowOf(act).clickMenuItem(R.id.action_print);
        Impresora.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult abierto = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ConfImpresoraAct.class.getName(), abierto.intent.getComponent().getClassName());
        assertFalse(abierto.intent.getBooleanExtra("modoConf", true));
        ConfImpresoraAct conf = Robolectric.buildActivity(ConfImpresoraAct.class, abierto.intent).setup().get();
        conf.findViewById(R.id.rbtnZpl).performClick();
        conf.findViewById(R.id.chkArchivo).performClick();
        shadowOf(conf).clickMenuItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());

        shadowOf(act).receiveResult(abierto.intent, shadowOf(conf).getResultCode(), null);
        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDQA,750100_092^FS"));
    }
}
