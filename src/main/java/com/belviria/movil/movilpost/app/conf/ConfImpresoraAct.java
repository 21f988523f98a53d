/*
 * Lets the user choose where and how tickets print, and keeps that choice in SharedPreferences
 * through the nested Prefe singleton. The screen copies Prefe into the form and local fields,
 * lists the paired Bluetooth devices with printers first, and writes everything back to Prefe only
 * when Guardar is pressed. Prefe.getPrinterSocket turns the saved choice into either a file socket
 * or a Bluetooth socket for other code to open. The static notification helpers report prints that
 * went to the print file.
 */
package com.belviria.movil.movilpost.app.conf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.list.BluetoothList;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Archivo;

import java.io.File;
import java.io.IOException;

import juno.util.Strings;

import zaldanor.connection.BluetoothPrinterSocket;
import zaldanor.connection.FileSocket;
import zaldanor.connection.PrinterSocket;

/**
 * Printer settings: the paired Bluetooth device, the printer language, the paper width and the
 * print-to-file option. Opened with "modoConf" false after a print error, it returns RESULT_OK
 * once a printer is saved so the caller prints again.
 */
public class ConfImpresoraAct extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * This request code links the BLUETOOTH_CONNECT request to onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISO_BT = 1;
    /**
     * Both notification helpers post under this one id.
     */
    private static final int NOTIFICACION_ID = 3;

    BluetoothList listAdapter;
    ListView listView;
    TextView txtImpresora, lblVacio;
    RadioGroup rgrupLenguaje, rgrupPulgadas;
    CheckBox chkArchivo;
    /**
     * This is true for ordinary settings. It is false when the screen was opened from a print
     * error, and then a successful save returns RESULT_OK.
     */
    boolean modoConf;
    /**
     * These hold the working selection until guardar copies them into Prefe. Both are null when
     * nothing is stored.
     */
    String direccion, nombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_impresora);
        setSupportActionBar(findViewById(R.id.toolbar));

        txtImpresora = findViewById(R.id.txtImpresora);
        lblVacio = findViewById(R.id.lblVacio);
        rgrupLenguaje = findViewById(R.id.rgrupLenguaje);
        rgrupPulgadas = findViewById(R.id.rgrupPulgadas);
        chkArchivo = findViewById(R.id.chkArchivo);

        listAdapter = new BluetoothList(this);
        listView = findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setEmptyView(lblVacio);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Absent or true: ordinary settings; false: opened from a print error.
        modoConf = getIntent().getBooleanExtra("modoConf", true);
        getSupportActionBar().setSubtitle(R.string.conf_impresora_predeterminada);

        Prefe prefe = Prefe.getInstance();
        // Storage is read again before the form is filled, so the screen shows what is saved.
        prefe.leer();
        direccion = prefe.direccion;
        nombre = prefe.nombre;
        // The saved language is true for ESC/POS; any other value checks ZPL.
        rgrupLenguaje.check(prefe.esEscPos() ? R.id.rbtnEscPos : R.id.rbtnZpl);
        rgrupPulgadas.check(prefe.rgrupPulgadas);
        chkArchivo.setChecked(prefe.archivo);
        mostrarImpresora();

        // From Android 12 the paired devices need BLUETOOTH_CONNECT; the list is loaded again
        // once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISO_BT);
        }
        // The list is loaded right away, even while the permission request is pending. Without the
        // permission, the empty label shows the permission message until the answer arrives.
        cargarDispositivos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISO_BT) {
            // The list is reloaded whatever the answer is. A refusal shows the no-permission
            // message again.
            cargarDispositivos();
        }
    }

    /**
     * Paired devices sorted by name, printers first (the sort is stable).
     */
    void cargarDispositivos() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            lblVacio.setText("Bluetooth no disponible");
            return;
        }
        try {
            // Without the Bluetooth permission, getBondedDevices throws SecurityException, and
            // that is caught here.
            listAdapter.setItems(adapter.getBondedDevices());
        } catch (SecurityException e) {
            lblVacio.setText("Sin permiso para usar Bluetooth");
            return;
        }
        listAdapter.sort();
        // Comparing b to a puts true first. For example, with a printer a and a non-printer b,
        // Boolean.compare(false, true) is negative, so a sorts first.
        listAdapter.sort((a, b) -> Boolean.compare(esImpresora(b), esImpresora(a)));
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The saved address is marked as checked in the list. getAddress is never null for a
            // BluetoothDevice, so a null direccion matches nothing.
            if (listAdapter.getItem(i).getAddress().equals(direccion)) {
                listView.setItemChecked(i, true);
            }
        }
    }

    boolean esImpresora(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // Devices that report no Bluetooth class count as non-printers.
        return bluetoothClass != null && listAdapter.deviceClassIsPrinter(bluetoothClass.getDeviceClass());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = listAdapter.getItem(position);
        direccion = device.getAddress();
        // A device with no name is stored as "Unknown", so the stored name is never empty for a
        // chosen device.
        nombre = Strings.isEmpty(device.getName()) ? "Unknown" : device.getName();
        // Choosing a device means printing to it.
        chkArchivo.setChecked(false);
        mostrarImpresora();
    }

    void mostrarImpresora() {
        if (Strings.isEmpty(direccion)) {
            txtImpresora.setText("Ninguna seleccionada");
        } else {
            txtImpresora.setText(nombre + " (" + direccion + ")");
        }
    }

    /**
     * Stores the settings and refreshes Prefe. Without a device and without print-to-file
     * nothing is saved.
     */
    void guardar() {
        // At least one target is needed: a device, or print-to-file.
        if (!chkArchivo.isChecked() && Strings.isEmpty(direccion)) {
            AndroidUtils.showShortToast("Seleccione una impresora");
            return;
        }
        Prefe prefe = Prefe.getInstance();
        prefe.direccion = direccion;
        prefe.nombre = nombre;
        prefe.escPos = rgrupLenguaje.getCheckedRadioButtonId() == R.id.rbtnEscPos;
        // Any width other than the 3-inch button is saved as 2 inches.
        prefe.rgrupPulgadas = rgrupPulgadas.getCheckedRadioButtonId() == R.id.rbtn3pulgadas
                ? R.id.rbtn3pulgadas : R.id.rbtn2pulgadas;
        prefe.archivo = chkArchivo.isChecked();
        prefe.guardar();
        AndroidUtils.showShortToast("Impresora guardada");
        // In ordinary settings mode no result is set, so the caller gets the default result.
        if (!modoConf) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Item id 0 is the Guardar action that onOptionsItemSelected handles.
        menu.add(0, 0, 0, R.string.action_guardar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: //Guardar
                guardar();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Notifies that a print went to file; tapping it opens the file.
     */
    public static void mostrarNotificacion(File file) {
        App.notifica(NOTIFICACION_ID, notificacion(file).build());
    }

    /**
     * Same as {@link #mostrarNotificacion(File)} with an action that copies the printed text.
     */
    public static void mostrarNotificacion(File file, String content) {
        NotificationCompat.Builder builder = notificacion(file);
        if (content != null) {
            // Without content, the notification is the same as the single-argument form, with no
            // copy action.
            builder.addAction(R.drawable.ic_action_file_dark, "Copiar", App.actionCopiarEnPortapapeles(content));
        }
        App.notifica(NOTIFICACION_ID, builder.build());
    }

    private static NotificationCompat.Builder notificacion(File file) {
        return App.crearNotificacion()
                .setSmallIcon(R.drawable.ic_action_print_light)
                .setContentTitle("Impresión enviada a archivo")
                .setContentText(file.getAbsolutePath())
                .setContentIntent(App.actionAbrirArchivo(file))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
    }

    /**
     * Saved printer settings (SharedPreferences "ConfImpresora"). One instance, loaded on first
     * use and refreshed by the settings screen on save.
     */
    public static class Prefe {
        private static final String TAG = "ConfImpresora";
        /**
         * This is created lazily by getInstance and then shared. guardar on the settings screen
         * mutates it in place, so later readers see the new values.
         */
        private static Prefe instance;

        /** MAC address and name of the paired printer. */
        public String direccion;
        public String nombre;
        /** ESC/POS; false means ZPL (TSPL for rompe filas). */
        public boolean escPos;
        /** Checked RadioButton id: R.id.rbtn2pulgadas or R.id.rbtn3pulgadas. */
        public int rgrupPulgadas;
        /** Print to {@link #archivoImpresion()} instead of the printer. */
        public boolean archivo;

        private Prefe() {
            // The first instance is filled from storage at construction.
            leer();
        }

        public static synchronized Prefe getInstance() {
            if (instance == null) {
                instance = new Prefe();
            }
            return instance;
        }

        /**
         * The width is stored as inches (2 or 3), not as the generated id.
         */
        public void leer() {
            SharedPreferences in = App.getSharedPreferences(TAG);
            direccion = in.getString("direccion", null);
            nombre = in.getString("nombre", null);
            escPos = in.getBoolean("esc_pos", true);
            // Any stored value other than 3 maps to the 2-inch button. The default is 2.
            rgrupPulgadas = in.getInt("pulgadas", 2) == 3 ? R.id.rbtn3pulgadas : R.id.rbtn2pulgadas;
            archivo = in.getBoolean("archivo", false);
        }

        public boolean guardar() {
            // commit writes the values synchronously and returns whether they were stored. The
            // radio id is turned back into 2 or 3 for storage.
            return App.getSharedPreferences(TAG).edit()
                    .putString("direccion", direccion)
                    .putString("nombre", nombre)
                    .putBoolean("esc_pos", escPos)
                    .putInt("pulgadas", rgrupPulgadas == R.id.rbtn3pulgadas ? 3 : 2)
                    .putBoolean("archivo", archivo)
                    .commit();
        }

        public boolean esEscPos() {
            return escPos;
        }

        /**
         * Unopened socket of the chosen printer, or of the print file.
         */
        public PrinterSocket getPrinterSocket() throws Exception {
            // Print-to-file takes priority over a configured device, even when an address is
            // saved.
            if (archivo) {
                return new FileSocket(archivoImpresion());
            }
            // With neither print-to-file nor a device address, an IOException is thrown instead of
            // a socket being returned.
            if (Strings.isEmpty(direccion)) {
                throw new IOException("No hay impresora configurada");
            }
            return new BluetoothPrinterSocket(direccion);
        }

        public static File archivoImpresion() {
            return Archivo.file(Archivo.privateFilesDir(), "impresion.txt");
        }
    }
}
