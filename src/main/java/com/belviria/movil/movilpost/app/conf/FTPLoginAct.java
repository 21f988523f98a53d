/*
 * Edits the FTP login and sync interval, and runs an FTP database sync with what is on screen.
 * Each save writes the login to SharedPreferences "FTPLogin", stores the interval in Conf, and
 * restarts the app sync timer with that interval. A sync always saves first and stops if
 * validation fails. During the sync, progress messages appear in txtProgreso, and at the end
 * Informe shows the per-file report or the error and then leaves busy mode.
 */
package com.belviria.movil.movilpost.app.conf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.utils.sync.DbFtpSync;
import com.belviria.movil.movilpost.utils.sync.FileSync;
import com.belviria.movil.movilpost.utils.sync.SyncTimer;

import java.util.List;

import juno.concurrent.Callback;
import juno.util.Strings;

/**
 * FTP login (SharedPreferences "FTPLogin", read by DbFtpSync) and the FTP sync. With the extra
 * "sync" the sync starts at once with the stored login.
 */
public class FTPLoginAct extends AppCompatActivity {

    EditText editIp;
    EditText editPuerto;
    EditText editUsuario;
    EditText editUsuarioDom;
    EditText editPass;
    EditText editSyncMin;
    CheckBox cbTls;
    Button btnSincronizar;
    ProgressBar progress;
    TextView txtProgreso;
    TextView txtInforme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp_login);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.conf_ftp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editIp = findViewById(R.id.editIp);
        editPuerto = findViewById(R.id.editPuerto);
        editUsuario = findViewById(R.id.editUsuario);
        editUsuarioDom = findViewById(R.id.editUsuarioDom);
        editPass = findViewById(R.id.editPass);
        editSyncMin = findViewById(R.id.editSyncMin);
        cbTls = findViewById(R.id.cbTls);
        btnSincronizar = findViewById(R.id.btnSincronizar);
        progress = findViewById(R.id.progress);
        txtProgreso = findViewById(R.id.txtProgreso);
        txtInforme = findViewById(R.id.txtInforme);
        btnSincronizar.setOnClickListener(v -> sincronizar());

        SharedPreferences pref = App.getSharedPreferences("FTPLogin");
        // Unset fields are filled from DbFtpSync's defaults. The user and password start empty,
        // and TLS starts off.
        editIp.setText(pref.getString("ip", DbFtpSync.IP_DEFAULT));
        editPuerto.setText(String.valueOf(pref.getInt("puerto", DbFtpSync.PUERTO_DEFAULT)));
        editUsuario.setText(pref.getString("usuario", ""));
        editUsuarioDom.setText(pref.getString("usuario_dom", DbFtpSync.DOMINIO_DEFAULT));
        editPass.setText(pref.getString("pass", ""));
        cbTls.setChecked(pref.getBoolean("tls", false));
        // The interval is read from Conf, not from "FTPLogin".
        editSyncMin.setText(String.valueOf(Conf.inst.ftp_sync_min));

        // The automatic sync still goes through guardar, so a stored login without host or user
        // stops with a field error.
        if (getIntent().getBooleanExtra("sync", false)) {
            sincronizar();
        }
    }

    /**
     * Host and user are required. The port defaults to 21 and the minutes to 0 (no timer).
     */
    private boolean guardar() {
        String ip = Strings.trim(editIp.getText());
        String usuario = Strings.trim(editUsuario.getText());
        if (Strings.isEmpty(ip)) {
            editIp.setError(getString(R.string.input_required_Field));
            editIp.requestFocus();
            return false;
        }
        if (Strings.isEmpty(usuario)) {
            editUsuario.setError(getString(R.string.input_required_Field));
            editUsuario.requestFocus();
            return false;
        }
        String puerto = Strings.trim(editPuerto.getText());
        String min = Strings.trim(editSyncMin.getText());
        // The password is stored exactly as typed, without trimming, unlike the other text fields.
        App.getSharedPreferences("FTPLogin").edit()
                .putString("ip", ip)
                .putInt("puerto", Strings.isEmpty(puerto) ? DbFtpSync.PUERTO_DEFAULT : Integer.parseInt(puerto))
                .putString("usuario", usuario)
                .putString("usuario_dom", Strings.trim(editUsuarioDom.getText()))
                .putString("pass", editPass.getText().toString())
                .putBoolean("tls", cbTls.isChecked())
                .commit();
        Conf conf = Conf.inst;
        // An empty minutes field stores 0.
        conf.ftp_sync_min = Strings.isEmpty(min) ? 0 : Integer.parseInt(min);
        conf.guardar();
        // The timer is restarted with the new interval on every successful save, including the
        // save before a sync.
        SyncTimer.getAppTimer().startIfNecesary(conf.ftp_sync_min);
        return true;
    }

    private void sincronizar() {
        if (!guardar()) {
            return;
        }
        ocupado(true);
        // The previous report is cleared before the new sync starts.
        txtInforme.setText("");
        new DbFtpSync() {
            @Override
            public void onMsg(String msg) {
                // Each progress message replaces the one before it.
                txtProgreso.setText(msg);
            }
        }.then(new Informe(txtProgreso, txtInforme, () -> ocupado(false)));
    }

    /**
     * Shows a sync's per-file report, or its error, once it ends (also GoogleDriveActivity's).
     */
    static class Informe implements Callback<List<FileSync>> {
        final TextView txtProgreso;
        final TextView txtInforme;
        final Runnable alTerminar;

        Informe(TextView txtProgreso, TextView txtInforme, Runnable alTerminar) {
            this.txtProgreso = txtProgreso;
            this.txtInforme = txtInforme;
            this.alTerminar = alTerminar;
        }

        @Override
        public void onResponse(List<FileSync> list) {
            // Busy mode ends first, then the progress line is cleared and the result is shown.
            // Both callbacks follow this order.
            alTerminar.run();
            txtProgreso.setText("");
            // FileSync.toString formats the whole list into one report.
            txtInforme.setText(FileSync.toString(list));
        }

        @Override
        public void onFailure(Exception e) {
            alTerminar.run();
            txtProgreso.setText("");
            txtInforme.setText("Error: " + e.getMessage());
        }
    }

    private void ocupado(boolean ocupado) {
        progress.setVisibility(ocupado ? View.VISIBLE : View.GONE);
        btnSincronizar.setEnabled(!ocupado);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.action_guardar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: //Guardar
                // The screen closes only when validation passed and the data was saved.
                if (guardar()) finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
