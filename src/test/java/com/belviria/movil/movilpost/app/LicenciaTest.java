/*
 * Checks the licence screen together with KeyGen. A fresh install has no active key but may try
 * the app, and the e-mail field is validated on screen. An activation that the local
 * LicenciasServidor rejects shows its message and leaves the key inactive.
 */
package com.belviria.movil.movilpost.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.utils.KeyGen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.LicenciasServidor;

@RunWith(RobolectricTestRunner.class)
public class LicenciaTest {

    /**
     * Each call builds a new Licencia, fills both fields and presses Activar; the caller reads the
     * outcome from the returned activity.
     */
    private Licencia abrir(String codigo, String email) {
        Licencia licencia = Robolectric.buildActivity(Licencia.class).setup().get();
        ((EditText) licencia.findViewById(R.id.editCodigo)).setText(codigo);
        ((EditText) licencia.findViewById(R.id.editEmail)).setText(email);
        licencia.findViewById(R.id.btnActivar).performClick();
        return licencia;
    }

    @Test
    public void unaInstalacionNuevaPuedeProbarSinLlaveActiva() {
        // No activation has stored a key in this fresh install, so puedeProbar can pass only
        // through the trial check, which starts the trial on first use.
        assertFalse(KeyGen.get().llave_activa());
        assertTrue(KeyGen.get().puedeProbar());
    }

    @Test
    public void unCorreoVacioOMalFormadoSeRechazaEnPantalla() {
        EditText vacio = (EditText) abrir("ABC-123", "").findViewById(R.id.editEmail);
        // The code is non-empty, so the error lands on the e-mail field; String.valueOf turns a
        // missing error into "null" and the comparison fails.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.licencia_campo_requerido), String.valueOf(vacio.getError()));
        EditText malo = (EditText) abrir("ABC-123", "ana@").findViewById(R.id.editEmail);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.licencia_email_invalido), String.valueOf(malo.getError()));
    }

    @Test
    public void laActivacionRechazadaPorElServidorDejaLaLlaveInactiva() throws Exception {
        LicenciasServidor servidor = new LicenciasServidor(0).start();
        try {
            System.setProperty("movilpost.licencias.url", servidor.url());
            // A non-empty ANDROID_ID is set because generarLlave throws on an empty device id.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
            Robolectric.buildActivity(MainMenu.class).setup();
            Licencia licencia = abrir("ABC-123", "ana@correo.mx");
            TextView mensaje = (TextView) licencia.findViewById(R.id.txtMensaje);
            // The result of esperar is ignored: after its 10 s limit the still-empty message makes
            // the next assertion fail.
            Prueba.esperar(() -> mensaje.getText().length() > 0);
            assertEquals(LicenciasServidor.MENSAJE_RECHAZO, mensaje.getText().toString());
            assertTrue(servidor.peticiones().toString().contains("/api/activar"));
            assertFalse(KeyGen.get().llave_activa());
        } finally {
            // Clearing the property and stopping the server keep later tests from reaching this
            // server.
            System.clearProperty("movilpost.licencias.url");
            servidor.stop();
        }
    }
}
