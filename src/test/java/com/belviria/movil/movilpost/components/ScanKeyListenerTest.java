/*
 * Drives the product-label screen's code field with a scanned value and counts the tones played. A
 * hardware Enter, sent as key down and up, must produce one tone, and so must the keyboard's Done
 * action; each read of this label beeps once.
 */
package com.belviria.movil.movilpost.components;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.prod.ImpMarbetesProdAct;
import com.belviria.movil.movilpost.app.prod.ProductoListActTest;
import com.belviria.movil.movilpost.config.Conf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The scanner's Enter reaches OnRead once, seen through the label screen: each read of a label
 * whose price changed beeps once.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanKeyListenerTest {

    @Test
    public void enterLeeUnaVez() throws Exception {
        Conf.inst.leer();
        Prueba.sesion("ana");
        ShadowToneGenerator.reset();
        Prueba.producto("7501", "Jabón", 12.5);
        ImpMarbetesProdAct act = ProductoListActTest.marbetes();
        EditText campo = act.findViewById(R.id.editCodigo);

        campo.setText("7501$1000");
        // Both events of one Enter press are sent, so a listener that read on each of them would
        // play two tones and fail the count of 1.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Runs the work posted to the main thread so the read and its tone have happened before
        // they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // The keyboard's own action key reads once too.
        campo.setText("7501$1000");
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        // The tone list is not cleared between the two checks, so 2 means the Done action added
        // exactly one tone to the Enter's one.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }
}
