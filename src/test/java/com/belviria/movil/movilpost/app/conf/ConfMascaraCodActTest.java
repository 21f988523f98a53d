package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 40: the inventory QR capture mask, opened as ConfMenuAct opens it with a key (without a key
 * its entry is not listed, so the screen is started directly).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfMascaraCodActTest {

    Context ctx;

    @Before
    public void setUp() {
        Prueba.sesion("ana");
        ctx = RuntimeEnvironment.getApplication();
    }

    static void agregar(ConfMascaraCodAct act, EditText mascara, int opcion) {
        mascara.setSelection(mascara.length());
        act.findViewById(R.id.btnAddMascara).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getListView().performItemClick(null, opcion, opcion);
    }

    @Test
    public void guardarMascaraInventario() {
        ConfMascaraCodAct act = Robolectric.buildActivity(ConfMascaraCodAct.class, ConfMascaraCodAct.inventario(ctx)).setup().get();
        EditText cantidad = act.findViewById(R.id.cantXQREdit);
        EditText mascara = act.findViewById(R.id.editMascara);
        assertEquals("30", cantidad.getText().toString());
        assertEquals("$codigo[HT]$cantidad[CR]", mascara.getText().toString());

        cantidad.setText("10");
        ((SeekBar) act.findViewById(R.id.seekBar)).setProgress(6);
        assertEquals("6", ((TextView) act.findViewById(R.id.seekBarVal)).getText().toString());
        act.findViewById(R.id.btnDeleteMascara).performClick();
        agregar(act, mascara, 3); // $codigo
        agregar(act, mascara, 0); // [HT]
        agregar(act, mascara, 5); // $cat_desc
        agregar(act, mascara, 1); // [CR]
        ((EditText) act.findViewById(R.id.editSufijo)).setText("FIN");
        shadowOf(act).clickMenuItem(0);

        assertTrue(act.isFinishing());
        SharedPreferences pref = ctx.getSharedPreferences("MascaraCapQR.inv", Context.MODE_PRIVATE);
        assertEquals(10, pref.getInt("inv_items_x_qr", 0));
        assertEquals(6, pref.getInt("inv_largo_qr", 0));
        assertEquals("$codigo[HT]$cat_desc[CR]", pref.getString("inv_mascara_qr", null));
        assertEquals("FIN", pref.getString("inv_sufijo_qr", null));
        assertFalse(pref.getBoolean("inv_registro_por_cant", true));
        // Without a key the stored mask is not used.
        assertEquals("$codigo[HT]$cantidad[CR]", MascaraCapQR.fabrica("inv").getMascara());
    }

    @Test
    public void arribaDescartaYSinPeticionCierra() {
        ConfMascaraCodAct act = Robolectric.buildActivity(ConfMascaraCodAct.class, ConfMascaraCodAct.picking(ctx)).setup().get();
        ((EditText) act.findViewById(R.id.cantXQREdit)).setText("5");
        shadowOf(act).clickMenuItem(android.R.id.home);
        assertTrue(act.isFinishing());
        assertTrue(ctx.getSharedPreferences("MascaraCapQR.pick", Context.MODE_PRIVATE).getAll().isEmpty());

        Intent sinPeticion = new Intent(ctx, ConfMascaraCodAct.class);
        assertTrue(Robolectric.buildActivity(ConfMascaraCodAct.class, sinPeticion).setup().get().isFinishing());
    }
}
