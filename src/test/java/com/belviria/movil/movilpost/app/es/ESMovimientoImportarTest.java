/*
 * Imports movement lines from CSV text into a movement screen and checks the lines, the totals and
 * the stock saved afterwards. importar takes the same path a user does: the menu item, the
 * instructions dialog, and the chooser wrapping a GET_CONTENT request. It then answers the chooser
 * with a content URI whose bytes are registered on Robolectric's content resolver. Parsing runs in
 * the background, so each test polls for the item count or the error dialog instead of checking at
 * once.
 */
package com.belviria.movil.movilpost.app.es;

import static com.belviria.movil.movilpost.Prueba.texto;
import static com.belviria.movil.movilpost.app.es.ESExistenciasActTest.almacen;
import static com.belviria.movil.movilpost.app.es.ESMovimientoActTest.abrir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Almacen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Job 30: movement lines imported from a CSV file picked in the system file chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ESMovimientoImportarTest {

    /**
     * A fresh warehouse for each test, set in antes.
     */
    Almacen almacen;

    @Before
    public void antes() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        almacen = almacen("Bodega");
    }

    @Test
    public void importarSalida() throws Exception {
        ESMovimientoAct act = abrir(almacen, "Salida");
        // A appears twice, with 2 and 3, and B once with 1; merged by code that gives 2 items and
        // an exit total of -(2 + 3 + 1) = -6.
        importar(act, "CODIGO,CANTIDAD\nA,2\nB,1\nA,3\n");
        assertTrue(Prueba.esperar(() -> "2".equals(texto(act, R.id.txtItems))));
        assertEquals("-6", texto(act, R.id.txtTotal));

        act.findViewById(R.id.btnSave).performClick();
        assertTrue(Prueba.esperar(act::isFinishing));
        try (Cursor c = DB.openRead().rawQuery("SELECT codigo, existencias, salidas FROM tb_producto_existencia"
                + " WHERE id_almacen = ? ORDER BY codigo", DB.args(almacen.id))) {
            c.moveToFirst();
            assertEquals("A", c.getString(0));
            // A takes 5 out of empty stock, leaving -5 in both existencias and salidas, and B ends
            // at -1.
            assertEquals(-5, c.getDouble(1), 0);
            assertEquals(-5, c.getDouble(2), 0);
            c.moveToNext();
            assertEquals(-1, c.getDouble(1), 0);
        }
    }

    @Test
    public void archivoConBom() throws Exception {
        ESMovimientoAct act = abrir(almacen, "Entrada");
        // As spreadsheet programs save "CSV UTF-8".
        importar(act, "\uFEFFCODIGO,CANTIDAD\nA,2\n");
        // The leading byte order mark must not break matching of the CODIGO header, so the single
        // line still loads.
        assertTrue(Prueba.esperar(() -> "1".equals(texto(act, R.id.txtItems))));
    }

    @Test
    public void archivoSinColumnas() throws Exception {
        ESMovimientoAct act = abrir(almacen, "Entrada");
        // With the wrong header names a dialog lists the required columns and no line is added.
        importar(act, "COD,CANT\nA,2\n");
        String mensaje = "El CSV tiene que contener las siguientes columnas [CODIGO, CANTIDAD]";
        assertTrue(Prueba.esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && mensaje.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }));
        assertEquals(0, ((ListView) act.findViewById(R.id.listView)).getAdapter().getCount());
    }

    /** Menu item, the instructions' Aceptar, then the chooser returns a content URI to the file. */
    static void importar(ESMovimientoAct act, String contenido) {
        assertTrue(shadowOf(act).clickMenuItem(R.id.action_import_file));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult chooser = shadowOf(act).getNextStartedActivityForResult();
        // The file request is wrapped in a chooser, and the inner GET_CONTENT intent is read back
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pedido = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());

        // The path does not matter, since the shadow resolver serves the registered bytes for this
        // URI.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/movimientos.csv");
        shadowOf(act.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(contenido.getBytes(StandardCharsets.UTF_8)));
        // The result is delivered against the chooser intent, as that is the one the screen
        // started.
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
