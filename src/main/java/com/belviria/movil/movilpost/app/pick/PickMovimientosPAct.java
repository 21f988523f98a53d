/*
 * Shows the movements of one partial folio, found from the id_picking_folio_parcial extra, and
 * prints the folio as a label through PickingParcialEtiqueta. With the print extra set, the screen
 * prints on opening and closes after any print response. A print failure shows an error dialog
 * whose config button opens the printer settings. An OK return from there under REQUEST_CODE_PRINT
 * retries the print. The list is refilled from the folio on every resume.
 */
package com.belviria.movil.movilpost.app.pick;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.components.Dialogs;
import com.belviria.movil.movilpost.components.list.HtmlList;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingMovimientoP;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.printer.PickingParcialEtiqueta;

import juno.concurrent.Callback;

public class PickMovimientosPAct
        extends AppCompatActivity
{

    private static final String TAG = PickMovimientosPAct.class.getSimpleName();
    /**
     * Request code for the printer settings screen; onActivityResult reprints only for this code
     * with an OK result.
     */
    public static final int REQUEST_CODE_PRINT = 235;

    HtmlList<PickingMovimientoP> listAdapter;
    PickingFolioP folioP;
    boolean print;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_movimientos_p);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listAdapter = new HtmlList<>(this);
        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The print flag is read before the folio lookup, so it is already set when imprimir runs
        // below and when the callback decides whether to finish.
        this.print = getIntent().getBooleanExtra("print", false);

        final long id = getIntent().getLongExtra("id_picking_folio_parcial", 0);
        // A missing extra gives id 0. When no folio matches, the error is logged and the screen
        // closes without printing.
        if ( (folioP = PickingFolioP.dao().findById(id)) != null) {
            getSupportActionBar().setSubtitle("ID Parcial: " + folioP.id);
            // In print mode the label is printed once on opening; a return from the printer
            // settings retries it from onActivityResult.
            if (print) {
                imprimir();
            }
        }
        else {
            Log.e(TAG, "No se encontró el registro con el id = " + id);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refrescarLista();
    }

    void refrescarLista() {
        listAdapter.setItems(folioP.movimientos());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK return from printer settings retries the print; every other result goes to
        // the default handling.
        if (requestCode == REQUEST_CODE_PRINT && resultCode == RESULT_OK) {
            imprimir();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_pick_movimientos_p, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_print:
                imprimir();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void imprimir() {
        AndroidUtils.showShortToast("Imprimiendo Ticket...");
        // Printing reports back through a callback. The success toast shows only when the response
        // is true. In print mode the screen closes after any response, true or false, but stays
        // open on failure so the error dialog can offer the printer settings.
        new PickingParcialEtiqueta(folioP).then(new Callback<Boolean>() {
            @Override
            public void onResponse(Boolean response) throws Exception {
                if (response) {
                    AndroidUtils.showShortToast("¡Ticket Impreso!");
                }
                if (print) {
                    finish();
                }
            }

            @Override
            public void onFailure(Exception error) {
                final AlertDialog dialog = new AlertDialog.Builder(PickMovimientosPAct.this)
                        .setTitle("Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton(R.string.action_config,
                                (di, i) -> abrirConfiguracionImp())
                        .setNegativeButton(R.string.action_cancel, null)
                        .create()
                        ;
                Dialogs.show(PickMovimientosPAct.this, dialog);
            }
        });
    }

    private void abrirConfiguracionImp() {
        final Intent intent = new Intent(getApplicationContext(),  ConfImpresoraAct.class);
        // The settings screen is started for result so that an OK return prints again through
        // onActivityResult.
        intent.putExtra("modoConf", false);
        startActivityForResult(intent, REQUEST_CODE_PRINT);
    }

}
