/*
 * Prints a product label from a template file on the configured printer. doInBackground opens the
 * socket, loads the template into formatContent and picks a printer language from its content. ZPL
 * templates and ESC/POS tag templates have their placeholders replaced in place with product
 * values. TSPL templates instead receive the values as variable commands before the raw template
 * is sent. writeTo then keeps only the price or offer section when both exist, and it writes the
 * text one char at a time. When the socket writes to a file, that output is read back and shown in
 * a notification after a successful print.
 */
package com.belviria.movil.movilpost.utils.printer;

import android.util.Log;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import juno.concurrent.AbstractAsync;
import juno.io.Files;
import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Numbers;

import zaldanor.connection.FileSocket;
import zaldanor.connection.PrinterSocket;
import zaldanor.tspl.TSPL;

public class MarbeteTask extends AbstractAsync<Boolean> {
    private static final String TAG = MarbeteTask.class.getSimpleName();

    /**
     * Inserted verbatim as the CANTIDAD value, both in TSPL commands and in template replacement.
     */
    public String copias; // "1", "2", "3", ....
    /**
     * Starts as an empty Producto, so printing without setProducto uses its defaults.
     */
    private Producto p = new Producto();
    private final File fileFormat;

    /**
     * Holds the template text, which replaceVar, ofertaTemplate and the ESC/POS conversion rewrite
     * in place before writeTo sends it.
     */
    private String formatContent; // Formato
    private String debugContent; // Contenido impreso
    /**
     * Assigned only in doInBackground; imprimir and the imprimirComo methods need it to be set.
     */
    private PrinterSocket socket;

