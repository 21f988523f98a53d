/*
 * Activates and deactivates this device's licence on the licence server and shows whether a key is
 * active. Each request goes through the same steps: validate the input, mark the screen busy, call
 * PaymentsApi, and either store the answer in AppPref or show an error. After a change,
 * regenerarLlave rebuilds the key through KeyGen from the stored data, and mostrarEstado reads the
 * result back from KeyGen. The busy state and the message line are shared by both requests, so
 * only one request can run at a time.
 */
package com.belviria.movil.movilpost.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.PaymentsApi;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

import juno.util.Strings;

import org.json.JSONObject;

/**
 * Licence screen: shows the device id and activates or deactivates the licence on the licence
 * server (PaymentsApi). The server's answer is a JSON object; it is a success only when it holds
 * "success": true. An activation answer also carries "llave" (the key issued for this device),
 * and "fecha_inicio"/"fecha_fin" (epoch ms), "activaciones" and "version". A refusal holds a
 * "message".
 */
public class Licencia extends AppCompatActivity {

    TextView txtDeviceId;
    TextView txtEstado;
    TextView txtMensaje;
    EditText editCodigo;
    EditText editEmail;
    CheckBox cbPromociones;
    ProgressBar progress;
    Button btnActivar;
    Button btnDesactivar;

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, Licencia.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licencia);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.licencia_titulo));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtDeviceId = (TextView) findViewById(R.id.txtDeviceId);
        txtEstado = (TextView) findViewById(R.id.txtEstado);
        txtMensaje = (TextView) findViewById(R.id.txtMensaje);
        editCodigo = (EditText) findViewById(R.id.editCodigo);
        editEmail = (EditText) findViewById(R.id.editEmail);
        cbPromociones = (CheckBox) findViewById(R.id.cbPromociones);
        progress = (ProgressBar) findViewById(R.id.progress);
        btnActivar = (Button) findViewById(R.id.btnActivar);
        btnDesactivar = (Button) findViewById(R.id.btnDesactivar);
        btnActivar.setOnClickListener(view -> activar());
        btnDesactivar.setOnClickListener(view -> confirmarDesactivar());

        AppPref pref = AppPref.get();
        editCodigo.setText(pref.codAct);
        editEmail.setText(pref.emailCli);
        // The device id is shown through Utils.disfrazarMac rather than as stored.
        txtDeviceId.setText(Utils.disfrazarMac(pref.deviceId("")));
        // The status line depends on KeyGen as it stands when the screen opens, not on the form
        // fields.
        mostrarEstado();
    }

    /**
     * Rebuilds the KeyGen key for the stored device id. A failure is shown on the message line
     * instead of being thrown, so the callers still go on to refresh the status.
     */
    private void regenerarLlave() {
        try {
            KeyGen.get().generarLlave(AppPref.get().deviceId());
        } catch (Exception e) {
            mostrarMensaje(e.getMessage());
        }
    }

    private void mostrarEstado() {
        if (KeyGen.get().llave_activa()) {
            // fecha_fin is in epoch ms and is formatted as a date in the device locale.
            String fin = DateFormat.getDateInstance().format(new Date(AppPref.get().fecha_fin));
            txtEstado.setText(getString(R.string.licencia_activa, fin));
        } else {
            txtEstado.setText(R.string.licencia_inactiva);
        }
    }

    /**
     * The checks run in order and stop at the first failure. A field failure sets an error on that
     * field and focuses it. A missing device id is shown on the message line because no field can
     * fix it.
     */
    private boolean isInputValid() {
        if (Strings.isBlank(editCodigo.getText())) {
            editCodigo.setError(getString(R.string.licencia_campo_requerido));
            editCodigo.requestFocus();
            return false;
        }
        if (Strings.isBlank(editEmail.getText())) {
            editEmail.setError(getString(R.string.licencia_campo_requerido));
            editEmail.requestFocus();
            return false;
        }
        // The email is trimmed here, matching the trimmed value that activar sends.
        if (Utils.notIsEmail(editEmail.getText().toString().trim())) {
            editEmail.setError(getString(R.string.licencia_email_invalido));
            editEmail.requestFocus();
            return false;
        }
        if (Strings.isEmpty(AppPref.get().deviceId())) {
            mostrarMensaje(getString(R.string.licencia_sin_dispositivo));
            return false;
        }
        return true;
    }

    private void activar() {
        if (!isInputValid()) {
            return;
        }
        final String key = editCodigo.getText().toString().trim();
        final String email = editEmail.getText().toString().trim();
        // Busy mode disables both buttons, so a second request cannot start while this one is
        // pending.
        ocupado(true);
        PaymentsApi.get().activate(key, email, cbPromociones.isChecked()).then(json -> {
            ocupado(false);
            activado(key, email, json);
        }, e -> {
            ocupado(false);
            mostrarError(e);
        });
    }

    private void activado(String key, String email, JSONObject json) {
        // An answer without "llave" counts as a refusal even when success is true, so nothing is
        // stored.
        if (json == null || !json.optBoolean("success", false) || !json.has("llave")) {
            mostrarMensaje(mensaje(json, getString(R.string.licencia_rechazada)));
            return;
        }
        AppPref pref = AppPref.get();
        pref.codAct = key;
        pref.emailCli = email;
        // version and activaciones keep their current values when the server leaves them out.
        // llave and the two dates fall to 0 instead.
        pref.llave = json.optLong("llave", 0);
        pref.versionAct = json.optString("version", pref.versionAct);
        pref.activaciones = json.optInt("activaciones", pref.activaciones);
        pref.fecha_inicio = json.optLong("fecha_inicio", 0);
        pref.fecha_fin = json.optLong("fecha_fin", 0);
        // The data is saved before the key is rebuilt, so KeyGen works from the new values.
        pref.guardar();
        regenerarLlave();
        mostrarEstado();
        // The server's word is not enough. If KeyGen does not report an active key after
        // regeneration, the screen stays open and shows licencia_no_corresponde, or the server's
        // message if there is one.
        if (KeyGen.get().llave_activa()) {
            Toast.makeText(getApplicationContext(), R.string.licencia_activada, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mostrarMensaje(mensaje(json, getString(R.string.licencia_no_corresponde)));
        }
    }

    /**
     * The code typed in the field is used first, then the stored codAct. Only if both are empty
     * does the field show an error.
     */
    private void confirmarDesactivar() {
        String key = editCodigo.getText().toString().trim();
        if (key.isEmpty()) {
            key = Strings.trim(AppPref.get().codAct);
        }
        if (key.isEmpty()) {
            editCodigo.setError(getString(R.string.licencia_campo_requerido));
            editCodigo.requestFocus();
            return;
        }
        // This is an effectively final copy, so the dialog lambda can capture it.
        final String codigo = key;
        new AlertDialog.Builder(this)
                .setTitle(R.string.licencia_titulo)
                .setMessage(R.string.licencia_confirmar_desactivar)
                .setPositiveButton(R.string.licencia_desactivar, (dialog, which) -> desactivar(codigo))
                .setNegativeButton(R.string.licencia_cancelar, null)
                .show();
    }

    private void desactivar(String key) {
        ocupado(true);
        PaymentsApi.get().deactivate(key).then(json -> {
            ocupado(false);
            // Only an explicit "success": true clears the licence. Any other answer leaves AppPref
            // unchanged.
            if (json == null || !json.optBoolean("success", false)) {
                mostrarMensaje(mensaje(json, getString(R.string.licencia_rechazada)));
                return;
            }
            AppPref pref = AppPref.get();
            // The key, code and dates are cleared. emailCli and versionAct are kept, and
            // activaciones takes the server's count when one is given.
            pref.llave = 0;
            pref.codAct = "";
            pref.fecha_inicio = 0;
            pref.fecha_fin = 0;
            pref.activaciones = json.optInt("activaciones", pref.activaciones);
            pref.guardar();
            regenerarLlave();
            mostrarEstado();
            // The field is emptied so that the next deactivation falls back to the now empty
            // codAct.
            editCodigo.setText("");
            mostrarMensaje(mensaje(json, getString(R.string.licencia_desactivada)));
        }, e -> {
            ocupado(false);
            mostrarError(e);
        });
    }

    /** The server's "message" (or "error"), else fallback. */
    private static String mensaje(JSONObject json, String fallback) {
        if (json == null) {
            return fallback;
        }
        // A present but empty "message" still wins over "error". For example,
        // {"message":"","error":"x"} gives the fallback, while {"error":"x"} gives "x".
        String msg = json.optString("message", json.optString("error", ""));
        return msg.isEmpty() ? fallback : msg;
    }

    /** A failed request: its message, or the server's message when the text is its JSON body. */
    private void mostrarError(Exception e) {
        String msg = e.getMessage();
        // Text that starts with "{" is parsed as JSON. If the parse fails, the raw text is shown
        // unchanged.
        if (msg != null && msg.trim().startsWith("{")) {
            try {
                msg = mensaje(new JSONObject(msg.trim()), msg);
            } catch (Exception ignored) {
            }
        }
        // If the exception carries no message text, its toString is shown instead.
        mostrarMensaje(Strings.isEmpty(msg) ? e.toString() : msg);
    }

    private void mostrarMensaje(String msg) {
        txtMensaje.setText(msg);
        // Null or empty text hides the line, and ocupado(true) relies on this to clear it.
        txtMensaje.setVisibility(Strings.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    private void ocupado(boolean ocupado) {
        progress.setVisibility(ocupado ? View.VISIBLE : View.GONE);
        btnActivar.setEnabled(!ocupado);
        btnDesactivar.setEnabled(!ocupado);
        if (ocupado) {
            mostrarMensaje(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
