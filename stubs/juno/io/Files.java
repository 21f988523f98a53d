// Stand-in for juno.io.Files (outside library juno): whole-file helpers over java.io; only the members this app calls.
package juno.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class Files {

    private Files() {
    }

    /** Copies src over dst (created or replaced). */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            IOUtils.copy(in, out);
        }
    }

    /** Writes the whole file to out; out is left open. */
    public static void copy(File src, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            IOUtils.copy(in, out);
        }
    }

    public static String readString(File f, String charsetName) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(f), charsetName)) {
            return new String(IOUtils.readCharArray(reader));
        }
    }

    /** Writes content as UTF-8, appending or replacing. */
    public static void write(File f, String content, boolean append) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, append), StandardCharsets.UTF_8)) {
            w.write(content);
        }
    }

    /** The whole file decoded as UTF-8. */
    public static char[] readCharArray(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return IOUtils.readCharArray(in);
        }
    }
}
