/*
 * Records a warehouse entry or exit (a folio) as a list of product codes and quantities, or shows
 * a saved folio read-only. Codes can come from the scan key listener, the camera scanner, the
 * product catalog, the keypad screen or an imported CSV file. Each one ends in sumarItem or
 * modificarItem, which pass the new quantity through execSiHayExistencias before changing the list
 * adapter. The adapter is the shared state: its observer keeps the item count and total current,
 * and TaskSave writes the folio and its movements from it in one transaction. After saving, the
 * activity opens the report and closes.
 */
package com.belviria.movil.movilpost.app.es;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Calculadora;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.app.prod.ProductoListAct;
import com.belviria.movil.movilpost.components.Dialogs;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.components.list.AlmacenMovimientoList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.CSVRecords;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Sonidos;
import com.belviria.movil.movilpost.utils.barcode.CodigoSplit;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import juno.concurrent.AbstractAsync;
import juno.util.Convert;
import juno.util.Strings;
import juno.util.Validate;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Handles tap and long-press on the list itself; onCreate registers these listeners, and every
 * call to setEnabled sets them to null.
 */
public class ESMovimientoAct extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "ESMovimientoAct";
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
     * must stay distinct.
     */
    public static final int REQUEST_CODE_SCAN = 101;
    public static final int REQUEST_CODE_UPDATE_LIST = 7;
    public static final int REQUEST_CODE_TECLADO = 234;
    public static final int REQUEST_CODE_CAT = 700;
    public static final int REQUEST_CODE_IMPORT_FILE = 132;
    /**
     * Shared configuration; its flags are read each time a code is processed, and the menu toggles
     * write and save them.
     */
    Conf settings = Conf.inst;
    /**
     * False while a saved folio is shown or a save is running; onPrepareOptionsMenu and regresar
     * depend on it.
     */
    boolean enabled = true;

    LinearLayout linearLayout;
    TextView txtItems, txtTotal;
    EditText txtCodigo;
    ListView listView;
    LinearLayout content_button;
    Button btnSave, btnPrint;
    FloatingActionButton btnNext;

    Almacen almacen;
    AlmacenFolio folio;
    AlmacenMovimientoList listAdapter;
    ScanKeyListener keyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_movimiento);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtCodigo = findViewById(R.id.editCodigo);
        // readListener is a field initializer, so it already exists when onCreate runs and can be
        // passed here.
        keyListener = ScanKeyListener.of(txtCodigo, readListener);
        linearLayout = findViewById(R.id.linearLayout);
        txtItems = findViewById(R.id.txtItems);
        txtTotal = findViewById(R.id.txtTotal);
        content_button = findViewById(R.id.content_button);
        btnSave = findViewById(R.id.btnSave);
        btnPrint = findViewById(R.id.btnPrint);
        btnNext = findViewById(R.id.fab);

        listAdapter = new AlmacenMovimientoList(this);
        // Registered before the adapter is attached, so every notifyDataSetChanged refreshes the
        // count and total labels.
        listAdapter.registerDataSetObserver(observadorCantidades);
        listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without the extra, the lookup uses id 0; when it finds nothing, a new folio is built
        // from the intent's operacion.
        long id_almacen_folio = getIntent().getLongExtra("id_almacen_folio", 0);
        folio = AlmacenFolio.dao().findById(id_almacen_folio);
        // Si encontro el registro
        if (folio != null) {
            // A stored folio only shows its movements, with input disabled, and the license is
            // checked only on this path.
            setEnabled(false);
            listAdapter.setItems(folio.movimientos());
            validarLicencia();
        } else {
            folio = new AlmacenFolio();
            folio.operacion = getIntent().getStringExtra("operacion");
        }

        // Only ENTRADA and SALIDA are accepted; any other operacion, including null, closes the
        // activity before almacen is loaded.
        if (Validate.eq(folio.operacion, AlmacenFolio.ENTRADA)) {
            content_button.setBackgroundResource(R.color.colorInAccent);
        } else if (Validate.eq(folio.operacion, AlmacenFolio.SALIDA)) {
            content_button.setBackgroundColor(Color.parseColor("#B93221"));
        } else {
            Log.e(TAG, "Operación no es valida");
            finish();
            return;
        }

        // The intent extra takes precedence; a saved folio otherwise reuses its own id_almacen as
        // the default.
        long id_almacen = getIntent().getLongExtra("id_almacen", folio.id_almacen);
        almacen = Almacen.dao().findById(id_almacen);
        // No encontro el registro
        if (almacen == null) {
            Log.e(TAG, "No se encontró el registro con el id = " + id_almacen);
            finish();
            return;
        }

        // A folio with id 15 and operacion ENTRADA gets the title "Folio: 15 / ENTRADA"; an id of
        // 0 or less shows only the operacion.
        getSupportActionBar().setTitle((folio.id > 0 ? "Folio: " + folio.id + " / " : "") + folio.operacion);
        getSupportActionBar().setSubtitle(almacen.nombre);
        // Sets the operacion on the adapter after the folio is resolved.
        listAdapter.setOperacion(folio.operacion);
    }

    final ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String texto) {
            procesarCodigo(texto);
        }
    };

    /**
     * Shows the license screen and closes this activity when the key is not active.
     */
    void validarLicencia() {
        KeyGen keygen = KeyGen.get();
        if (!keygen.llave_activa()) {
            Licencia.show(this);
            finish();
        }
    }

    /**
     * Toggles the scanner SDK and input controls together; the next button appears only when input
     * is off, and invalidateOptionsMenu re-runs onPrepareOptionsMenu.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            keyListener.activarSdk();
        } else {
            keyListener.desactivarSdk();
        }

        linearLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        btnSave.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnPrint.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnNext.setVisibility(enabled ? View.GONE : View.VISIBLE);
        invalidateOptionsMenu();
    }

    void limpiarCodigo() {
        keyListener.limpiarEditText();
    }

    /**
     * Envia el código a sumar, restar borrar o editar
     */
    void procesarCodigo(String texto) {
        // Blank or whitespace-only text marks the field with an error; otherwise the code is split
        // into code and quantity, depending on es_con_cod_cant.
        String codigo = Strings.trim(texto);
        if (Strings.isEmpty(codigo)) {
            txtCodigo.setError(getString(R.string.input_required_Field));
            return;
        }
        procesarCodigo(CodigoSplit.cantOf(codigo, settings.es_con_cod_cant));
    }

    void procesarCodigo(CodigoSplit.Cant codcant) {
        // No existe el código cargar y guardar en cátalogo
        if (settings.es_abrir_cat && !Producto.existeCodigo(codcant.codigo())) {
            abrirCatalogo();
            // Limpiar el código
            limpiarCodigo();
            return;
        }

        // Abre la calculadora
        if (settings.es_con_teclado) {
            // Abrir teclado
            Intent intent = Calculadora.inventario(this);
            intent.putExtra("codigo", codcant.codigo());
            // The keypad starts at 0.0 when the scan carried no quantity, while the direct path
            // below adds 1.0 for each plain scan.
            intent.putExtra("cantidad", codcant.cantidad(0.0));
            intent.putExtra("es-sumar", true);
            startActivityForResult(intent, REQUEST_CODE_TECLADO);
        } else {
            // Seleccionar item
            sumarItem(codcant.codigo(), codcant.cantidad(1.0));
        }
    }

    /**
     * Builds an unsaved movement named after the product's descripcion; quantity is not set here,
     * so callers add to the item's initial value.
     */
    private AlmacenMovimiento newAlmacenMovimiento(String codigo) {
        Producto producto = Producto.obtenerPorCodigo(codigo, false);
        AlmacenMovimiento item = new AlmacenMovimiento();
        item.codigo = codigo;
        item.nombre = producto.descripcion;
        return item;
    }

    /**
     * Linear search by exact code. sumarItem reuses a found entry, so codes added through it
     * appear once.
     */
    private AlmacenMovimiento getAlmacenMovimiento(String codigo) {
        for (AlmacenMovimiento item : listAdapter) {
            if (item.codigo.equals(codigo)) {
                return item;
            }
        }
        return null;
    }

    private void sumarItem(String codigo, final double cantidad) {
        // The code is trimmed for the lookup and the new item, but the stock check below receives
        // codigo as given.
        AlmacenMovimiento encontrado = getAlmacenMovimiento(codigo.trim());
        boolean es_nuevo = (encontrado == null);
        if (es_nuevo) {
            encontrado = newAlmacenMovimiento(codigo.trim());
        }
        final AlmacenMovimiento item = encontrado;

        // The check uses the running total: an item holding 3, with folio.cant(2) giving 2, is
        // checked and stored as 5.
        final double nueva_cantidad = item.cantidad + folio.cant(cantidad);
        // The list changes only inside success, so a cancelled stock warning leaves it untouched
        // and a new item is never added.
        execSiHayExistencias(codigo, nueva_cantidad, new PrepareAction() {
            @Override
            void success() {
                item.cantidad = nueva_cantidad;
                // Removing then re-inserting at 0 moves the edited item to the top, and
                // refrescarLista scrolls there and updates the totals.
                listAdapter.removeItem(item);
                listAdapter.addItem(0, item);
                limpiarCodigo();
                refrescarLista();
            }
        });
    }

    /**
     * Replaces the quantity instead of adding to it; a code no longer in the list is ignored.
     */
    private void modificarItem(String codigo, final double cantidad) {
        final AlmacenMovimiento item = getAlmacenMovimiento(codigo.trim());
        final double nueva_cantidad = folio.cant(cantidad);
        if (item == null) return;
        execSiHayExistencias(codigo, nueva_cantidad, new PrepareAction() {
            @Override
            void success() {
                item.cantidad = nueva_cantidad;
                listAdapter.removeItem(item);
                listAdapter.addItem(0, item);
                limpiarCodigo();
                refrescarLista();
            }
        });
    }

    /**
     * A quantity of 0 or more always passes. A negative one passes only when stock covers its
     * absolute value: -5 against 3 in stock shows the warning with 3.
     */
    private void execSiHayExistencias(String codigo, double cantidad, PrepareAction action) {
        // With no almacen, the change is applied without consulting stock.
        if (almacen == null) {
            action.success();
            return;
        }

        ProductoExistencia prod = ProductoExistencia.existencia(almacen.id, codigo);
        boolean isExistencia = cantidad >= 0 || prod.existencias >= Math.abs(cantidad);
        if (isExistencia) {
            action.success();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Sin existencias")
                .setCancelable(false)
                .setMessage("El código '" + codigo + "' tiene '" + Formatter.fnum(prod.existencias) + "' existencias.")
                .setNegativeButton(R.string.action_cancel, (d, w) -> action.error());
        // With es_valid_existencia on, only Cancel is offered, so the change is refused; otherwise
        // Aceptar applies it anyway.
        if (!settings.es_valid_existencia) {
            builder.setPositiveButton(R.string.action_aceptar, (d, w) -> action.success());
        }
        Sonidos.getSonidos().warning();
        Dialogs.show(this, builder.create());
    }

    public void btnBuscar_click(View view) {
        abrirCatalogo();
    }

    /**
     * Refuses an empty list, disables input so nothing changes during the save, then saves without
     * printing.
     */
    public void btnSave_click(View view) {
        if (isInputValid()) {
            setEnabled(false);
            Log.d(TAG, "btnSave_click");
            TaskSave task = new TaskSave(this);
            task.print = false;
            task.execute();
        }
    }

    /**
     * Same as btnSave_click, but the report opened after saving is asked to print.
     */
    public void btnPrint_click(View view) {
        if (isInputValid()) {
            setEnabled(false);
            Log.d(TAG, "btnPrint_click");
            TaskSave task = new TaskSave(this);
            task.print = true;
            task.execute();
        }
    }

    /**
     * Saves the folio in the background; print is passed on to the report opened on success.
     */
    class TaskSave extends MTask<Boolean> {
        boolean print;

        TaskSave(Activity activity) {
            super(activity);
            dialog.setTitle("Guardando registros");
            dialog.setMessage("Cargando...");
        }

        @Override
        public Boolean doInBackground() throws Exception {
            // If endTransaction runs before setTransactionSuccessful, SQLite rolls back, so a
            // failure stores no part of the folio.
            SQLiteDatabase db = AlmacenFolio.dao().db().getWritableDatabase();
            try {
                db.beginTransaction();
                // These fields must be set before the insert, because the stored row takes them
                // from the folio object.
                folio.id_almacen = almacen.id;
                folio.id_dispositivo = AppPref.get().deviceId();
                folio.id_usuario_creo = Usuario.session().id;
                // The folio row is inserted before its movements are created from the list, in one
                // transaction: an error stores neither and reaches onFailure.
                AlmacenFolio.dao().insert(folio);
                folio.crearMovimientos(listAdapter);
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            setEnabled(true);
        }

        @Override
        public void onResponse(Boolean ok) throws Exception {
            // Opens the report with folio.id after the insert, then closes the editor so the saved
            // folio cannot be saved again from here.
            dialog.dismiss();
            if (ok) {
                AndroidUtils.showLongToast("Operación completada");
                abrirReporte(print);
                finish();
            }
        }
    }

    /**
     * Visible only while input is disabled; opens the report for the shown folio without printing.
     */
    public void btnNext_click(View view) {
        abrirReporte(false);
    }

    /**
     * The only check before saving is that the list is not empty; the error is shown on the code
     * field.
     */
    public boolean isInputValid() {
        if (listAdapter.isEmpty()) {
            txtCodigo.setError("La lista está vacía");
            return false;
        }
        return true;
    }

    public void imprimir() {
        finish();
    }

    /**
     * Selecting position 0 keeps the newest item in view; the notify also fires
     * observadorCantidades.
     */
    void refrescarLista() {
        listView.setSelection(0);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the label values from the adapter on each change, so they always reflect the
     * whole list.
     */
    final DataSetObserver observadorCantidades = new DataSetObserver() {
        @Override
        public void onChanged() {
            txtItems.setText(Integer.toString(listAdapter.getCount()));
            txtTotal.setText(Formatter.fnum(listAdapter.totalCantidad()));
        }
    };

    /**
     * Base for the background tasks: it shows a progress dialog that cannot be dismissed by the
     * user, unless the activity is already finishing.
     */
    abstract class MTask<T> extends AbstractAsync<T> {
        Activity activity;
        ProgressDialog dialog;

        MTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity);
            this.dialog.setCancelable(false);
        }

        @Override
        public void execute() {
            if (!activity.isFinishing()) dialog.show();
            super.execute();
        }

        /**
         * Routes the text through AbstractAsync.delivery instead of setting it on the dialog
         * directly from doInBackground.
         */
        void msg(CharSequence message) {
            delivery(() -> dialog.setMessage(message));
        }

        @Override
        public void onFailure(Exception e) {
            dialog.dismiss();
            AlertDialog d = new AlertDialog.Builder(ESMovimientoAct.this)
                    .setTitle("Error").setMessage(e.getMessage())
                    .setCancelable(false).setNegativeButton(R.string.action_aceptar, null)
                    .create();
            Dialogs.show(ESMovimientoAct.this, d);
        }
    }

    /*
     * Eliminar
     * Editar cantidad
     * Copiar al porta papeles
     */
    private void editarCantidad(AlmacenMovimiento item) {
        Intent intent = Calculadora.inventario(this);
        intent.putExtra("codigo", item.codigo);
        intent.putExtra("cantidad", item.cantidad);
        intent.putExtra("es-sumar", false);
        startActivityForResult(intent, REQUEST_CODE_TECLADO);
    }

    /**
     * Asks for confirmation, then removes the first item with this code; a cancelled dialog leaves
     * the list unchanged.
     */
    void eliminaItem(String codigo) {
        new AlertDialog.Builder(this).setTitle("Eliminar").setIcon(R.drawable.ic_action_delete_dark)
                .setMessage("¿Desea eliminar el registró '" + codigo + "'?")
                // Positive Button
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    for (AlmacenMovimiento item : listAdapter) {
                        if (item.codigo.equals(codigo)) {
                            listAdapter.removeItem(item);
                            limpiarCodigo();
                            refrescarLista();
                            break;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap edits the quantity of that row.
        AlmacenMovimiento item = (AlmacenMovimiento) parent.getItemAtPosition(position);
        editarCantidad(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AlmacenMovimiento item = (AlmacenMovimiento) parent.getItemAtPosition(position);
        Map<Integer, String> items = new LinkedHashMap<>();
        items.put(1, "Copiar código a porta papeles");
        items.put(4, "Editar cantidad");
        items.put(3, "Eliminar");

        Integer[] values = items.keySet().toArray(new Integer[0]);
        String[] titles = items.values().toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_caja_amarillo).setTitle(item.codigo)
                .setItems(titles, (dialog, which) -> {
                    switch (values[which]) {
                        case 1:
                            AndroidUtils.copiarEnPortapapeles(item.codigo);
                            break;
                        case 3:
                            eliminaItem(item.codigo);
                            break;
                        case 4:
                            editarCantidad(item);
                            break;
                    }
                });
        builder.create().show();
        // Returning true consumes the long press, so no tap is handled for it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Modificar en inventario
                case REQUEST_CODE_UPDATE_LIST:
                    refrescarLista();
                    break;
                // Resultado del formulario de teclado
                case REQUEST_CODE_TECLADO:
                    String codigo = intent.getStringExtra("codigo");
                    double cantidad = intent.getDoubleExtra("cantidad", 0);
                    boolean es_sumar = intent.getBooleanExtra("es-sumar", true);
                    // A keypad result of 0 asks to delete the item, whether the keypad was opened
                    // to add or to edit.
                    if (cantidad == 0) {
                        eliminaItem(codigo);
                    } else if (es_sumar) {
                        sumarItem(codigo, cantidad);
                    } else {
                        modificarItem(codigo, cantidad);
                    }
                    break;
                // Resultado del código de barras con la cámara
                case REQUEST_CODE_SCAN:
                    String texto = intent.getStringExtra("SCAN_RESULT");
                    // The scanned text is shown in the field before it is processed, so a later
                    // catalog search uses it as the query.
                    txtCodigo.setText(texto);
                    procesarCodigo(texto);
                    break;
                // Resultado del catalogo
                case REQUEST_CODE_CAT:
                    texto = intent.getStringExtra("codigo");
                    txtCodigo.setText(texto);
                    procesarCodigo(texto);
                    break;
                case REQUEST_CODE_IMPORT_FILE:
                    // Runs only when the file picker returns OK; the chosen Uri is read in the
                    // background.
                    readAsyncFile(intent);
                    break;
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow, which onOptionsItemSelected sends to regresar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_es_movimiento, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Input actions show only while enabled; print shows only for a saved or read-only folio.
        menu.findItem(R.id.action_scan).setVisible(enabled);
        menu.findItem(R.id.action_import_file).setVisible(enabled);
        menu.findItem(R.id.action_print).setVisible(!enabled);

        MenuItem item = menu.findItem(R.id.action_abrir_teclado);
        // Check marks mirror the shared settings each time the menu is prepared.
        item.setChecked(settings.es_con_teclado);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_cod_cant);
        item.setChecked(settings.es_con_cod_cant);
        item.setVisible(enabled);

        item = menu.findItem(R.id.action_abrir_cat);
        item.setChecked(settings.es_abrir_cat);
        item.setVisible(enabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_scan:
                escanearConCamara();
                return true;
            case R.id.action_import_file:
                pre_importar_archivo();
                return true;
            case R.id.action_print:
                abrirReporte(true);
                return true;
            case R.id.action_abrir_teclado:
                // Each toggle flips the check mark, stores it in the shared settings and returns
                // the result of saving them.
                boolean nuevo = !item.isChecked();
                item.setChecked(nuevo);
                settings.es_con_teclado = nuevo;
                return settings.guardar();
            case R.id.action_cod_cant:
                nuevo = !item.isChecked();
                item.setChecked(nuevo);
                settings.es_con_cod_cant = nuevo;
                return settings.guardar();
            case R.id.action_abrir_cat:
                nuevo = !item.isChecked();
                item.setChecked(nuevo);
                settings.es_abrir_cat = nuevo;
                return settings.guardar();
            case android.R.id.home:
                regresar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves at once when there is nothing unsaved; otherwise asks first, because the list is lost
     * on finish.
     */
    private void regresar() {
        if (listAdapter.isEmpty() || !enabled) {
            finish();
        } else {
            Dialogs.show(this,
                    new AlertDialog.Builder(this).setTitle("Confirmar")
                            .setMessage("¿Desea regresar al menú anterior?\n" + "No se guardara el movimiento.")
                            .setPositiveButton(R.string.action_aceptar, (d, w) -> {
                                finish();
                            })
                            .setNegativeButton(R.string.action_cancel, null).create());
        }

    }

    /**
     * The report screen receives only the folio id and the print flag.
     */
    void abrirReporte(boolean print) {
        Intent intent = new Intent(this, ESMovimientoRepAct.class);
        intent.putExtra("id_almacen_folio", folio.id);
        intent.putExtra("print", print);
        startActivity(intent);
    }

    void escanearConCamara() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        // The scanner's result returns through onActivityResult as the SCAN_RESULT extra.
        Intent intent = intentIntegrator.createScanIntent();
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    void abrirCatalogo() {
        Intent intent = new Intent(getApplicationContext(), ProductoListAct.class);
        // The catalog opens filtered by whatever is currently in the code field.
        intent.putExtra("query", txtCodigo.getText().toString());
        startActivityForResult(intent, REQUEST_CODE_CAT);
    }

    public void importar_archivo() {
        // Any MIME type is allowed; the CSV columns are checked only when the file is read.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent = Intent.createChooser(intent, "Seleccionar archivo .CSV o .TXT");
        startActivityForResult(intent, REQUEST_CODE_IMPORT_FILE);
    }

    /**
     * Shows the required format, a comma-separated file with CODIGO and CANTIDAD headers, before
     * opening the picker.
     */
    private void pre_importar_archivo() {
        Dialogs.show(this,
                new AlertDialog.Builder(this)
                        .setTitle("Aviso")
                        .setMessage(Html.fromHtml("Instrucciones para importar el archivo de carga. " +
                                "<br><br>El archivo deberá estar en formato <i>separado por comas</i> con la extension <b>.CSV</b> o <b>.TXT</b> " +
                                "<br><br>El archivo deberá contener los columnas " +
                                "<b>CODIGO, CANTIDAD</b> (El nombre de las columnas es obligatorio)."))
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_aceptar, (d, w) -> {
                            importar_archivo();
                        })
                        .setNegativeButton(R.string.action_cancel, null)
                        .create());
    }

    private void readAsyncFile(Intent intent) {
        Log.d(TAG, "readAsyncFile");
        TaskReadFile task = new TaskReadFile(this);
        // The Uri from the picker is stored on the task before execute, because doInBackground
        // reads it.
        task.data = intent.getData();
        task.execute();
    }

    class TaskReadFile extends MTask<Collection<AlmacenMovimiento>> {
        Uri data;
        /**
         * The progress dialog's Cancel button cancels the task and closes the dialog.
         */
        DialogInterface.OnClickListener listener = (d, w) -> {
            cancel(true);
            d.dismiss();
        };

        TaskReadFile(Activity activity) {
            super(activity);
            dialog.setTitle("Cargando registros");
            dialog.setMessage("Cargando...");
            dialog.setButton("Cancel", listener);
        }

        @Override
        public Collection<AlmacenMovimiento> doInBackground() throws Exception {
            // Rows are merged by trimmed code: rows "A,2" and "A,3" give one item whose quantity
            // grows by folio.cant(2) and then by folio.cant(3). HashMap order is not file order.
            final Map<String, AlmacenMovimiento> items_map = new HashMap<>();
            // try-with-resources closes the stream whether parsing completes or fails.
            try (InputStream is = getContentResolver().openInputStream(data)) {
                CSVParser records = CSVRecords.records(is);
                // Checks the header names before any row is read.
                CSVRecords.validColumns(records, "CODIGO", "CANTIDAD");
                for (CSVRecord record : records) {
                    String codigo = Strings.trim(record.get("CODIGO"));
                    double cantidad = Convert.toDouble(record.get("CANTIDAD"));
                    AlmacenMovimiento item = items_map.get(codigo);
                    msg("Cargando " + codigo);
                    if (item == null) {
                        item = newAlmacenMovimiento(codigo);
                    }
                    // Imported quantities are added here without the existencias check that
                    // sumarItem applies.
                    item.cantidad += folio.cant(cantidad);
                    items_map.put(codigo, item);
                }
            }
            return items_map.values();
        }

        @Override
        public void onResponse(Collection<AlmacenMovimiento> items) throws Exception {
            dialog.dismiss();
            // Hands all merged items to the adapter in one call.
            listAdapter.setItems(items);
            Log.e(TAG, items.toString());
        }
    }

    /**
     * Callback for execSiHayExistencias: success applies the change, and error, used by the
     * warning's Cancel button, by default only clears the code field.
     */
    abstract class PrepareAction {
        abstract void success();

        void error(){
            limpiarCodigo();
        }
    }
}
