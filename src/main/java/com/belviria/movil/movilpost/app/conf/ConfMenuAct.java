/*
 * Shows the settings menu as an expandable list whose children carry numeric ids, and routes each
 * child click by id to a toggle, a dialog or another settings screen. onPostCreate fills the
 * groups, choosing full or demo children from the license key, and expands them all. onResume
 * closes the screen without a user session, or sends the user to the license screen when trial use
 * is not allowed. Checkable children flip before the id switch, so each case reads the new state.
 * Clicking a group titled Catálogos enough times adds a hidden database export group.
 */
package com.belviria.movil.movilpost.app.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.drive.GoogleAccountCredential;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.list.ConfExpandableList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Session;
import com.belviria.movil.movilpost.utils.Sonidos;
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ConfMenuAct extends AppCompatActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    public static final String TAG = "ConfMenuAct";
    ConfExpandableList adapter;
    ExpandableListView listView;
    /**
     * Counts clicks on the Catálogos group; the hidden group is added only when it reaches eight.
     */
    int dbExport = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_menu);
        setSupportActionBar(findViewById(R.id.toolbar));

        adapter = new ConfExpandableList(getApplicationContext());

        listView = findViewById(R.id.listView);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session check comes first; each failed check finishes and returns, so the license
        // screen is never started for a missing session.
        if (!Session.has("usuario")) {
            finish();
            return;
        }

        if (!KeyGen.get().puedeProbar()) {
            startActivity(new Intent(getApplicationContext(), Licencia.class));
            finish();
            return;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Read once: when true the real mask and FTP children are added, otherwise demo variants
        // with odd ids that open the license dialog.
        boolean suiteAct = KeyGen.get().llave_activa();

        /**
         * Configuraciones generales
         */
        ConfExpandableList.Group general = new ConfExpandableList.Group(getString(R.string.general));
        general.addChildren(1, getString(R.string.conf_sonidos_activados), Sonidos.getSonidos().isEnable());
        general.addChildren(2, getString(R.string.conf_impresora_predeterminada));
        general.addChildren(3, getString(R.string.conf_control_de_conceptos));
        general.addChildren(4, getString(R.string.conf_escaner_nativo), Conf.inst.scan_nativo);
        adapter.addGroup(general);

        /**
         * Configuraciones rompe filas
         */
        ConfExpandableList.Group captura_qr_rf = new ConfExpandableList.Group(getString(R.string.rompe_filas));
        if (suiteAct) {
            captura_qr_rf.addChildren(10, getString(R.string.conf_mascara_de_captura_cod_qr));
        }else{
            captura_qr_rf.addChildren(11, Html.fromHtml(getString(R.string.conf_mascara_de_captura_cod_qr_demo)));
        }
        adapter.addGroup(captura_qr_rf);

        /**
         * Configuraciones para inventario
         */
        ConfExpandableList.Group captura_qr_inventario = new ConfExpandableList.Group(getString(R.string.inventario));
        if (suiteAct) {
            captura_qr_inventario.addChildren(20, getString(R.string.conf_mascara_de_captura_cod_qr));
            captura_qr_inventario.addChildren(22, getString(R.string.conf_mascara_reporte));
        }else{
            captura_qr_inventario.addChildren(21, Html.fromHtml(getString(R.string.conf_mascara_de_captura_cod_qr_demo)));
            captura_qr_inventario.addChildren(23, Html.fromHtml(getString(R.string.conf_mascara_reporte_demo)));
        }
        adapter.addGroup(captura_qr_inventario);

        /**
         * Configuraciones para picking
         */
        ConfExpandableList.Group captura_qr_pl = new ConfExpandableList.Group(getString(R.string.picking));
        if (suiteAct) {
            captura_qr_pl.addChildren(30, getString(R.string.conf_mascara_de_captura_cod_qr));
        } else {
            captura_qr_pl.addChildren(31, Html.fromHtml(getString(R.string.conf_mascara_de_captura_cod_qr_demo)));
        }
        adapter.addGroup(captura_qr_pl);


        /**
         * Configuraciones para la sincronización de la base de datos
         */
        ConfExpandableList.Group sync_db = new ConfExpandableList.Group(getString(R.string.conf_sync_db));
        // Both branches use id 210, so the click opens the Drive screen whether or not the account
        // is signed in; only the label and icon differ.
        if (GoogleAccountCredential.isLogin(GoogleDriveActivity.KEY)) {
            sync_db.addChildren(210, getString(R.string.conf_google_drive));
        }else{
            sync_db.addChildren(210, getString(R.string.gs_login), R.drawable.common_google_signin_btn_icon_light);
        }
        if (suiteAct) {
            sync_db.addChildren(200, getString(R.string.conf_ftp));
        } else {
            sync_db.addChildren(201, Html.fromHtml(getString(R.string.conf_ftp_demo)));
        }
        adapter.addGroup(sync_db);

        //Expande todos los grupos del listView
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        ConfExpandableList.Child child = (ConfExpandableList.Child) adapter.getChild(groupPosition, childPosition);

        // Flips the stored state and the row's checkbox before the switch, so cases 1 and 4 read
        // the value after the click.
        if (child.getCheckable()) {
            child.doToggle();
            CheckBox checkBox = v.findViewById(R.id.checkBox);
            checkBox.setChecked(child.isChecked());
        }

        // Ids: 1 to 4 general, 10s rompe filas, 20s inventario, 30s picking, 200s sync, 1000s the
        // hidden database group. Every case returns true, so the click is always consumed.
        switch (child.getId()) {
            case 1:
                Sonidos sonidos = Sonidos.getSonidos();
                sonidos.setEnable(child.isChecked());
                if (sonidos.isEnable()) {
                    AndroidUtils.showShortToast("Sonidos activados");
                } else {
                    AndroidUtils.showShortToast("Sonidos desactivados");
                }
                sonidos.shortTone();
                return true;
            case 2:
                startActivity(new Intent(getApplicationContext(), ConfImpresoraAct.class));
                return true;
            case 3:
                preguntarConcepto();
                return true;
            case 4:
                Conf conf = Conf.inst;
                // Written to the shared Conf instance and saved at once, while the screens opened
                // below save on their own.
                conf.scan_nativo = child.isChecked();
                conf.guardar();
                return true;
            case 10:
                startActivity(ConfMascaraCodAct.rompeFilas(getApplicationContext()));
                return true;
            // All demo children share this handler, which shows the license dialog.
            case 11:
            case 21:
            case 23:
            case 31:
                Licencia.show(this);
                return true;
            case 20:
                startActivity(ConfMascaraCodAct.inventario(getApplicationContext()));
                return true;
            case 22:
                // The report screen has no intent builder, so its extra and request code are set
                // here.
                startActivity(new Intent(getApplicationContext(),
                        ConfMascaraReporteAct.class).putExtra(ConfMascaraReporteAct.EXTRA_REQUEST, ConfMascaraReporteAct.REQUEST_INVENTARIO));
                return true;
            case 30:
                startActivity(ConfMascaraCodAct.picking(getApplicationContext()));
                return true;
            case 200:
                startActivity(new Intent(getApplicationContext(), FTPLoginAct.class));
                return true;
            case 201:
                Licencia.show(this);
                return true;
            case 210:
                startActivity(new Intent(getApplicationContext(), GoogleDriveActivity.class));
                return true;
            case 1000://DB EMAIL
                preguntarCorreo();
                return true;
            case 1001:
                exportDatabase();
                return true;
            default:
                AndroidUtils.showShortToast("Opción no disponible.");
                return true;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        ConfExpandableList.Group group = (ConfExpandableList.Group) adapter.getGroup(groupPosition);
        // The counter keeps growing after eight, but the test is equality, so the hidden group is
        // added at most once per activity instance.
        if (group.getTitle().equals("Catálogos")) {
            ++dbExport;
            if (dbExport == 8) {
                Conf.inst.modo_programador = true;
                adapter.addGroup(new ConfExpandableList.Group("Base de datos")
                        .addChildren(1000, "Exportar base de datos por Email")
                        .addChildren(1001, "Exportar base de datos"));
            }
        }
        // Returning false keeps the list's default expand or collapse on group clicks.
        return false;
    }

    void preguntarCorreo(){
        SendEmailAsyncTask emailAsyncTask = new SendEmailAsyncTask(this);
        // The subject carries the current date and time; the file is attached later in the task's
        // doInBackground.
        emailAsyncTask.mail.setSubject("Base de datos => " + Formatter.fechaHoraLarga(new Date()));
        emailAsyncTask.showDialog();
    }

    private void exportDatabase(){
        try {
            // A false return shows nothing; an IOException shows a dialog titled with its class
            // name.
            if (DB.getInstance().exportDatabase()) {
                AndroidUtils.showLongToast("DB Exported!");
            }
        } catch (IOException e) {
            new AlertDialog.Builder(this)
                    .setTitle(e.getClass().getSimpleName())
                    .setMessage(e.getMessage())
                    .create().show();
        }
    }

    /**
     * Linear search returning the first index equal to str, or -1; str must be non-null because
     * its equals is called.
     */
    static int indexOf(String[] strings, String str) {
        for (int i = 0; i < strings.length; i++) {
            if (str.equals(strings[i])) {
                return i;
            }
        }
        return -1;
    }

    private void preguntarConcepto() {

        final String[] opciones = Conf.CONCEPTOS;
        final Conf conf = Conf.inst;

        // A stored concept not in the list preselects the first option.
        int index = indexOf(opciones, conf.concepto);
        if (index == -1) {
            index = 0;
        }

        // Only Aplicar takes the checked option and calls guardar(); Cancelar leaves the concept.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Selecciona el concepto")
                .setSingleChoiceItems(opciones, index, null)
                .setPositiveButton(R.string.action_aplicar, (dialog, which) -> {
                    // Reads the checked row from the dialog's list when Apply is pressed, since
                    // the choice listener is null and nothing tracks the selection while choosing.
                    conf.concepto = opciones[((AlertDialog) dialog).getListView().getCheckedItemPosition()];
                    conf.guardar();
                })
                .setNegativeButton(R.string.action_cancel, null).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class SendEmailAsyncTask extends EmailAsyncTask{
        public SendEmailAsyncTask(Activity context) {
            super(context);
        }
        @Override
        public Boolean doInBackground() throws Exception {
            msg("Generando DB...");
            // Attaches the database file found by Conf.DB_NAME before handing on to the inherited
            // doInBackground, so the mail already carries it.
            File dbFile = ConfMenuAct.this.getDatabasePath(Conf.DB_NAME);
            mail.attachFile(dbFile);
            return super.doInBackground();
        }
    }
}
