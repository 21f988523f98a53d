/*
 * Runs the picking screen for one picking. Scanned or typed codes are checked against the expected
 * quantity (pl) of each item, then added to or set on the item's partial, and the list and its
 * totals are refreshed after each change. Codes come from the hardware scanner through
 * ScanKeyListener, the camera scanner, the floating button or the Calculadora keypad, and the
 * first three go through procesarCodigo. validar then sorts a code into unknown, over quantity or
 * accepted, and hands the item to a Valida callback that performs the update. Flags in Conf choose
 * between concept control, keypad entry and direct summing; they are toggled and saved from the
 * options menu. Child screens started with REQUEST_CODE_UPDATE_LIST reload the list when they
 * return OK.
 */
package com.belviria.movil.movilpost.app.pick;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Calculadora;
import com.belviria.movil.movilpost.components.Dialogs;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.components.TextWatcherButton;
import com.belviria.movil.movilpost.components.list.PickItemList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingConcepto;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.Sonidos;
import com.belviria.movil.movilpost.utils.barcode.CodigoSplit;

import java.util.LinkedHashMap;
import java.util.Map;

import juno.util.Convert;
import juno.util.Strings;

public class PickItemsAct
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    public static final String TAG = PickItemsAct.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell the camera scanner, the keypad and the
     * list-changing child screens apart.
     */
    public static final int REQUEST_CODE_SCAN          = 101;
    public static final int REQUEST_CODE_TECLADO       = 234;
    public static final int REQUEST_CODE_UPDATE_LIST   = 7;

// region Views Globales
    final Conf settings = Conf.inst;
    ScanKeyListener keyListener;
    PickItemList listAdapter;
    FloatingActionButton fb;
    TextWatcherButton watcher;
    Picking picking;
    EditText txtCodigo;
    TextView txtItems,
            txtPL,
            txtParcial;

    /**
     * Called by ScanKeyListener when a complete code has been read into txtCodigo, so hardware
     * scans follow the same path as a typed code.
     */
    final ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String codigoBarras) {
            procesarCodigo(codigoBarras);
        }
    };

    /**
     * Registered on the adapter in onCreate. Whenever the adapter reports a data change, it
     * rewrites the item count, the scanned-over-expected totals and the partial total.
     */
    final DataSetObserver observadorCantidades = new DataSetObserver() {
        @Override
        public void onChanged() {
            txtItems.setText(Integer.toString(listAdapter.getCount()));
            txtPL.setText(Formatter.fnum(listAdapter.totalEscaneados()) + " / " + Formatter.fnum(listAdapter.totalPL()));
            txtParcial.setText(Formatter.fnum(listAdapter.totalParcial()));
        }
    };
// endregion

// region Override
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fb = findViewById(R.id.fab);
        fb.setOnClickListener(view -> abrirReporteOrGuardarCodigo());
        // The watcher follows txtCodigo's text and tells abrirReporteOrGuardarCodigo whether the
        // floating button should save the typed code or open the report.
        watcher = new TextWatcherButton(fb);

        txtCodigo = findViewById(R.id.editCodigo);
        txtCodigo.addTextChangedListener(watcher);
        keyListener = ScanKeyListener.of(txtCodigo, readListener);

        listAdapter = new PickItemList(this);
        // The observer is registered before the first refrescarLista in onPostCreate, so the
        // totals are filled from the first load onward.
        listAdapter.registerDataSetObserver(observadorCantidades);

        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        txtItems   = findViewById(R.id.txtItems);
        txtPL      = findViewById(R.id.txtPL);
        txtParcial = findViewById(R.id.txtParcial);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final long id = getIntent().getLongExtra("id_picking", 0);
        // Once the picking is loaded, an empty item list opens the QR product import right away,
        // so a picking with no items starts by importing its products.
        if ( (picking = Picking.dao().findById(id)) != null) {
            getSupportActionBar().setSubtitle("Folio: " + picking.folio);
            refrescarLista();
            if (listAdapter.isEmpty()) {
                importarProductosDeQR();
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
        // Clears the code field on every return to the screen, including after the keypad, camera
        // and child screens.
        limpiarCodigo();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_pick_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Concept control takes priority. While it is checked, the keypad option is shown
        // disabled, which matches procesarCodigo checking concept control before keypad mode.
        MenuItem item = menu.findItem(R.id.action_ctrl_serie)
                .setChecked(settings.pick_con_ctrl_concepto);

        menu.findItem(R.id.action_abrir_teclado)
                .setChecked(settings.pick_con_teclado)
                .setEnabled(!item.isChecked());

        menu.findItem(R.id.action_cod_cant)
                .setChecked(settings.pick_con_cod_cant);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_abrir_teclado: {
                // Each toggle flips the check mark, stores the new value in Conf and returns the
                // result of saving as the handled flag.
                boolean b = !item.isChecked();
                item.setChecked(b);
                settings.pick_con_teclado = b;
                return settings.guardar();
            }
            case R.id.action_ctrl_serie: {
                boolean b = !item.isChecked();
                item.setChecked(b);
                settings.pick_con_ctrl_concepto = b;
                return settings.guardar();
            }
            case R.id.action_cod_cant: {
                boolean b = !item.isChecked();
                item.setChecked(b);
                settings.pick_con_cod_cant = b;
                return settings.guardar();
            }
            case R.id.action_scan:
                escanearConCamara();
                return true;
            case R.id.action_imprimir:
                abrirReporte();
                return true;
            case R.id.action_folios:
                abrirFoliosP();
                return true;
            case R.id.action_import_products:
                importarProductosDeQR();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The keypad returns the code, the quantity and whether to add or replace. A missing
        // es-sumar defaults to adding and a missing quantity to 0.
        if (requestCode == REQUEST_CODE_TECLADO && resultCode == RESULT_OK) {
            handleTeclado(data.getStringExtra("codigo"),
                    data.getDoubleExtra("cantidad", 0f),
                    data.getBooleanExtra("es-sumar", true)
            );
        }
        else if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            // The camera result is shown in the code field and then processed exactly like a typed
            // code.
            final String codigo = data.getStringExtra("SCAN_RESULT");
            txtCodigo.setText(codigo);
            procesarCodigo(codigo);
        }
        else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_UPDATE_LIST) {
            // The list is reloaded first so sonarAlCompletar checks completion against fresh
            // totals. data is tested because a child screen may return OK without an intent.
            refrescarLista();
            if (data != null)
                sonarAlCompletar(data.getStringExtra("codigo"));
        }

    }

