// Stand-in for zaldanor.connection.OutputStreamSocket (outside printer library): a PrinterSocket over an OutputStream,
// usable without open(); every write is flushed straight away.
package zaldanor.connection;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamSocket implements PrinterSocket {

    protected OutputStream out;

    public OutputStreamSocket(OutputStream out) {
        this.out = out;
    }

    /** For subclasses that set out in open(). */
    protected OutputStreamSocket() {
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        if (out == null)
            throw new IOException("Socket not open");
        out.write(bytes, off, len);
        out.flush();
    }

    /** Closes the stream. */
    @Override
    public void close() throws IOException {
        OutputStream o = out;
        out = null;
        if (o != null)
            o.close();
    }
}
