// Stand-in for the outside printer library's Bluetooth connection: a PrinterSocket over an RFCOMM (SPP) link to a paired printer.
package zaldanor.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPrinterSocket extends OutputStreamSocket {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final String address;
    private BluetoothSocket socket;

    public BluetoothPrinterSocket(BluetoothDevice device) {
        this.device = device;
        this.address = device.getAddress();
    }

    /** MAC address such as "00:11:22:AA:BB:CC"; the device is looked up on open(). */
    public BluetoothPrinterSocket(String address) {
        this.device = null;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /** Connects; a missing adapter, a bad address or a missing permission also end in IOException. */
    @Override
    public void open() throws IOException {
        close();
        try {
            BluetoothDevice dev = device;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (dev == null) {
                if (adapter == null)
                    throw new IOException("Bluetooth not available");
                dev = adapter.getRemoteDevice(address);
            }
            if (adapter != null) {
                try {
                    adapter.cancelDiscovery(); // discovery slows the connection down
                } catch (SecurityException ignored) {
                }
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
