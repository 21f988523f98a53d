/*
 * Robolectric tests for importing order lines into a picking that has none, from text read through
 * the scanner screen. Each test opens a session and creates the picking with
 * PickFoliosActTest.picking. abrir opens the picking's item screen and builds the scanner from the
 * intent that screen started by itself. leerQR and pl then feed in the scanned text and read back
 * the stored quantities. One test checks that tab-separated code and quantity records become lines
 * and that the screen closes with RESULT_OK. The other checks that text with no valid record
 * writes nothing and flags the code field.
 */
package com.belviria.movil.movilpost.app.pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Picking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 21: an empty picking opens the QR import by itself; the order's QR, read with the camera,
 * becomes its order lines.
 */
@RunWith(RobolectricTestRunner.class)
public class PickScanCodActTest {

    /**
     * Recreated by setUp before every test, so each test starts from a fresh picking that abrir
     * then opens.
     */
    Picking picking;

    @Before
    public void setUp() {
        Prueba.sesion("ana");
        picking = PickFoliosActTest.picking("P-1", "Cliente");
    }

    /**
     * The assertion proves that the item screen launched the scanner without any user action. The
     * scanner is built from that same intent, so it receives the picking id and any other extras
     * the item screen set.
     */
    PickScanCodAct abrir() {
        Intent items = new Intent().putExtra("id_picking", picking.id);
        PickItemsAct itemsAct = Robolectric.buildActivity(PickItemsAct.class, items).setup().get();
        Intent it = shadowOf(itemsAct).getNextStartedActivityForResult().intent;
        assertEquals(PickScanCodAct.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(PickScanCodAct.class, it).setup().get();
    }

    /** Opens the camera from the menu and hands its result back as the scanner app would. */
    static void leerQR(PickScanCodAct act, String texto) {
        ShadowActivity sa = shadowOf(act);
        assertTrue(sa.clickMenuItem(R.id.action_scan));
        Intent camara = sa.getNextStartedActivityForResult().intent;
        // The result must be delivered with the intent the activity actually started, or
        // receiveResult cannot match it to the pending request; SCAN_RESULT carries the raw read
        // text.
        sa.receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", texto));
        // Runs any work the import posted to the main thread, so the assertions see its effects.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Requiring exactly one row per code catches both a missing line and a code imported twice.
     */
    static double pl(String codigo) {
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT pl FROM tb_picking_item WHERE codigo = ?", DB.args(codigo))) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void importarLineasDelQR() {
        PickScanCodAct act = abrir();

        // Two records ended by carriage returns, each a code and a quantity separated by a tab: A
        // with 3 and B with 1.
        leerQR(act, "A\t3\rB\t1\r");

        assertEquals(3d, pl("A"), 0);
        assertEquals(1d, pl("B"), 0);
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void qrSinRegistrosValidosRechazado() {
        PickScanCodAct act = abrir();

        // A single record with no tab, so there is no quantity to read from it.
        leerQR(act, "hola mundo\r");

        assertNotNull(((EditText) act.findViewById(R.id.editCodigo)).getError());
        assertFalse(act.isFinishing());
        // The whole table is checked, so no partial import of the rejected text slipped through.
        try (Cursor c = DB.openRead().rawQuery("SELECT * FROM tb_picking_item", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
