/*
 * Tests of the product-label screen, opened on a format file through ProductoListActTest.marbetes.
 * setUp reads the configuration, opens a session, clears the recorded tones and stores product
 * 7501 at 12.50 with an offer of 10. The first test scans the code through the code field and
 * checks the shown name, offer and price. It then presses print with zero copies and waits for the
 * printing to end. The second test checks that an unknown code hides the product panel, and that a
 * label carrying a printed price warns and beeps only when that price differs from the current
 * offer.
 */
package com.belviria.movil.movilpost.app.prod;

import static com.belviria.movil.movilpost.Prueba.texto;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Job 11: a product label from a format file, up to the print call, and the audit of a scanned
 * label's price.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpMarbetesProdActTest {

    @Before
    public void setUp() {
        Conf.inst.leer();
        Prueba.sesion("ana");
        // The second test counts the tones played, so the recorder is cleared here and the count
        // starts at zero for every test.
        ShadowToneGenerator.reset();
        Producto p = Prueba.producto("7501", "Jabón", 12.5);
        // The offer is set after Prueba.producto has stored the row and is written back by id, so
        // the stored product has both price 12.50 and offer 10.
        p.oferta = 10;
        p.updateById();
    }

    /**
     * The text is typed and then followed by an Enter press and release, as a hardware scanner
     * ends a read. Idling the looper lets the screen's lookup run before the caller asserts.
     */
    static void escanear(EditText campo, String codigo) {
        campo.setText(codigo);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void marbeteConElPrecioDelProducto() throws Exception {
        ImpMarbetesProdAct act = ProductoListActTest.marbetes();
        // The subtitle shows the format's file name, the one marbetes wrote.
        assertEquals("precio.eti", ((Toolbar) act.findViewById(R.id.toolbar)).getSubtitle().toString());

        escanear(act.findViewById(R.id.editCodigo), "7501");
        assertEquals("Jabón", texto(act, R.id.txtProducto));
        assertEquals("Oferta:", texto(act, R.id.lblOferta));
        // The offer appears as "$ 10.00", with two decimals, next to the regular price of 12.50.
        assertEquals("$ 10.00", texto(act, R.id.txtOfertaPrecio));
        assertEquals("$ 12.50", texto(act, R.id.txtPrecio));
        assertEquals(View.GONE, act.findViewById(R.id.lblAlert).getVisibility());

        EditText copias = act.findViewById(R.id.editCopias);
        // A copy count of 0 is expected to be raised to 1 when print is pressed, as the next
        // assertion shows.
        copias.setText("0");
        act.findViewById(R.id.fab).performClick();
        assertEquals("1", copias.getText().toString());
        assertEquals("Imprimiendo Ticket...", ShadowToast.getTextOfLatestToast());
        // The printing itself belongs to the printer settings; only its end is awaited here.
        Prueba.esperar(() -> ShadowDialog.getLatestDialog() != null
                || "¡Ticket Impreso!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void codigoDesconocidoYPrecioCambiado() throws Exception {
        ImpMarbetesProdAct act = ProductoListActTest.marbetes();
        // "0000" is not in the catalogue, so the not-found label shows and the product panel is
        // hidden.
        escanear(act.findViewById(R.id.editCodigo), "0000");
        assertEquals(View.VISIBLE, act.findViewById(R.id.lblNoEncontrado).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.constraintLayout).getVisibility());

        // A label printed at 12.50 read with the camera, while the product is now offered at 10.00.
        shadowOf(act).clickMenuItem(11);
        // Clicking menu item 11 started the camera, and its intent is needed to hand back the scan
        // result.
        Intent camara = shadowOf(act).getNextStartedActivityForResult().intent;
        // "7501$1250" is the code, then after the $ the printed price in cents: 1250 reads as $
        // 12.50. That differs from the current offer of 10.00, so the alert and one tone are
        // expected.
        shadowOf(act).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7501$1250"));
        assertEquals(View.VISIBLE, act.findViewById(R.id.lblAlert).getVisibility());
        assertEquals("El precio $ 12.50 impreso ha cambiado favor de reimprimir", texto(act, R.id.lblAlert));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // The current price on the label: no warning.
        escanear(act.findViewById(R.id.editCodigo), "7501$1000");
        // "7501$1000" reads as $ 10.00, equal to the offer, so the alert is hidden again.
        assertEquals(View.GONE, act.findViewById(R.id.lblAlert).getVisibility());
        // The tone count stays at 1, so a matching price plays no tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
