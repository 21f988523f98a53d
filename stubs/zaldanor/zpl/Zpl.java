// Stand-in for zaldanor.zpl.Zpl (outside printer library): writes ZPL II commands straight to the socket; only the
// commands this app calls. The socket may be null when only formatField is used.
package zaldanor.zpl;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import zaldanor.Command;
import zaldanor.connection.PrinterSocket;

public class Zpl extends Command {

    /** ^A font names. */
    public enum Font {
        ZERO("0"), A("A");

        public final String code;

        Font(String code) {
            this.code = code;
        }
    }

    /** ^PO. */
    public enum PrintOrientation {
        INVERT("I");

        public final String code;

        PrintOrientation(String code) {
            this.code = code;
        }
    }

    /** ^MN media tracking. */
    public enum TrackingMode {
        CONTINUOUS("N");

        public final String code;

        TrackingMode(String code) {
            this.code = code;
        }
    }

    /** ^BQ error correction: L high density. */
    public enum ErrorCorrectionLevel {
        L
    }

    /** When true, text and qrcode send their data as a ^FH field escaped with formatField. */
    public boolean autoFormatHex = true;

    private int sumX;

    public Zpl(PrinterSocket socket) {
        super(socket);
    }

    /** Writes a raw command followed by a line break. */
    public void sendcommand(String command) {
        write(command + "\n");
    }

    /** ^XA: starts a label. */
    public void start() {
        sendcommand("^XA");
    }

    /** ^XZ: ends a label. */
    public void end() {
        sendcommand("^XZ");
    }

    /** Offset added to the x of every field (^FO) written afterwards. */
    public void setSumX(int x) {
        sumX = x;
    }

    /** ^LT: label top. */
    public void labeTop(int dots) {
        sendcommand("^LT" + dots);
    }

    /** ^LS: label shift. */
    public void labeShift(int dots) {
        sendcommand("^LS" + dots);
    }

    /** ^LH: label home. */
    public void labelHome(int x, int y) {
        sendcommand("^LH" + x + "," + y);
    }

    public void printOrientation(PrintOrientation orientation) {
        sendcommand("^PO" + orientation.code);
    }

    public void trackingMode(TrackingMode mode) {
        sendcommand("^MN" + mode.code);
    }

    /** ^PMN: no mirror image of the label. */
    public void printImageOfLabelOff() {
        sendcommand("^PMN");
    }

    /** ^BY: module width, wide-to-narrow ratio, height. */
    public void barcodeFieldDefault(int moduleWidth, float ratio, int height) {
        sendcommand(String.format(Locale.ROOT, "^BY%d,%.1f,%d", moduleWidth, ratio, height));
    }

    /** ^CI28: UTF-8. */
    public void utf8() {
        sendcommand("^CI28");
    }

    /** ^PW print width and ^LL label length, in dots. */
    public void size(int widthDots, int heightDots) {
        sendcommand("^PW" + widthDots);
        sendcommand("^LL" + heightDots);
    }

    /** ^CF: default font for text(x, y, s). */
    public void font(Font font, int height, int width) {
        sendcommand("^CF" + font.code + "," + height + "," + width);
    }

    /** A field in the default font. */
    public void text(int x, int y, String s) {
        field(x, y, "", s);
    }

    public void text(int x, int y, Font font, int height, String s) {
        field(x, y, "^A" + font.code + "N," + height, s);
    }

    public void text(int x, int y, Font font, int height, int width, String s) {
        field(x, y, "^A" + font.code + "N," + height + "," + width, s);
    }

    /** ^BQ QR code: model 1 or 2, magnification 1..10; the data is sent in automatic mode. */
    public void qrcode(int x, int y, int model, int magnification, ErrorCorrectionLevel level, String data) {
        field(x, y, "^BQN," + model + "," + magnification, level.name() + "A," + data);
    }

    private void field(int x, int y, String format, String data) {
        String fd = autoFormatHex ? "^FH^FD" + formatField(data) : "^FD" + (data == null ? "" : data);
        sendcommand("^FO" + (x + sumX) + "," + y + format + fd + "^FS");
    }

    /** ^PQ: copies. */
    public Zpl print(int copies) {
        sendcommand("^PQ" + copies);
        return this;
    }

    /**
     * Escapes a value for a ^FH field: '_', '^', '~', control characters and every non-ASCII character become
     * "_XX" hex bytes (UTF-8). Null gives "".
     */
    public String formatField(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp >= 0x20 && cp < 0x7F && cp != '_' && cp != '^' && cp != '~') {
                sb.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8))
                    sb.append(String.format("_%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
