// Stand-in for zaldanor.Command (outside printer library): base of the printer-language writers (TSPL, ESCPos, Zpl);
// every write goes straight to the socket and I/O errors are rethrown unchecked.
package zaldanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import zaldanor.connection.PrinterSocket;

public abstract class Command {

    protected final PrinterSocket socket;
    /** Encoding of write(String). */
    protected Charset charset = StandardCharsets.UTF_8;

    protected Command(PrinterSocket socket) {
        this.socket = socket;
    }

    public void write(String s) {
        write(s.getBytes(charset));
    }

    public void write(byte[] bytes) {
        try {
            socket.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            throwException(e);
        }
    }

    public void write(File file) {
        try (InputStream in = new FileInputStream(file)) {
            write(in);
        } catch (IOException e) {
            throwException(e);
        }
    }

    /** Sends the rest of the stream; the stream is not closed. */
    public void write(InputStream in) {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                socket.write(buf, 0, n);
        } catch (IOException e) {
            throwException(e);
        }
    }

    public void delay(long millis) {
        PrinterSocket.delay(millis);
    }

    protected void throwException(IOException e) {
        throw new UncheckedIOException(e.getMessage(), e);
    }
}