// endregion

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PickingItem item = (PickingItem) parent.getItemAtPosition(position);
        // Items under concept control open the concept screen. Other items open the keypad
        // preloaded with the current partial and es-sumar false, so the entered value replaces the
        // partial instead of adding to it.
        if (item.ctrl_serie) {
            abrirCtrlConceptos(item.codigo);
        }
        else {
            Intent intent = Calculadora.picking(this)
                    .putExtra("codigo", item.codigo)
                    .putExtra("cantidad", item.parcial)
                    .putExtra("es-sumar", false);
            startActivityForResult(intent, REQUEST_CODE_TECLADO);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final PickingItem item = (PickingItem) parent.getItemAtPosition(position);
        // LinkedHashMap keeps insertion order, so keys[i] and values[i] refer to the same dialog
        // row the user taps; the option labels depend on the item's current ctrl_serie.
        final Map<Integer, String> items = new LinkedHashMap<>();
        items.put(1, "Copiar código a porta papeles");
        items.put(2, item.ctrl_serie ? "Desactivar control de conceptos" : "Activar control de conceptos");
        items.put(3, "Eliminar");
        final Integer[] keys = items.keySet().toArray(new Integer[0]);
        final String[] values = items.values().toArray(new String[0]);

        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(PickItemList.getImageResource(item))
                .setTitle(item.codigo)
                .setItems(values, (DialogInterface dialog, int i) -> {
                    switch (keys[i]) {
                        case 1:
                            AndroidUtils.copiarEnPortapapeles(item.codigo);
                            break;
                        case 2:
                            activarOrDesactivarCtrlConcep(item);
                            break;
                        case 3:
                            eliminaItem(item.codigo);
                            break;
                        default:
                            break;
                    }
                })
                .create()
        ;
        alert.show();
        return true;
    }

