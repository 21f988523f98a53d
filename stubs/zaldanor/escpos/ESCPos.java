// Stand-in for zaldanor.escpos.ESCPos (outside printer library): writes ESC/POS commands straight to the socket;
// only the commands this app calls. Text is encoded in code page PC437, the printer's default after ESC @.
package zaldanor.escpos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import zaldanor.Command;
import zaldanor.connection.PrinterSocket;

public class ESCPos extends Command {

    static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    public ESCPos(PrinterSocket socket) {
        super(socket);
        charset = Charset.isSupported("IBM437") ? Charset.forName("IBM437") : StandardCharsets.US_ASCII;
    }

    private static byte n8(int n) {
        return (byte) Math.max(0, Math.min(255, n));
    }

    /** ESC @: resets the printer. */
    public ESCPos init() {
        write(new byte[] { ESC, '@' });
        return this;
    }

    /** ESC E n. */
    public ESCPos setBold(boolean on) {
        write(new byte[] { ESC, 'E', (byte) (on ? 1 : 0) });
        return this;
    }

    /** ESC - n: 0 off, 1 thin, 2 thick. */
    public void setUnderline(byte mode) {
        write(new byte[] { ESC, '-', mode });
    }

    /** ESC G n. */
    public void setDoubleStrike(boolean on) {
        write(new byte[] { ESC, 'G', (byte) (on ? 1 : 0) });
    }

    /** GS B n: white on black. */
    public void setInverse(boolean on) {
        write(new byte[] { GS, 'B', (byte) (on ? 1 : 0) });
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public void setAlignment(byte n) {
        write(new byte[] { ESC, 'a', n });
    }

    /** GS ! n with the raw size byte: bits 4-6 width - 1, bits 0-2 height - 1 (18 = double width, triple height). */
    public void setCharSize(int n) {
        write(new byte[] { GS, '!', (byte) n });
    }

    /** GS ! with width and height multipliers 1..8; 0 counts as 1. */
    public void setFontSize(int width, int height) {
        int w = Math.max(1, Math.min(8, width)) - 1;
        int h = Math.max(1, Math.min(8, height)) - 1;
        setCharSize(w << 4 | h);
    }

    /**
     * GS L (left margin) and GS W (print area width) in dots; top and height are the page-mode area (ESC W),
     * sent only when height is above 0.
     */
    public void setPrintArea(int width, int height, int top, int left) {
        write(new byte[] { GS, 'L', (byte) left, (byte) (left >> 8) });
        write(new byte[] { GS, 'W', (byte) width, (byte) (width >> 8) });
        if (height > 0)
            write(new byte[] { ESC, 'W', (byte) left, (byte) (left >> 8), (byte) top, (byte) (top >> 8),
                    (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8) });
    }

    public void print(String text) {
        write(text);
    }

    public ESCPos println(String text) {
        write(text);
        println();
        return this;
    }

    public void println() {
        write(new byte[] { LF });
    }

    public ESCPos printfln(String format, Object... args) {
        return println(String.format(format, args));
    }

    /** ESC d n: prints and feeds n lines (0..255). */
    public void feed(int lines) {
        write(new byte[] { ESC, 'd', n8(lines) });
    }

    /** GS V 66 0: feeds to the cutter and cuts (partial cut). */
    public ESCPos cut() {
        write(new byte[] { GS, 'V', 66, 0 });
        return this;
    }

    /** GS ( k with cn = c, fn = f and the parameter bytes p. */
    private void gsk(int c, int f, byte[] p) {
        int len = p.length + 2;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(GS);
        b.write('(');
        b.write('k');
        b.write(len & 0xFF);
        b.write(len >> 8 & 0xFF);
        b.write(c);
        b.write(f);
        b.write(p, 0, p.length);
        write(b.toByteArray());
    }

    /**
     * QR code through GS ( k (cn 49): model (49 model 1, 50 model 2), module size in dots (1..16),
     * error correction (48 L, 49 M, 50 Q, 51 H); the data is stored as UTF-8 and printed.
     */
    public void printQR(String data, int model, int moduleSize, int errorCorrection) {
        gsk(49, 65, new byte[] { (byte) model, 0 });
        gsk(49, 67, new byte[] { (byte) moduleSize });
        gsk(49, 69, new byte[] { (byte) errorCorrection });
        byte[] d = data.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[d.length + 1];
        p[0] = 48;
        System.arraycopy(d, 0, p, 1, d.length);
        gsk(49, 80, p);
        gsk(49, 81, new byte[] { 48 });
    }

    /**
     * 1-D barcode: GS H (text position: 0 none, 1 above, 2 below, 3 both), GS f (text font), GS h (height in dots),
     * GS w (module width), then GS k system n data. System 73 is CODE128, sent in code set B.
     */
    public void printBarcode(String data, byte system, int height, int width, byte font, byte hriPosition) {
        write(new byte[] { GS, 'H', hriPosition });
        write(new byte[] { GS, 'f', font });
        write(new byte[] { GS, 'h', n8(height) });
        write(new byte[] { GS, 'w', (byte) width });
        if (system == 73)
            data = "{B" + data.replace("{", "{{");
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(GS);
        b.write('k');
        b.write(system);
        b.write(Math.min(d.length, 255));
        b.write(d, 0, Math.min(d.length, 255));
        write(b.toByteArray());
    }

    /**
     * PDF417 through GS ( k (cn 48): columns (0 auto), module width (2..8), row height (2..8), rows (0 auto),
     * options (0 standard, 1 truncated) and error correction level as 48 + level (48..56); the data is stored and printed.
     */
    public void printPSDCode(String data, int columns, int moduleWidth, int rowHeight, int rows, int options,
            int errorLevel) {
        gsk(48, 65, new byte[] { (byte) columns });
        gsk(48, 66, new byte[] { (byte) rows });
        gsk(48, 67, new byte[] { (byte) moduleWidth });
        gsk(48, 68, new byte[] { (byte) rowHeight });
        gsk(48, 69, new byte[] { 48, (byte) errorLevel });
        gsk(48, 70, new byte[] { (byte) options });
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        byte[] p = new byte[d.length + 1];
        p[0] = 48;
        System.arraycopy(d, 0, p, 1, d.length);
        gsk(48, 80, p);
        gsk(48, 81, new byte[] { 48 });
    }

    /**
     * Shows control characters readably: ESC, GS and LF by name ("<LF>" is followed by a line break), other
     * non-printable characters as "<0xNN>" (a byte widened to char with its sign, such as U+FF80, shows its low byte).
     */
    public static String toPrintableString(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ESC)
                sb.append("<ESC>");
            else if (c == GS)
                sb.append("<GS>");
            else if (c == LF)
                sb.append("<LF>\n");
            else if (c < 0x20 || c == 0x7F || c >= 0xFF80)
                sb.append(String.format("<0x%02X>", c & 0xFF));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