    public MarbeteTask(File fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setProducto(Producto p) {
        this.p = p;
    }

    /**
     * Instead of editing the template, each value is sent as a TSPL variable assignment such as
     * PRECIO$="..." for the template to reference. Text fields pass through TSPL.escape because
     * they sit inside quotes.
     */
    public boolean imprimirComoTSC() throws Exception {
        Log.d(TAG, "imprimirComoTSC " + socket.getClass().getCanonicalName());
        TSPL tspl = new TSPL(socket);
        Calendar c = Calendar.getInstance();

        tspl.sendcommand("DIA$=\"" + Formatter.dayAsStr(c) + "\"");
        tspl.sendcommand("MES$=\"" + Formatter.monthAsStr(c) +"\"");
        tspl.sendcommand("ANYO$=\"" + Formatter.yearAsStr(c) + "\"");

        tspl.sendcommand("HORA$=\"" + Formatter.hourAsStr(c) + "\"");
        tspl.sendcommand("MINUTO$=\"" + Formatter.minuteAsStr(c) +"\"");

        tspl.sendcommand("MONEDA$=\"" + Formatter.fmoneda("") + "\"");

        // OFERTA10 and CANTIDAD have no $ suffix and are sent without quotes, unlike the string
        // variables.
        tspl.sendcommand("OFERTA10=" + (p.tieneOferta() ? "1" : "0") + "");
        tspl.sendcommand("OFERTA$=\"" + Formatter.fmoneda(p.oferta) + "\"");
        // The ENT and DEC variants come from the value rounded to two decimals, while the plain
        // variable formats the unrounded value.
        double ofertaDouble = Numbers.roundAvoid(p.oferta, 2);
        tspl.sendcommand("OFERTA_ENT$=\"" + Formatter.ent(ofertaDouble) + "\"");
        tspl.sendcommand("OFERTA_DEC$=\"" + Formatter.f2dec(ofertaDouble) + "\"");

        tspl.sendcommand("PRECIO$=\"" + Formatter.fmoneda(p.precio) + "\"");
        double precioDouble = Numbers.roundAvoid(p.precio, 2);
        tspl.sendcommand("PRECIO_ENT$=\"" + Formatter.ent(precioDouble) + "\"");
        tspl.sendcommand("PRECIO_DEC$=\"" + Formatter.f2dec(precioDouble) + "\"");

        // i indexes precios from 0 while n names the variables from 1, so precios[0] becomes
        // PRECIO1$ and precios[9] becomes PRECIO10$. precios needs at least 10 entries.
        for (int i = 0, n = 1; i < 10; i++, n++) {
            tspl.sendcommand("PRECIO" + n + "$=\"" + Formatter.fmoneda(p.precios[i]) + "\"");
            double precioi = Numbers.roundAvoid(p.precios[i], 2);
            tspl.sendcommand("PRECIO" + n + "_ENT$=\"" + Formatter.ent(precioi) + "\"");
            tspl.sendcommand("PRECIO" + n + "_DEC$=\"" + Formatter.f2dec(precioi) + "\"");
        }

        tspl.sendcommand("CODIGO$=\"" + TSPL.escape(p.codigo) + "\"");
        tspl.sendcommand("CODIGO_INT$=\"" + TSPL.escape(p.codigo_interno) + "\"");
        tspl.sendcommand("DESCRIPCION$=\"" + TSPL.escape(p.descripcion) + "\"");

        tspl.sendcommand("UNIDAD$=\"" + TSPL.escape(p.unidad) + "\"");
        tspl.sendcommand("UBICACION$=\"" + TSPL.escape(p.ubicacion) + "\"");
        tspl.sendcommand("OBSERVACION$=\"" + TSPL.escape(p.observacion) + "\"");

        tspl.sendcommand("CANTIDAD=" + copias);
        tspl.sendcommand("\n");

        writeTo(socket);
        tspl.cls();

        return true;
    }

    /**
     * Uses the same values as imprimirComoTSC, but substitutes them as text into formatContent.
     * PRECIO1$ does not match inside PRECIO10$ because the next char differs.
     */
    private void replaceVars() {
        Calendar c = Calendar.getInstance();
        replaceVar("DIA$", Formatter.dayAsStr(c));
        replaceVar("MES$", Formatter.monthAsStr(c));
        replaceVar("ANYO$", Formatter.yearAsStr(c));
        replaceVar("HORA$", Formatter.hourAsStr(c));
        replaceVar("MINUTO$", Formatter.minuteAsStr(c));
        replaceVar("MONEDA$", Formatter.fmoneda(""));

        replaceVar("OFERTA10", p.tieneOferta() ? "1" : "0");
        replaceVar("OFERTA$", Formatter.fmoneda(p.oferta));
        double ofertaDouble = Numbers.roundAvoid(p.oferta, 2);
        replaceVar("OFERTA_ENT$", Formatter.ent(ofertaDouble));
        replaceVar("OFERTA_DEC$", Formatter.f2dec(ofertaDouble));

        replaceVar("PRECIO$", Formatter.fmoneda(p.precio));
        double precioDouble = Numbers.roundAvoid(p.precio, 2);
        replaceVar("PRECIO_ENT$", Formatter.ent(precioDouble));
        replaceVar("PRECIO_DEC$", Formatter.f2dec(precioDouble));

        for (int i = 0, n = 1; i < 10; i++, n++) {
            replaceVar("PRECIO" + n + "$", Formatter.fmoneda(p.precios[i]));

            double precioi = Numbers.roundAvoid(p.precios[i], 2);
            replaceVar("PRECIO" + n + "_ENT$", Formatter.ent(precioi));
            replaceVar("PRECIO" + n + "_DEC$", Formatter.f2dec(precioi));
        }

        replaceVar("CODIGO$", p.codigo);
        replaceVar("CODIGO_INT$", p.codigo_interno);
        replaceVar("DESCRIPCION$", p.descripcion);
        replaceVar("UNIDAD$", p.unidad);
        replaceVar("UBICACION$", p.ubicacion);
        replaceVar("OBSERVACION$", p.observacion);
        replaceVar("CANTIDAD", copias);
    }

    private boolean imprimirComoZebra() throws Exception {
        Log.d(TAG, "imprimirComoZebra " + socket.getClass().getCanonicalName());
        // ZPL templates get literal substitution and are then written as they stand.
        replaceVars();
        writeTo(socket);
        return true;
    }

    private boolean imprimirComoXEscPos() throws Exception {
        Log.d(TAG, "imprimirComoXEscPos " + socket.getClass().getCanonicalName());
        replaceVars();
        debugContent(formatContent);

        // formatContent is loaded into XEscPos and replaced by what toEscPos returns for it,
        // before writing.
        try (XEscPos pos = new XEscPos()) {
            pos.load(formatContent);
            formatContent = pos.toEscPos(formatContent);
        }

        writeTo(socket);
        return true;
    }

    @Override
    public Boolean doInBackground() throws Exception {
        socket = ConfImpresoraAct.Prefe.getInstance().getPrinterSocket();

        try {
            socket.open();
            leerFormato();
            boolean ok = imprimir();
            // Waits one second after printing, before any file output is read back and the socket
            // is closed.
            Utils.delay(1_000L);

            // Cuando el socket es un FileSocket, el contenido
            // impreso se guarda en debugContent
            if (socket instanceof FileSocket) {
                // The content read back here is what onResponse passes to the notification.
                debugContent = readFile(((FileSocket) socket).getFile());
            }

            return ok;

        } finally {
            // Closes the socket whether printing succeeded or threw.
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * Requires leerFormato to have run first, because formatContent is inspected here. The order
     * of checks matters: a template that passes both the ZPL and the ESC/POS test is treated as
     * ZPL.
     */
    public boolean imprimir() throws Exception {
        // Prepara el formato para imprimir
        if (Utils.substrWith(formatContent, "^XA", "^XZ")) {
            // formato ZPL2
            return imprimirComoZebra();

        } else if (Utils.containsSome(formatContent,
                "xQR:", "xTxt:",
                "x1D:", "xPDF417:", "xCut:")) {
            // formato ESC/POS
            return imprimirComoXEscPos();

        }
        // formato TSC-TSPL, es el formato por defecto
        return imprimirComoTSC();
    }

    /**
     * If either Utils.substr lookup returns null, formatContent is left whole. Otherwise it
     * becomes the chosen section with leading whitespace trimmed.
     */
    private void ofertaTemplate(boolean hasOferta) {
        /* El formato consta de dos templates, el primero
         * muestra el precio normal y el segundo la oferta
         */
        String precio = Utils.substr(formatContent, "@label_precio", "@end");
        if (precio != null) {
            String oferta = Utils.substr(formatContent, "@label_oferta", "@end");
            if (oferta != null) {
                if (hasOferta) {
                    // El producto esta en oferta
                    formatContent = Utils.ltrim(oferta);

                } else {
                    // El producto no esta en oferta
                    formatContent = Utils.ltrim(precio);

                }
            }
        }
    }

    public String leerFormato() throws IOException {
        return formatContent = readFile(fileFormat);
    }

    /**
     * Reemplazar el texto plantilla por el valor dado
     */
    public void replaceVar(String key, Object value) {
        // Replaces every literal occurrence of the key, not just the first.
        formatContent = formatContent.replace(key, Convert.toString(value));
    }

    /**
     * Cargar el archivo en memoria
     */
    public static String readFile(File file) throws IOException {
        char[] buff = Files.readCharArray(file);
        return new String(buff);
    }

    public int writeTo(PrinterSocket socket) throws IOException {
        // The section is chosen here, after placeholder substitution in the ZPL and ESC/POS paths
        // and after the TSPL variables were sent.
        ofertaTemplate(p.tieneOferta());
        debugContent(formatContent);

        // Makes one writeByte call per char, so the return value is the number of chars sent.
        for (int i = 0; i < formatContent.length(); i++) {
            socket.writeByte(formatContent.charAt(i));
        }
        return formatContent.length();
    }

    @Override
    public void onResponse(Boolean result) throws Exception {
        super.onResponse(result);
        // The notification appears only after a successful print to a FileSocket, using its file
        // and the content read back from it.
        if (result && socket instanceof FileSocket) {
            File file = ((FileSocket) socket).getFile();
            ConfImpresoraAct.mostrarNotificacion(file, debugContent);
        }
    }

    static void debugContent(String s) throws IOException {
    }
}
