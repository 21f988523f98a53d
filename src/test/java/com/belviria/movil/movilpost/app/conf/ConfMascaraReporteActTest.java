package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.reporte.internal.ReportTxt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 41: the inventory TXT report mask, opened as ConfMenuAct's entry 22 opens it with a key.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfMascaraReporteActTest {

    @Test
    public void guardarMascaraReporte() {
        Prueba.sesion("ana");
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, ConfMascaraReporteAct.class)
                .putExtra(ConfMascaraReporteAct.EXTRA_REQUEST, ConfMascaraReporteAct.REQUEST_INVENTARIO);
        ConfMascaraReporteAct act = Robolectric.buildActivity(ConfMascaraReporteAct.class, intent).setup().get();
        EditText mascara = act.findViewById(R.id.editMascara);
        // Without a key the stored mask reads as empty.
        assertEquals("", mascara.getText().toString());

        act.findViewById(R.id.btnResetMascara).performClick();
        mascara.setSelection(mascara.length());
        mascara.getText().append(",");
        act.findViewById(R.id.btnAddMascara).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        shadowOf(act).clickMenuItem(0);

        assertTrue(act.isFinishing());
        assertEquals("CODIGO,CANTIDAD,DESCRIPCION", ctx.getSharedPreferences("ReportTxt", Context.MODE_PRIVATE)
                .getString("inv_mascara_qr_report", null));
        assertEquals("", ReportTxt.Conf.inventario().getMascara());

        Intent otra = new Intent(ctx, ConfMascaraReporteAct.class).putExtra(ConfMascaraReporteAct.EXTRA_REQUEST, 300);
        assertTrue(Robolectric.buildActivity(ConfMascaraReporteAct.class, otra).setup().get().isFinishing());
    }
}
