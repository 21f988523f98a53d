// Stand-in for zaldanor.connection.PrinterSocket (outside printer library): the byte channel to a printer.
package zaldanor.connection;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public interface PrinterSocket extends Closeable {

    /** Connects; close() is safe even when open failed. */
    void open() throws IOException;

    void write(byte[] bytes, int off, int len) throws IOException;

    default void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    /** Sends the low 8 bits of b. */
    default void writeByte(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /** Sends s as UTF-8. */
    default void writeString(String s) throws IOException {
        write(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Sleeps; an interrupt ends the sleep early and keeps the thread's interrupt flag. */
    static void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
