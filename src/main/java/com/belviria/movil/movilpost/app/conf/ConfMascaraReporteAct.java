/*
 * Edits the text mask of a report configuration chosen by the request code in the launching
 * intent; only the inventory code is handled. onPostCreate loads ReportTxt.Conf for that code, the
 * default mask and a token dialog built from ReporteTxtInv.FIELDS, then puts the stored mask in
 * the field. The buttons change only the field text. The save menu item writes it back through
 * setMascara and commit before closing.
 */
package com.belviria.movil.movilpost.app.conf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.reporte.ReporteTxtInv;
import com.belviria.movil.movilpost.reporte.internal.ReportTxt;

import java.util.Map;

public class ConfMascaraReporteAct extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_REQUEST = "request", TAG = "ConfMascaraReporte";
    AlertDialog dialogMascara;
    EditText editMascara;
    ReportTxt.Conf conf;
    public static final int REQUEST_INVENTARIO = 200;
    /**
     * Text the reset button restores; set together with conf in onPostCreate.
     */
    public String mascaraDefault;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mascara_reporte);
        setSupportActionBar(findViewById(R.id.toolbar));

        Log.d(TAG, "onCreate");

        editMascara = findViewById(R.id.editMascara);
        findViewById(R.id.btnResetMascara).setOnClickListener(this);
        findViewById(R.id.btnDeleteMascara).setOnClickListener(this);
        findViewById(R.id.btnAddMascara).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Log.e(TAG, "onPostCreate");

        int request = getIntent().getIntExtra(EXTRA_REQUEST, 0);

        // Any code but REQUEST_INVENTARIO, including the 0 default for a missing extra, finishes
        // and returns before conf is used.
        switch (request) {
            case REQUEST_INVENTARIO:
                conf = ReportTxt.Conf.inventario();
                mascaraDefault = ReporteTxtInv.MASCARA;
                dialogMascara = dialogMascaraCaptura(ReporteTxtInv.FIELDS);
                getSupportActionBar().setSubtitle(R.string.inventario);
                break;
            case 0:
            default:
                finish();
                return;
        }

        editMascara.setText(conf.getMascara());
    }

    /**
     * Reached only from the save menu item; the home button finishes without writing.
     */
    private void guardarSalir() {
        conf.setMascara(editMascara.getText().toString());
        conf.commit();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddMascara:
                dialogMascara.show();
                break;
            case R.id.btnDeleteMascara:
                editMascara.setText("");
                break;
            case R.id.btnResetMascara:
                editMascara.setText(mascaraDefault);
                break;
        }
    }

    AlertDialog dialogMascaraCaptura(Map<String, String> campos) {
        String[] valores_masc = campos.keySet().toArray(new String[campos.size()]);

        return new AlertDialog.Builder(this, R.style.FullScreenDialogStyle)
                .setTitle(R.string.conf_mascara_reporte)
                .setItems(valores_masc, (DialogInterface dialog, int which) -> {
                    // The inserted text is the chosen list entry itself, taken from the key array;
                    // the map's values are not read here.
                    String mascara = valores_masc[which];
                    // Clamps -1 from a field without a cursor to 0, and min/max order a backwards
                    // selection, so start 6 and end 2 replace chars 2 to 6.
                    int selStart = Math.max(editMascara.getSelectionStart(), 0);
                    int selEnd = Math.max(editMascara.getSelectionEnd(), 0);
                    editMascara.getText().replace(Math.min(selStart, selEnd), Math.max(selStart, selEnd),
                            mascara, 0, mascara.length());
                }).setNegativeButton(R.string.action_cancel, null).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Item id 0 is matched as the save action below.
        menu.add(0, 0, 0, R.string.action_guardar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: //Guardar
                guardarSalir();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