// region metodos de codigo
    void abrirReporteOrGuardarCodigo() {
        // isActionSave reflects the watcher's state for the current field text; otherwise the
        // button acts as the report shortcut.
        if (watcher.isActionSave()) {
            procesarCodigo(txtCodigo.getText().toString());
        }
        else {
            abrirReporte();
        }
    }

    /* ------------------------------------------------------------
     |  Funciones que realizan validaciones
     |------------------------------------------------------------
     */
    void limpiarCodigo() {
        keyListener.limpiarEditText();
    }

    void procesarCodigo(String scan) {
        // Trimmed input that is empty only sets an error on the field. Any other input is split by
        // CodigoSplit.cantOf, according to pick_con_cod_cant, into a code and a quantity.
        scan = Strings.trim(scan);
        if (Strings.isEmpty(scan)) {
            txtCodigo.setError("Se requiere el campo");
        }
        else {
            final CodigoSplit.Cant scanCantidad = CodigoSplit.cantOf(scan, settings.pick_con_cod_cant);
            procesarCodigo(scanCantidad);
        }
    }

    void procesarCodigo(final CodigoSplit.Cant scanCantidad) {
        // Order of checks: an item already under concept control, or the global concept setting,
        // goes first. Keypad mode comes next and opens Calculadora with the code's quantity, with
        // 0 as the fallback given to cantidad. Otherwise the code is summed directly with 1 as the
        // fallback, so a plain scan adds one unit.
        if (listAdapter.tieneCtrlSerie(scanCantidad.codigo()) || settings.pick_con_ctrl_concepto) {
            sumarCtrlConceptos(scanCantidad.codigo());
        }
        else if (settings.pick_con_teclado) {
            Intent intent = Calculadora.picking(this)
                    .putExtra("codigo", scanCantidad.codigo())
                    .putExtra("cantidad", scanCantidad.cantidad(0d))
                    .putExtra("es-sumar", true);
            startActivityForResult(intent, REQUEST_CODE_TECLADO);
        }
        else {
            sumarItem(scanCantidad.codigo(), scanCantidad.cantidad(1d));
        }
    }

    void handleTeclado(final String scan, final double scanCantidad, final boolean esSumar) {
        // With pick_admin_teclado on, a keypad result is applied only after the entered password
        // equals psw_admin. A wrong password calls this method again, reopening the prompt with
        // the same values, and cancelling discards the result.
        if (settings.pick_admin_teclado) {
            new Dialogs(this)
                    .title("Admin")
                    .inputPsw("")
                    .onClickListener((dialogs, aceptar) -> {
                        if (aceptar) {
                            String inputstr = Convert.toString(dialogs.getInputStr());
                            if (inputstr.equals(settings.psw_admin))
                                handleTeclado2(scan, scanCantidad, esSumar);
                            else handleTeclado(scan, scanCantidad, esSumar);
                        }
                    })
                    .show()
            ;
        }
        else {
            handleTeclado2(scan, scanCantidad, esSumar);
        }
    }

    void handleTeclado2(final String scan, final double scanCantidad, final boolean esSumar) {
        // es-sumar true comes from a scan in keypad mode and adds to the partial. False comes from
        // tapping an item and replaces the partial.
        if (esSumar) {
            sumarItem(scan, scanCantidad);
        }
        else {
            modificarItem(scan, scanCantidad);
        }
    }

    void sumarItem(final String scan, final double scanCantidad) {
        // The partial is added to: a partial of 3 plus a quantity of 2 saves 5. Saving, clearing
        // the field, reloading and the sound run only after validar accepts the item, either
        // directly or through a dialog's Guardar button.
        validar((item) -> {
            item.parcial += scanCantidad;
            item.guardar();
            limpiarCodigo();
            refrescarLista();
            sonarAlCompletar(scan);
        }, scan, scanCantidad, true);
    }

    void modificarItem(final String scan, final double scanCantidad) {
        // The partial is replaced, and validar is told not to add the already scanned amount when
        // checking the limit: with pl 10, setting the partial to 7 passes even if 8 are already
        // scanned.
        validar((item)-> {
            item.parcial = scanCantidad;
            item.guardar();
            limpiarCodigo();
            refrescarLista();
            sonarAlCompletar(scan);
        }, scan, scanCantidad, false);
    }

    void sumarCtrlConceptos(final String scan) {
        // A one-unit add is validated before the concept screen opens, so scans on this path get
        // the same unknown-code and over-quantity checks. The item itself is not changed here.
        validar(item -> this.abrirCtrlConceptos(scan), scan, 1d, true);
    }

    void abrirCtrlConceptos(final String scan) {
        // The static pickList field hands this activity to PickConceptosAct.
        // REQUEST_CODE_UPDATE_LIST makes the list reload and the completion sound play when that
        // screen returns OK.
        PickConceptosAct.pickList = this;
        final Intent intent = new Intent(getApplicationContext(), PickConceptosAct.class);
        intent.putExtra("id_picking", picking.id);
        intent.putExtra("codigo", scan);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_LIST);
    }

    void sonarAlCompletar(String codigo) {
        Sonidos sonidos = Sonidos.getSonidos();
        // The finish tone for a completed picking wins over the short tone for a completed item.
        // Nothing plays while sounds are disabled.
        if (sonidos.isEnable()) {
            if (listAdapter.pickingCompleto()) {
                sonidos.finishTone();
            }
            else if (listAdapter.itemCompleto(codigo)) {
                sonidos.shortTone();
            }
        }
    }

    /**
     * Callback that validar runs once an item is accepted; each caller supplies its own update.
     */
    interface Valida { void valido(PickingItem item); }

    // FUNCION VITAL PARA EL PICKING
    void validar(final Valida validaPick, final String scan, final double scanCantidad, final boolean sumarAlCantidad){

        // Relies on itemPorCodigo returning an item even for a code not in the picking; an id of 0
        // together with pl 0 marks such a code. Quantities are compared as floats.
        final PickingItem item = picking.itemPorCodigo(scan.trim());
        final float cantidad = (float) item.pl,
                    escaneados = (float) item.escaneados(),
                    nuevaCantidad = (float) scanCantidad;

        // Unknown code: a warning sound and a dialog that cannot be cancelled. Guardar still
        // passes the item to the callback, and Descartar only clears the field.
        if (item.id == 0 && cantidad == 0f) {
            Sonidos.getSonidos().warning();
            final AlertDialog dialog = new AlertDialog.Builder(PickItemsAct.this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_caja_rojo)
                    .setTitle(scan)
                    .setMessage("Código invalido.")
                    .setNegativeButton("Descartar", (di, i) -> limpiarCodigo())
                    .setPositiveButton("Guardar", (dialog1, which) -> validaPick.valido(item))
                    .create()
            ;
            Dialogs.show(PickItemsAct.this, dialog);
        }
        else if ( cantidad < (sumarAlCantidad ? (nuevaCantidad + escaneados) : nuevaCantidad) ) {
            Sonidos.getSonidos().warning();
            final AlertDialog.Builder builder = new AlertDialog.Builder(PickItemsAct.this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_caja_azul)
                    .setTitle(scan)
                    .setMessage("Se excedió la cantidad solicitada.")
                    .setNegativeButton("Descartar", (di, i) -> limpiarCodigo());
            // With pick_bloquear_limit on, only Descartar is offered, so a quantity over the limit
            // cannot be saved.
            if (!settings.pick_bloquear_limit) {
                builder.setPositiveButton("Guardar", (dialog1, which) -> validaPick.valido(item));
            }
            Dialogs.show(PickItemsAct.this, builder.create());
        }
        else {
            validaPick.valido(item);
        }
    }

    void refrescarLista() {
        // Reads the items again from the picking, so changes saved here or in child screens are
        // shown.
        listAdapter.setItems(picking.items());
    }

