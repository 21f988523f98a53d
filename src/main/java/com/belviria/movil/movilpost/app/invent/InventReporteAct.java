package com.belviria.movil.movilpost.app.invent;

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
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.ReporteTxtInv;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask;
import com.belviria.movil.movilpost.utils.printer.ticket.InventarioTicket;

import java.util.Date;
import java.util.List;

import juno.concurrent.Callback;

/**
 * Summary of one inventory folio: items, total quantity, time, day and user. From here the folio
 * is printed as a ticket with QR codes or sent by email.
 */
public class InventReporteAct extends AppCompatActivity {
    private static final String TAG = InventReporteAct.class.getSimpleName();
    public static final int REQUEST_CODE_PRINT = 235;

    TextView txtFolio, txtItems, txtCantidad, txtHora, txtDia, txtUsuario;
    View btnCorreo;
    Inventario inventario;
    List<InventarioItem.View> items;
    double cantidad = 0;
    int itemsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_reporte);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        txtFolio = findViewById(R.id.txtFolio);
        txtItems = findViewById(R.id.txtItems);
        txtCantidad = findViewById(R.id.txtCantidad);
        txtHora = findViewById(R.id.txtHora);
        txtDia = findViewById(R.id.txtDia);
        txtUsuario = findViewById(R.id.txtUsuario);
        btnCorreo = findViewById(R.id.btnCorreo);
        btnCorreo.setOnClickListener(v -> preguntarCorreo());
        findViewById(R.id.btnImprimir).setOnClickListener(v -> imprimir());
        findViewById(R.id.btnNuevo).setOnClickListener(v -> abrirNuevoFolio());
        findViewById(R.id.btnSalir).setOnClickListener(v -> abrirMenu());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id_inventario = getIntent().getLongExtra("id_inventario", 0);
        inventario = Inventario.dao.find(id_inventario);
        if (inventario != null) {
            items = inventario.items();
            itemsCount = items.size();
            for (InventarioItem.View item : items) {
                cantidad += item.cantidad;
            }
            txtFolio.setText(inventario.folio);
            txtItems.setText(Integer.toString(itemsCount));
            txtCantidad.setText(Formatter.fnum(cantidad));
            txtHora.setText(Formatter.horaLarga(new Date()));
            txtDia.setText(Formatter.fechaCorta(new Date()));
            Usuario usuario = inventario.usuarioCreo();
            if (usuario != null) {
                txtUsuario.setText(usuario.username);
            }
            getSupportActionBar().setSubtitle("Folio: " + inventario.folio);
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_inventario);
            finish();
        }
    }

    private void imprimir() {
        InventarioTicket ticket = InventarioTicket.fabrica();
        ticket.usuario = txtUsuario.getText().toString();
        ticket.itemsCount = itemsCount;
        ticket.cant = cantidad;
        ticket.inventario = inventario;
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
                AlertDialog dialog = new AlertDialog.Builder(InventReporteAct.this)
                        .setTitle("Error")
                        .setMessage(e.getMessage())
                        .setPositiveButton(R.string.action_config, (di, i) -> abrirConfiguracionImp())
                        .setNegativeButton(R.string.action_cancel, null)
                        .create();
                Dialogs.show(InventReporteAct.this, dialog);
            }
        });
    }

    private void abrirMenu() {
        Intent act = new Intent(getApplicationContext(), MainMenu.class);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(act);
    }

    private void abrirNuevoFolio() {
        Intent act = new Intent(getApplicationContext(), InventFoliosAct.class);
        act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        act.putExtra(InventFoliosAct.EXTRA_NUEVO, true);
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

    /**
     * The body repeats the on-screen summary. The TXT attachment is skipped while no report mask
     * is set.
     */
    void preguntarCorreo() {
        SendEmailAsyncTask task = new SendEmailAsyncTask(this);
        task.mail.setSubject("Inventario - Folio: " + inventario.folio);
        task.mail.attachText("Recibió un nuevo mensaje de inventarios en linea.<br><br>" +
                "<b>Folio                  :</b> " + inventario.folio + " <br>" +
                "<b>Descripción            :</b> " + inventario.descripcion + " <br>" +
                "<b>Usuario                :</b> " + txtUsuario.getText() + " <br>" +
                "<b>Fecha de creación      :</b> " + Formatter.fechaHoraLarga(inventario.fecha_creacion) + " <br>" +
                "<b>Items                  :</b> " + txtItems.getText() + " <br>" +
                "<b>Cantidad               :</b> " + txtCantidad.getText() + " <br>");
        task.adjuntados.add(ReportesCsv.inventario(inventario.id));
        task.adjuntados.add(ReportesCsv.inventarioConceptos(inventario.id));
        task.adjuntados.add(new ReporteTxtInv(inventario.id));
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
