/*
 * Prints tickets from the report and sale screens and checks the text sent. Most tests save the
 * file printer and read the file through Impresora.esperarArchivo. Some start with no printer, so
 * the print first fails with the error dialog, and Impresora.configurarTrasError saves the file
 * printer from there and hands the result back. The Bluetooth test instead picks a bonded device
 * in ConfImpresoraAct and collects what the app writes to that device's RFCOMM socket. Each test
 * stores its own rows in the database and opens the screen with an Intent extra holding the
 * record's id.
 */
package com.belviria.movil.movilpost.utils.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.es.ESMovimientoRepAct;
import com.belviria.movil.movilpost.app.invent.InventReporteAct;
import com.belviria.movil.movilpost.app.pick.PickReporteAct;
import com.belviria.movil.movilpost.app.rf.RompeItemsAct;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.RompeFilas;
import com.belviria.movil.movilpost.modelo.RompeFilasItem;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import zaldanor.connection.BluetoothPrinterSocket;

/**
 * Tickets (TicketTask) printed from their screens to the file printer, and once to a paired
 * Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpresionTicketsTest {

    @Before
    public void sesion() {
        Prueba.sesion("ana");
    }

    /**
     * Puts the record id under the given extra and runs the activity through setup, so it is
     * created, started and resumed when returned.
     */
    private static Activity abrir(Class<? extends Activity> clase, String extra, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clase).putExtra(extra, id);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Items come newest first, so the QR holds 750100 then 750200. */
    private static Activity abrirReporteInventario() throws InterruptedException {
        Inventario inventario = new Inventario();
        inventario.folio = "INV-0042";
        inventario.descripcion = "Bodega norte";
        inventario.insert();
        InventarioGrupo grupo = inventario.grupo(InventarioGrupo.DEFAULT_NOMBRE);
        grupo.insert();
        // 750200 is saved first and 750100 second; the short sleep keeps the two saves apart in
        // time so newest-first order is well defined.
        for (String[] c : new String[][]{{"750200", "2"}, {"750100", "3"}}) {
            InventarioItem item = grupo.itemPorCodigo(c[0]);
            item.cantidad = Double.parseDouble(c[1]);
            item.guardar();
            Thread.sleep(5);
        }
        return abrir(InventReporteAct.class, "id_inventario", inventario.id);
    }

    /** No printer yet: the ticket goes out once the file printer is saved from the error dialog. */
    @Test
    public void ticketInventarioEscPos() throws Exception {
        Activity act = abrirReporteInventario();
        act.findViewById(R.id.btnImprimir).performClick();
        // ESC/POS at 2 inches.
        Impresora.configurarTrasError(act, true, false);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("FOLIO    : INV-0042"));
        // A tab separates code and quantity and \r separates items; 750100 (3) comes first because
        // it was saved last.
        assertTrue(impreso.contains("750100\t3\r750200\t2"));
    }

    @Test
    public void ticketPickingZpl() throws Exception {
        Picking picking = new Picking();
        picking.folio = "PK-0099";
        picking.cliente = "Cliente Uno";
        Picking.dao().insert(picking);
        PickingItem item = picking.itemPorCodigo("750100");
        item.pl = 4;
        item.es = 3;
        item.insert();
        // The picking id from the insert is what the report looks up.
        Activity act = abrir(PickReporteAct.class, "id_picking", picking.id);
        act.findViewById(R.id.btnImprimir).performClick();
        // ZPL at 3 inches.
        Impresora.configurarTrasError(act, false, true);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDFOLIO : PK-0099^FS"));
        assertTrue(impreso.contains("^BQN,2,4^FH^FDLA,750100_093^FS"));
    }

    /** Closing a rompe-filas sale with a ZPL/TSPL printer prints the TSPL ticket with the logo. */
    @Test
    public void ticketRompeFilasTspl() throws Exception {
        // The printer is a ZPL one saved before the sale screen opens; the expected output is
        // nevertheless TSPL commands.
        Impresora.configurarArchivo(false, false);
        RompeFilas rf = new RompeFilas();
        RompeFilas.dao().insert(rf);
        RompeFilasItem item = new RompeFilasItem(rf);
        item.codigo = "750100";
        item.cantidad = 2;
        item.precio = 12.5;
        item.insert();
        // rf.id, set by the insert, is both the extra that opens the screen and the note number
        // checked in the output.
        Activity act = abrir(RompeItemsAct.class, RompeFilas.KEY_ID, rf.id);
        // Closing the sale starts the print.
        shadowOf(act).clickMenuItem(R.id.action_cerrar_venta);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("PUTBMP 130, 50, \"logo.BMP\""));
        assertTrue(impreso.contains("\"Nota de venta : " + rf.id + "\""));
        // With cantidad 2 the QR text repeats 750100 twice, separated by \r.
        assertTrue(impreso.contains("QRCODE 5, 90, M, 4, A, 0, M2, S7, \"750100\r750100\""));
    }

    private static Activity abrirReporteMovimiento() throws Exception {
        Almacen almacen = new Almacen();
        almacen.nombre = "Central";
        almacen.des = "Almacén central";
        Almacen.dao().insert(almacen);
        AlmacenFolio folio = new AlmacenFolio();
        folio.id_almacen = almacen.id;
        // The creator is the session user ana.
        folio.id_usuario_creo = Usuario.session().id;
        folio.operacion = AlmacenFolio.ENTRADA;
        AlmacenFolio.dao().insert(folio);
        List<AlmacenMovimiento> movimientos = new ArrayList<>();
        for (String[] m : new String[][]{{"750100", "3"}, {"750200", "2"}}) {
            AlmacenMovimiento mov = new AlmacenMovimiento();
            mov.codigo = m[0];
            mov.nombre = "Artículo " + m[0];
            mov.cantidad = Double.parseDouble(m[1]);
            movimientos.add(mov);
        }
        // Stores the two movements under the folio, in the order listed, which the ticket keeps:
        // 750100 then 750200.
        folio.crearMovimientos(movimientos);
        return abrir(ESMovimientoRepAct.class, "id_almacen_folio", folio.id);
    }

    /** Movement folio printed from ESMovimientoRepAct's menu, again after the error dialog's Configurar. */
    @Test
    public void ticketMovimientoDesdeReporte() throws Exception {
        Activity act = abrirReporteMovimiento();
        // The folio id is read back from the intent because the ticket prints it.
        long folio = act.getIntent().getLongExtra("id_almacen_folio", 0);
        shadowOf(act).clickMenuItem(R.id.action_print);
        // ESC/POS at 3 inches, this time after the menu's print.
        Impresora.configurarTrasError(act, true, true);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("Folio    : " + folio));
        assertTrue(impreso.contains("ALMACEN  : Central"));
        assertTrue(impreso.contains("750100\t3\r750200\t2"));
    }

    /** The paired printer is chosen in ConfImpresoraAct and the ticket goes out over its RFCOMM socket. */
    @Test
    public void ticketPorBluetooth() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two bonded devices: the screen must list both, with the one given class 1664 first.
        BluetoothDevice telefono = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(telefono).setName("Alfa");
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(impresora).setName("Zebra");
        shadowOf(impresora).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1664)));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(telefono, impresora)));
        // BLUETOOTH_CONNECT is needed on newer Android versions to read the bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        ConfImpresoraAct conf = Robolectric.buildActivity(ConfImpresoraAct.class).setup().get();
        ListView lista = conf.findViewById(R.id.listView);
        assertEquals(2, lista.getCount());
        assertEquals(impresora, lista.getItemAtPosition(0));
        // Picks the printer at position 0, chooses ESC/POS and saves with menu item 0; the screen
        // finishing shows the save went through.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        conf.findViewById(R.id.rbtnEscPos).performClick();
        shadowOf(conf).clickMenuItem(0);
        assertTrue(conf.isFinishing());

        // The app's print is expected to arrive on the RFCOMM socket for the same device and the
        // SPP UUID, so the test reads that socket's output sink.
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:02")
                .createRfcommSocketToServiceRecord(BluetoothPrinterSocket.SPP_UUID);
        InputStream llega = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        // Drains the sink on its own thread while the print runs, until end of stream; an
        // IOException just ends the read.
        Thread lector = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                for (int n; (n = llega.read(buf)) != -1; ) recibido.write(buf, 0, n);
            } catch (IOException ignored) {
            }
        });
        lector.start();

        abrirReporteInventario().findViewById(R.id.btnImprimir).performClick();
        // The toast marks the end of the Bluetooth print.
        Impresora.esperar(() -> "¡Ticket Impreso!".equals(ShadowToast.getTextOfLatestToast()));
        // Bounded to 5 seconds so a sink that never reaches end of stream cannot hang the test.
        lector.join(5_000);

        String bytes = new String(recibido.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(bytes.contains("FOLIO    : INV-0042"));
        assertTrue(bytes.contains("750100\t3\r750200\t2"));
        // No print-to-file notification, so the ticket went only to the socket.
        assertTrue(Impresora.notificaciones().isEmpty());
    }
}
