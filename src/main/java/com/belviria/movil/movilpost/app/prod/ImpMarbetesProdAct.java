/*
 * Looks up a product from a typed, scanned or chosen code, shows its regular or offer price, and
 * prints label copies for it through the file passed in the "pathname" extra. A code reaches
 * buscarProducto by three paths: the ScanKeyListener on the search field, the code returned by
 * ProductoListAct, or the camera scan result. Each path clears the screen with limpiar before
 * filling it through setCatalogo and oferta. The field id keeps the shown product across
 * recreation, controls the clean menu item and is what imprimir reloads. A print failure offers
 * the printer settings screen, and an OK result from that screen retries imprimir.
 */
package com.belviria.movil.movilpost.app.prod;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.Sonidos;
import com.belviria.movil.movilpost.utils.barcode.CodigoSplit;
import com.belviria.movil.movilpost.utils.printer.MarbeteTask;

import java.io.File;

import juno.util.Convert;
import juno.util.Strings;

public class ImpMarbetesProdAct extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "ImpMarbetesProdAct";
    /**
     * These request codes tell apart the three results that onActivityResult handles.
     */
    public static final int REQUEST_CODE_CAT = 700;
    public static final int REQUEST_CODE_PRINT = 235;
    public static final int REQUEST_CODE_SCAN = 101;

    EditText codigoBuscar;
    TextView txtCodigo;
    TextView lblOferta;
    TextView txtOfertaPrecio;
    TextView txtProducto;
    TextView txtObs;
    TextView lblAntes;
    TextView txtPrecio;
    TextView txtUnidad;
    TextView txtUbicacion;
    EditText editCopias;
    TextView lblNoEncontrado;
    TextView lblAlert;
    ViewGroup layoutBody;
    View btnImprimir;
    ImageView empty;
    /**
     * Database id of the shown product, or 0 for none; onCreateOptionsMenu shows the clean item
     * only when it is above 0.
     */
    long id;
    /**
     * Set once in onPostCreate and handed to every Marbeta print task.
     */
    File pathname;
    /**
     * esOferta records the last mode passed to oferta; limpiar resets realOferta and realPrecio to
     * 0.
     */
    boolean esOferta;
    double realOferta, realPrecio;
    String codigoInt = "";

    ScanKeyListener keyListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imp_marbetes_prod);
        setSupportActionBar(findViewById(R.id.toolbar));

        codigoBuscar = findViewById(R.id.editCodigo);
        // Binds readListener to the search field, so text read there goes to buscarProducto.
        keyListener = ScanKeyListener.of(codigoBuscar, readListener);
        Button btnBuscar = findViewById(R.id.btnBuscar);
        // This button is the only view using the activity's onClick, which opens the product list.
        btnBuscar.setOnClickListener(this);

        layoutBody = findViewById(R.id.constraintLayout);
        lblNoEncontrado = findViewById(R.id.lblNoEncontrado);
        empty = findViewById(R.id.empty);
        lblAlert = findViewById(R.id.lblAlert);
        txtCodigo = findViewById(R.id.txtCodigo);
        lblOferta = findViewById(R.id.lblOferta);
        txtOfertaPrecio = findViewById(R.id.txtOfertaPrecio);
        txtProducto = findViewById(R.id.txtProducto);
        txtObs = findViewById(R.id.txtObs);
        lblAntes = findViewById(R.id.lblAntes);
        txtPrecio = findViewById(R.id.txtPrecio);
        txtUnidad = findViewById(R.id.txtUnidad);
        txtUbicacion = findViewById(R.id.txtUbicacion);
        editCopias = findViewById(R.id.editCopias);

        btnImprimir = findViewById(R.id.fab);
        btnImprimir.setOnClickListener(v -> imprimir());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // limpiar has to run before the saved id is restored, because it sets id to 0.
        limpiar(true);
        // The launching intent must carry "pathname"; new File(null) throws NullPointerException.
        pathname = new File(getIntent().getStringExtra("pathname"));
        getSupportActionBar().setSubtitle(pathname.getName());
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("id");
            // Only the id is saved in the bundle, so the product is reloaded from storage, and
            // setCatalogo runs only if the product still exists.
            Producto catalogo = Producto.obtenerPorId(id);
            if (catalogo != null) setCatalogo(catalogo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("id", id);
        super.onSaveInstanceState(outState);
    }

    /**
     * texto decides whether the search text is erased too. The remaining steps hide the product
     * panel, alert, copies and print button, show the empty image, and zero the id and prices.
     */
    private void limpiar(boolean texto) {
        if (texto) codigoBuscar.setText("");
        codigoBuscar.requestFocus();
        layoutBody.setVisibility(View.GONE);
        lblNoEncontrado.setVisibility(View.GONE);
        lblAlert.setVisibility(View.GONE);
        editCopias.setVisibility(View.GONE);
        btnImprimir.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
        id = 0;
        txtCodigo.setText("");
        codigoInt = "";
        txtOfertaPrecio.setText("");
        txtProducto.setText("");
        txtPrecio.setText("");
        lblOferta.setText("");
        txtUnidad.setText("");
        txtUbicacion.setText("");
        realOferta = 0d;
        realPrecio = 0d;
        // Rebuilds the menu so the clean item disappears now that id is 0.
        invalidateOptionsMenu();
        AndroidUtils.ocultarTecladoVirtual(codigoBuscar);
    }

    private void setCatalogo(Producto cat) {
        id = cat.id;
        txtCodigo.setText(cat.codigo);
        codigoInt = cat.codigo_interno;
        txtProducto.setText(cat.descripcion);
        txtObs.setText(cat.observacion);
        txtUnidad.setText(cat.unidad);
        txtUbicacion.setText(cat.ubicacion);
        // With an offer, the large price field shows the offer and txtPrecio shows the regular
        // price under "Antes". Without one, the large field shows the regular price and txtPrecio
        // is blanked.
        if (cat.tieneOferta()) {
            txtOfertaPrecio.setText(Formatter.fmoneda(cat.oferta));
            txtPrecio.setText(Formatter.fmoneda(cat.precio));
            oferta(true);
        } else {
            txtOfertaPrecio.setText(Formatter.fmoneda(cat.precio));
            txtPrecio.setText("");
            oferta(false);
        }
        realOferta = cat.oferta;
        realPrecio = cat.precio;
        // id is now set, so the rebuilt menu includes the clean item.
        invalidateOptionsMenu();
    }

    /**
     * Makes the product panel, copies field and print button visible, then switches the label and
     * shows or hides the "Antes" price row.
     */
    private void oferta(boolean esOferta) {
        this.esOferta = esOferta;
        layoutBody.setVisibility(View.VISIBLE);
        editCopias.setVisibility(View.VISIBLE);
        btnImprimir.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        if (esOferta) {
            lblOferta.setText("Oferta:");
            lblAntes.setVisibility(View.VISIBLE);
            txtPrecio.setVisibility(View.VISIBLE);
        } else {
            lblAntes.setVisibility(View.GONE);
            txtPrecio.setVisibility(View.GONE);
            lblOferta.setText("Precio:");
        }
    }

    private void buscarProducto(String codigo) {
        // Splits the read code into the product code and whatever price value
        // CodigoSplit.PrecioVal extracts. This happens before limpiar, which is safe because
        // codigo already holds the text.
        CodigoSplit.PrecioVal catalogoVal = new CodigoSplit.PrecioVal(codigo);
        limpiar(true);
        Producto prod = Producto.obtenerPorCodigo(catalogoVal.codigo(), true);
        if (prod != null) {
            setCatalogo(prod);
            double precioOferta = prod.precio_oferta();
            // precioAsDouble receives the current price. The two values are compared as floats, so
            // tiny double rounding differences do not count as a change. When they differ, the
            // label in hand is out of date: a warning sound plays and lblAlert shows the price
            // read from the code.
            double precio = catalogoVal.precioAsDouble(precioOferta);
            if (((float) precioOferta) != ((float) precio)) {
                Sonidos.getSonidos().warning();
                String msg = Strings.concat("El precio ",
                        "<b>", Formatter.fmoneda(precio), "</b>", " impreso ha cambiado ",
                        "<i>", "favor de reimprimir", "</i>");
                lblAlert.setText(Html.fromHtml(msg));
                lblAlert.setVisibility(View.VISIBLE);
            }
        } else {
            // Refocusing the field lets the next scan go straight into a new search.
            lblNoEncontrado.setVisibility(View.VISIBLE);
            codigoBuscar.requestFocus();
        }
    }

    ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String buffer) {
            // The buffer is trimmed before lookup, so surrounding whitespace from the reader does
            // not break the code match.
            buscarProducto(Strings.trim(buffer));
        }
    };

    @Override
    public void onClick(View v) {
        // The current search text becomes the list's query, and the chosen code comes back under
        // REQUEST_CODE_CAT.
        Intent intent = new Intent(getApplicationContext(), ProductoListAct.class);
        intent.putExtra(ProductoListAct.EXTRA_QUERY, codigoBuscar.getText().toString());
        startActivityForResult(intent, REQUEST_CODE_CAT);
    }

    private void abrirConfiguracionImp() {
        Intent intent = new Intent(getApplicationContext(), ConfImpresoraAct.class);
        intent.putExtra("modoConf", false);
        // An OK result from the settings screen makes onActivityResult call imprimir again.
        startActivityForResult(intent, REQUEST_CODE_PRINT);
    }

    private void imprimir() {
        // The product is fetched again by id rather than reusing the shown text values.
        Marbeta marbetes = new Marbeta(pathname);
        marbetes.setProducto(Producto.obtenerPorId(id));
        // A copies value that converts to 0 is replaced by "1", so the task always receives a
        // count string.
        if (Convert.toInt(editCopias.getText()) == 0) editCopias.setText("1");
        marbetes.copias = editCopias.getText().toString();
        marbetes.execute();
    }

    /**
     * Offset between the view's position and the finger at ACTION_DOWN, so the view moves with the
     * finger without jumping. Example: a view at x=100 touched at rawX=130 gives dX=-30; moving
     * the finger to 200 puts the view at 170.
     */
    private float dX, dY;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dX = view.getX() - motionEvent.getRawX();
                dY = view.getY() - motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                view.setY(motionEvent.getRawY() + dY);
                view.setX(motionEvent.getRawX() + dX);
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Actions other than down, move and up, such as cancel, are left unconsumed.
                return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PRINT && resultCode == RESULT_OK) {
            imprimir();
        } else if (requestCode == REQUEST_CODE_CAT && resultCode == RESULT_OK) {
            buscarProducto(data.getStringExtra("codigo"));
        } else if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            // "SCAN_RESULT" is the extra in which the ZXing scan intent returns the decoded text.
            String contents = data.getStringExtra("SCAN_RESULT");
            txtCodigo.setText(contents);
            buscarProducto(contents);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The clean item (id 10) appears only while a product is shown; the scan item (id 11) is
        // always added.
        if (id > 0) {
            MenuItem itemClean = menu.add(Menu.NONE, 10, Menu.NONE, R.string.action_clean);
            itemClean.setIcon(R.drawable.ic_action_clear_light);
            itemClean.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        MenuItem itemScan = menu.add(Menu.NONE, 11, Menu.NONE, R.string.action_scan);
        itemScan.setIcon(R.drawable.ic_action_camera_light);
        itemScan.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id and shadows the product id field.
        int id = item.getItemId();
        switch (id) {
            case 10: {
                limpiar(true);
                return true;
            }
            case 11: {
                escanearConCamara();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    void escanearConCamara() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Launching the scan intent directly lets its result arrive under this activity's own
        // REQUEST_CODE_SCAN.
        startActivityForResult(integrator.createScanIntent(), REQUEST_CODE_SCAN);
    }

    /**
     * Tarea de impresión de etiquetas
     */
    class Marbeta extends MarbeteTask {
        /**
         * Prints labels for the product set by imprimir, writing through pathname.
         */
        public Marbeta(File pathname) {
            super(pathname);
        }

        /**
         * Shows a toast and refocuses the search field so the next scan is ready, then starts the
         * base task.
         */
        @Override
        public void execute() {
            Toast.makeText(ImpMarbetesProdAct.this.getApplicationContext(), "Imprimiendo Ticket...", Toast.LENGTH_SHORT).show();
            codigoBuscar.requestFocus();
            super.execute();
        }

        /**
         * The base response handling runs first; the success toast appears only when impreso is
         * true.
         */
        @Override
        public void onResponse(Boolean impreso) throws Exception {
            super.onResponse(impreso);
            if (impreso) {
                Toast.makeText(ImpMarbetesProdAct.this.getApplicationContext(), "¡Ticket Impreso!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Shows the error message with a button to open printer settings, from which an OK result
         * retries printing.
         */
        @Override
        public void onFailure(Exception e) {
            AlertDialog alert = new AlertDialog.Builder(ImpMarbetesProdAct.this)
                    .setTitle("Error")
                    .setMessage(e.getMessage())
                    .setPositiveButton(R.string.action_config, (dialog, which) -> abrirConfiguracionImp())
                    .setNegativeButton(R.string.action_cancel, null)
                    .create();
            // No dialog is shown once the activity is finishing, since it has no window to attach
            // to.
            if (!ImpMarbetesProdAct.this.isFinishing()) alert.show();
        }
    }
}
