package com.belviria.movil.movilpost.app.conf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.api.drive.GoogleOAuth;
import com.belviria.movil.movilpost.utils.sync.DbDriveSync;

/**
 * Google account for Drive (stored as "API_DRIVE", read by DbDriveSync) and the Drive sync. With
 * the extra "sync" the sync starts at once; without a stored account the account is asked first.
 */
public class GoogleDriveActivity extends AppCompatActivity {

    public static final String KEY = "API_DRIVE";
    static final int REQUEST_ACCOUNT = 1;

    TextView txtCuenta;
    Button btnCuenta;
    Button btnSincronizar;
    ProgressBar progress;
    TextView txtProgreso;
    TextView txtInforme;
    // The sync waits for the account chooser.
    boolean sincronizarAlElegir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.conf_google_drive));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtCuenta = findViewById(R.id.txtCuenta);
        btnCuenta = findViewById(R.id.btnCuenta);
        btnSincronizar = findViewById(R.id.btnSincronizar);
        progress = findViewById(R.id.progress);
        txtProgreso = findViewById(R.id.txtProgreso);
        txtInforme = findViewById(R.id.txtInforme);
        btnCuenta.setOnClickListener(v -> elegirCuenta(false));
        btnSincronizar.setOnClickListener(v -> sincronizar());
        mostrarCuenta();

        if (getIntent().getBooleanExtra("sync", false)) {
            sincronizar();
        }
    }

    private void mostrarCuenta() {
        GoogleAccountCredential credential = GoogleAccountCredential.get(KEY);
        txtCuenta.setText(credential == null ? getString(R.string.gs_login) : credential.getSelectedAccount().name);
    }

    private void elegirCuenta(boolean sincronizar) {
        sincronizarAlElegir = sincronizar;
        GoogleAccountCredential credential = GoogleAccountCredential.get(KEY);
        if (credential == null) {
            credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), GoogleOAuth.SCOPE);
        }
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACCOUNT || resultCode != RESULT_OK || data == null) {
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (name == null) {
            return;
        }
        GoogleAccountCredential.usingOAuth2(getApplicationContext(), GoogleOAuth.SCOPE)
                .setSelectedAccount(new Account(name, type))
                .storeAs(KEY);
        mostrarCuenta();
        if (sincronizarAlElegir) {
            sincronizar();
        }
    }

    private void sincronizar() {
        if (!GoogleAccountCredential.isLogin(KEY)) {
            elegirCuenta(true);
            return;
        }
        sincronizarAlElegir = false;
        ocupado(true);
        txtInforme.setText("");
        new DbDriveSync() {
            @Override
            public void onMsg(String msg) {
                txtProgreso.setText(msg);
            }
        }.then(new FTPLoginAct.Informe(txtProgreso, txtInforme, () -> ocupado(false)));
    }

    private void ocupado(boolean ocupado) {
        progress.setVisibility(ocupado ? View.VISIBLE : View.GONE);
        btnCuenta.setEnabled(!ocupado);
        btnSincronizar.setEnabled(!ocupado);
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
