package com.belviria.movil.movilpost.app.pick;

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
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask;
import com.belviria.movil.movilpost.utils.printer.ticket.PickingTicket;

import java.util.Date;
import java.util.List;

import juno.concurrent.Callback;

/**
 * Summary of one picking: lines, requested (PL), scanned (ES) and open partial quantities. From
 * here the ticket is printed, the open partial counts are closed into a partial folio, and the
 * partial movements are sent by email.
 */
public class PickReporteAct extends AppCompatActivity {
    private static final String TAG = PickReporteAct.class.getSimpleName();
    public static final int REQUEST_CODE_PRINT = 235;

    TextView txtFolio, txtCliente, txtItems, txtPL, txtES, txtParcial, txtHora, txtDia, txtUsuario;
    View btnCorreo;
    Picking picking;
    List<PickingItem.View> items;
    double pl, escaneados, parcial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_reporte);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        txtFolio = findViewById(R.id.txtFolio);
        txtCliente = findViewById(R.id.txtCliente);
        txtItems = findViewById(R.id.txtItems);
        txtPL = findViewById(R.id.txtPL);
        txtES = findViewById(R.id.txtES);
        txtParcial = findViewById(R.id.txtParcial);
        txtHora = findViewById(R.id.txtHora);
        txtDia = findViewById(R.id.txtDia);
        txtUsuario = findViewById(R.id.txtUsuario);
        btnCorreo = findViewById(R.id.btnCorreo);
        btnCorreo.setOnClickListener(v -> preguntarCorreo());
        findViewById(R.id.btnImprimir).setOnClickListener(v -> imprimir());
        findViewById(R.id.btnParcial).setOnClickListener(v -> cerrarParcial());
        findViewById(R.id.btnNuevo).setOnClickListener(v -> abrirNuevoFolio());
        findViewById(R.id.btnSalir).setOnClickListener(v -> abrirMenu());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id_picking = getIntent().getLongExtra("id_picking", 0);
        picking = Picking.dao().findById(id_picking);
        if (picking != null) {
            btnCorreo.setVisibility(Conf.inst.pick_reporte_correo ? View.VISIBLE : View.GONE);
            txtFolio.setText(picking.folio);
            txtCliente.setText(picking.cliente);
            Usuario usuario = picking.usuarioCreo();
            if (usuario != null) {
                txtUsuario.setText(usuario.username);
            }
            getSupportActionBar().setSubtitle("Folio: " + picking.folio);
            cargarResumen();
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_picking);
            finish();
        }
    }

    void cargarResumen() {
        items = picking.items();
        pl = escaneados = parcial = 0;
        for (PickingItem.View item : items) {
            pl += item.pl;
            escaneados += item.escaneados();
            parcial += item.parcial;
        }
        txtItems.setText(Integer.toString(items.size()));
        txtPL.setText(Formatter.fnum(pl));
        txtES.setText(Formatter.fnum(escaneados));
        txtParcial.setText(Formatter.fnum(parcial));
        txtHora.setText(Formatter.horaLarga(new Date()));
        txtDia.setText(Formatter.fechaCorta(new Date()));
    }

    private void imprimir() {
        PickingTicket ticket = PickingTicket.fabrica();
        ticket.usuario = txtUsuario.getText().toString();
        ticket.itemsCount = items.size();
        ticket.pl = pl;
        ticket.escaneados = escaneados;
        ticket.picking = picking;
        ticket.setItems(items);
        AndroidUtils.showShortToast("Imprimiendo Ticket...");
        ticket.then(new Callback<Boolean>() {
            @Override
            public void onResponse(Boolean impreso) {
                if (impreso) {
                    AndroidUtils.showShortToast("¡Ticket Impreso!");
                }
            }

            @Override
            public void onFailure(Exception e) {
                AlertDialog dialog = new AlertDialog.Builder(PickReporteAct.this)
                        .setTitle("Error")
                        .setMessage(e.getMessage())
                        .setPositiveButton(R.string.action_config, (di, i) -> abrirConfiguracionImp())
                        .setNegativeButton(R.string.action_cancel, null)
                        .create();
                Dialogs.show(PickReporteAct.this, dialog);
            }
        });
    }

    /**
     * Moves every line's open partial count into es under a new partial folio, then opens that
     * folio to print its label.
     */
    void cerrarParcial() {
        if (parcial <= 0) {
            AndroidUtils.showShortToast("No hay cantidades parciales");
            return;
        }
        PickingFolioP folioP = new PickingFolioP();
        folioP.id_picking = picking.id;
        if (!folioP.crearFolio(items)) {
            Dialogs.show(this, new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("No se pudo crear el folio parcial.")
                    .setNegativeButton(R.string.action_aceptar, null)
                    .create());
            return;
        }
        // The picking changed, so the caller reloads its list.
        setResult(RESULT_OK);
        cargarResumen();
        Intent intent = new Intent(this, PickMovimientosPAct.class);
        intent.putExtra("id_picking_folio_parcial", folioP.id);
        intent.putExtra("print", true);
        startActivity(intent);
    }

    private void abrirMenu() {
        Intent act = new Intent(getApplicationContext(), MainMenu.class);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(act);
    }

    private void abrirNuevoFolio() {
        Intent act = new Intent(getApplicationContext(), PickFoliosAct.class);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.putExtra(PickFoliosAct.EXTRA_NUEVO, true);
        startActivity(act);
    }

    private void abrirConfiguracionImp() {
        Intent act = new Intent(getApplicationContext(), ConfImpresoraAct.class);
        act.putExtra("modoConf", false);
        startActivityForResult(act, REQUEST_CODE_PRINT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PRINT && resultCode == RESULT_OK) {
            imprimir();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_es_reporte, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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

    void preguntarCorreo() {
        SendEmailAsyncTask task = new SendEmailAsyncTask(this);
        task.mail.setSubject("Picking - Folio: " + picking.folio);
        task.mail.attachText("Recibió un nuevo mensaje de inventarios en linea.<br><br>" +
                "<b>Folio                  :</b> " + picking.folio + " <br>" +
                "<b>Cliente                :</b> " + picking.cliente + " <br>" +
                "<b>Usuario                :</b> " + txtUsuario.getText() + " <br>" +
                "<b>Fecha de creación      :</b> " + Formatter.fechaHoraLarga(picking.fecha_creacion) + " <br>" +
                "<b>Items                  :</b> " + txtItems.getText() + " <br>" +
                "<b>PL                     :</b> " + txtPL.getText() + " <br>" +
                "<b>ES                     :</b> " + txtES.getText() + " <br>");
        task.adjuntados.add(ReportesCsv.pickMovimientosP(picking.id));
        task.showDialog();
    }

    /**
     * Keeps btnCorreo disabled while a send runs, so the same email is not sent twice.
     */
    class SendEmailAsyncTask extends EmailAsyncTask {
        public SendEmailAsyncTask(Activity activity) {
            super(activity);
        }

        @Override
        public void execute() {
            btnCorreo.setEnabled(false);
            super.execute();
        }

        @Override
        public void onResponse(Boolean enviado) throws Exception {
            super.onResponse(enviado);
            btnCorreo.setEnabled(true);
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            btnCorreo.setEnabled(true);
        }
    }
}