// endregion

    void eliminaItem(@NonNull final String codigo) {
        // Nothing happens for a code with no row. Items with es above zero, or any item while
        // pick_bloquear_eliminar_item is set, are refused with a toast before the confirmation
        // dialog is shown.
        final PickingItem item = PickingItem.View.obtenerPorCodigo(picking, codigo);
        if (item == null) {
            return;
        }
        if (item.es > 0 || settings.pick_bloquear_eliminar_item) {
            AndroidUtils.showShortToast("No se puede eliminar el codigo " + codigo);
            return;
        }

        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Eliminar")
                .setIcon(android.R.drawable.ic_delete)
                .setMessage("¿Desea eliminar el registró '" + codigo + "'?")
                .setPositiveButton(android.R.string.ok, (di, which) -> {
                            item.delete();
                            limpiarCodigo();
                            refrescarLista();
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alert.show();
    }

    void activarOrDesactivarCtrlConcep(@NonNull final PickingItem item) {
        // Turning concept control on goes through the concept screen. Turning it off needs
        // confirmation, then clears the flag, saves the item and deletes its concepts by item id.
        if (!item.ctrl_serie) {
            abrirCtrlConceptos(item.codigo);
        }
        else {
            final AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Advertencia")
                    .setMessage("Se eliminaran los conceptos\n¿Deseas continuar?")
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_aplicar, (dialog, i) -> {
                        item.ctrl_serie = false;
                        item.update();
                        PickingConcepto.eliminarConceptosItemId(item.id);
                        refrescarLista();
                    })
                    .create()
            ;
            alert.show();
        }
    }

    // region Scaner Y Reporte
    void escanearConCamara() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scan intent is started for result; the scanned text comes back in the SCAN_RESULT
        // extra handled in onActivityResult.
        startActivityForResult(integrator.createScanIntent(), REQUEST_CODE_SCAN);
    }

    private void abrirFoliosP() {
        // Started without a result, so returning from the folio list does not reload this list.
        final Intent intent = new Intent(this, PickFoliosPAct.class);
        intent.putExtra("id_picking", picking.id);
        startActivity(intent);
    }

    void abrirReporte() {
        // Started for result so that an OK return from the report reloads the list.
        final Intent intent = new Intent(this, PickReporteAct.class);
        intent.putExtra("id_picking", picking.id);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_LIST);
    }

    void importarProductosDeQR() {
        // Started for result so that products imported there appear in the list once it returns
        // OK.
        final Intent intent = new Intent(this, PickScanCodAct.class);
        intent.putExtra("id_picking", picking.id);
        startActivityForResult(intent, REQUEST_CODE_UPDATE_LIST);
    }
    // endregion
}
