// Stand-in for the outside printer library's Bluetooth connection: a PrinterSocket over an RFCOMM (SPP) link to a paired printer.
package zaldanor.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPrinterSocket extends OutputStreamSocket {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    /** MAC address such as "00:11:22:AA:BB:CC"; the device is looked up on open(). */
    public BluetoothPrinterSocket(String address) {
        this.address = address;
    }

    /** Connects; a missing adapter, a bad address or a missing permission also end in IOException. */
    @Override
    public void open() throws IOException {
        close();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
                throw new IOException("Bluetooth not available");
            BluetoothDevice dev = adapter.getRemoteDevice(address);
            try {
                adapter.cancelDiscovery(); // discovery slows the connection down
            } catch (SecurityException ignored) {
            }
            socket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
        } catch (IOException e) {
            close();
            throw e;
        } catch (SecurityException | IllegalArgumentException e) {
            close();
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            BluetoothSocket s = socket;
            socket = null;
            if (s != null)
                s.close();
        }
    }
}
