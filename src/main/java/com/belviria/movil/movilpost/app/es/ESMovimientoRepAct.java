/*
 * Shows a summary of one warehouse movement folio, loaded by the "id_almacen_folio" extra, and
 * lets the user print it as a ticket, email it, start a new folio or go back to the main menu.
 * onPostCreate loads the folio, fills the screen, and stores the movement list, item count and
 * total quantity in fields. imprimir and preguntarCorreo read those fields and the text views, so
 * they depend on onPostCreate having found a folio. A print failure offers the printer settings
 * screen, and an OK result from that screen prints again through onActivityResult.
 */
package com.belviria.movil.movilpost.app.es;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.conf.ConfMenuAct;
import com.belviria.movil.movilpost.components.Dialogs;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask;
import com.belviria.movil.movilpost.utils.printer.ticket.ESMovimientoTicket;

import java.util.Date;
import java.util.List;

import juno.concurrent.Callback;

public class ESMovimientoRepAct extends AppCompatActivity {
    private static final String TAG = ESMovimientoRepAct.class.getSimpleName();
    /**
     * Request code for the printer settings screen; onActivityResult prints again only when this
     * code comes back with RESULT_OK.
     */
    public static final int REQUEST_CODE_PRINT = 235;

    TextView txtItems, txtCantidad, txtHora, txtDia, txtUsuario, txtFolio;
    View btnImprimir;
    AlmacenFolio folio;
    List<AlmacenMovimiento> items;
    /**
     * Running total of movement quantities, filled once in onPostCreate; for movements of 2.5 and
     * 3 it ends at 5.5.
     */
    double cantidad = 0;
    int itemsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_movimiento_rep);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        txtItems = findViewById(R.id.txtItems);
        txtCantidad = findViewById(R.id.txtCantidad);
        txtHora = findViewById(R.id.txtHora);
        txtDia = findViewById(R.id.txtDia);
        txtUsuario = findViewById(R.id.txtUsuario);
        txtFolio = findViewById(R.id.txtFolio);
        btnImprimir = findViewById(R.id.btnImprimir);
        // The button held in btnImprimir starts the email flow, and SendEmailAsyncTask disables
        // and re-enables this same view while a send runs.
        btnImprimir.setOnClickListener(v -> preguntarCorreo());
        findViewById(R.id.btnNuevo).setOnClickListener(v -> abrirNuevoFolio());
        findViewById(R.id.btnSalir).setOnClickListener(v -> abrirMenu());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Defaults to false, so the ticket prints on open only when the caller sets the "print"
        // extra.
        boolean canPrint = getIntent().getBooleanExtra("print", false);
        // An absent extra gives id 0; if no folio is found for the id, the activity logs the id
        // and closes.
        long id_almacen_folio = getIntent().getLongExtra("id_almacen_folio", 0);
        folio = AlmacenFolio.dao().findById(id_almacen_folio);
        if (folio != null) {
            items = folio.movimientos();
            // itemsCount is the number of movement records, not the sum of units, which goes into
            // cantidad.
            itemsCount = items.size();
            txtFolio.setText(String.valueOf(folio.id));
            for (AlmacenMovimiento item : items) {
                cantidad += item.cantidad;
            }
            txtItems.setText(Integer.toString(itemsCount));
            txtCantidad.setText(Formatter.fnum(cantidad));
            // Time and day show the moment the report is displayed; the email uses the folio's own
            // creation date instead.
            txtHora.setText(Formatter.horaLarga(new Date()));
            txtDia.setText(Formatter.fechaCorta(new Date()));
            Usuario usuario = folio.usuarioCreo();
            // With no creating user the field keeps its layout text, and the ticket and email read
            // whatever that text is.
            if(usuario != null) {
                txtUsuario.setText(usuario.username);
            }
            getSupportActionBar().setSubtitle("Folio: " + folio.id);
            if (canPrint) {
                imprimir();
            }
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_almacen_folio);
            finish();
        }
    }

    /**
     * Builds the ticket from the values set in onPostCreate, so folio must be non-null; it runs on
     * open, from the print menu item and after the printer settings return OK.
     */
    private void imprimir() {
        ESMovimientoTicket ticket = ESMovimientoTicket.fabrica();
        // The user name is read back from the screen so the ticket matches what is shown.
        ticket.usuario = txtUsuario.getText().toString();
        ticket.itemsCount = itemsCount;
        ticket.cant = cantidad;
        ticket.folio = folio;
        ticket.almacen = folio.almacen();
        ticket.setItems(items);
        AndroidUtils.showShortToast("Imprimiendo Ticket...");
        // True shows a confirmation toast and false shows nothing; an exception shows its message
        // with a button that opens the printer settings for a result.
        ticket.then(new Callback<Boolean>() {
            @Override
            public void onResponse(Boolean impreso) {
                if (impreso) {
                    AndroidUtils.showShortToast("¡Ticket Impreso!");
                }
            }

            @Override
            public void onFailure(Exception e) {
                AlertDialog dialog = new AlertDialog.Builder(ESMovimientoRepAct.this)
                        .setTitle("Error")
                        .setMessage(e.getMessage())
                        .setPositiveButton(R.string.action_config, (di, i) -> abrirConfiguracionImp())
                        .setNegativeButton(R.string.action_cancel, null)
                        .create();
                Dialogs.show(ESMovimientoRepAct.this, dialog);
            }
        });
    }

    private void abrirMenu() {
        Intent act = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainMenu and removes the screens above
        // it instead of stacking a new copy.
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(act);
    }

    private void abrirNuevoFolio() {
        Intent act = new Intent(getApplicationContext(), ESExistenciasAct.class);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Passes the folio's warehouse id so the stock screen opens for the same warehouse.
        act.putExtra("id_almacen", folio.id_almacen);
        startActivity(act);
    }

    private void abrirConfiguracionImp() {
        Intent act = new Intent(getApplicationContext(), ConfImpresoraAct.class);
        act.putExtra("modoConf", false);
        // Started for a result so a successful return triggers a reprint.
        startActivityForResult(act, REQUEST_CODE_PRINT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result goes to the superclass unchanged.
        if (requestCode == REQUEST_CODE_PRINT && resultCode == RESULT_OK) {
            imprimir();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_es_reporte, menu);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home by closing
        // this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_config:
                startActivity(new Intent(getApplicationContext(), ConfMenuAct.class));
                return true;
            case R.id.action_print:
                imprimir();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds an email with the folio id in the subject, an HTML body from the on-screen values and
     * the folio's creation date, and a CSV of the folio's movements, then asks the user through
     * the task's dialog.
     */
    void preguntarCorreo() {
        SendEmailAsyncTask task = new SendEmailAsyncTask(this);
        task.mail.setSubject("Movimientos - Folio: " + folio.id);
        task.mail.attachText("Recibió un nuevo mensaje de inventarios en linea.<br><br>" +
                "<b>Folio                  :</b> " + folio.id + " <br>" +
                "<b>Usuario                :</b> " + txtUsuario.getText() + " <br>" +
                "<b>Fecha de creación      :</b> " + Formatter.fechaHoraLarga(folio.fecha_creacion) + " <br>" +
                "<b>Items                  :</b> " + txtItems.getText() + " <br>" +
                "<b>Cantidad               :</b> " + txtCantidad.getText() + " <br>");
        task.adjuntados.add(ReportesCsv.movimientos(folio));
        task.showDialog();
    }

    /**
     * Inner class so it can reach btnImprimir: the button is disabled before the send starts and
     * enabled again after the superclass handles either a response or a failure.
     */
    class SendEmailAsyncTask extends EmailAsyncTask {
        public SendEmailAsyncTask(Activity activity) {
            super(activity);
        }

        @Override
        public void execute() {
            // Disabled before super.execute so a second tap cannot start another send while this
            // one runs.
            btnImprimir.setEnabled(false);
            super.execute();
        }

        @Override
        public void onResponse(Boolean enviado) throws Exception {
            super.onResponse(enviado);
            btnImprimir.setEnabled(true);
        }

        @Override
        public Boolean doInBackground() throws Exception {
            // Posts a progress message before the superclass does its background work.
            msg("Generando Archivos...");
            return super.doInBackground();
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            btnImprimir.setEnabled(true);
        }
    }
}
