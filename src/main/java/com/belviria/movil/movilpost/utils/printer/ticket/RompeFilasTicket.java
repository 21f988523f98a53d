/*
 * Prints a rompe filas sale ticket: a header with folio, time, user, optional client data and
 * counters, then a product list with quantity, unit price and line total, then QR labels from the
 * rompe filas capture mask. The caller sets rf, itemsCount, cant and total and calls setItems,
 * which fills two lists: _list for the product table and qrItems for the QR labels. Subclasses
 * render the same data as ESC/POS text, TSPL labels or ZPL labels. fabrica returns either the
 * ESC/POS subclass or the TSPL subclass that adds the logo header.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.RompeFilas;
import com.belviria.movil.movilpost.modelo.RompeFilasItem;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import juno.util.Convert;
import juno.util.Strings;

import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class RompeFilasTicket extends TicketMascaraTask {

    /** la solicitud del rompe filas para la cual se hace el ticket */
    public RompeFilas.View rf;

    /** items mostrados en la lista visual de impresión de lista de productos */
    public final List<RompeFilasItem.View> _list = new ArrayList<>();
    /** items para múltiples qr en base a la mascara {@link #mascaraCapQR} */
    public final List<RompeFilasItem.View> qrItems = new ArrayList<>();

    public int itemsCount = 0;

    public RompeFilasTicket() {
        super(MascaraCapQR.fabrica(MascaraCapQR.ROMPE_FILAS));
    }

    /**
     * _list always keeps one entry per item. Only qrItems is expanded by quantity when the mask
     * records per quantity: cantidad 3 gives three copies and cantidad 0.3 gives none. Both lists
     * are cleared first, so a second call replaces rather than appends.
     */
    public void setItems(List<RompeFilasItem.View> items) {
        _list.clear();
        _list.addAll(items);
        qrItems.clear();
        if(mascaraCapQR.esRegistroPorCant())
            for(RompeFilasItem.View item : items){
                int repetir = (int) Math.round(item.cantidad);
                for(int i = 0; i < repetir; i++) qrItems.add(item);
            }
        else
            qrItems.addAll(items);
    }

    /**
     * Quantity and amount totals shown in the header and under the product list; the caller sets
     * them, and they are not computed from the items here.
     */
    public double cant = 0;
    public double total = 0;

    public static RompeFilasTicket fabrica() {
        // Any preference other than ESC/POS yields RompeFilasRosyTspl.
        if(ConfImpresoraAct.Prefe.getInstance().esEscPos())
            return new RompeFilasESCPos();
        else return new RompeFilasRosyTspl();
    }

    public static class RompeFilasESCPos extends RompeFilasTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            // A client code above zero marks a ticket with a client, which adds the business name,
            // cut to 36 characters, and the RFC to the header.
            final boolean conCliente = rf.cli_codigo > 0;

            final ESCPos p = new ESCPos(cnx);
            p.init();
            p.delay(50);

            p.setCharSize(18);
            p.setAlignment((byte) 0);
            p.setBold(true);
            p.println("   " + "Rompe Filas");
            p.setBold(false);
            p.println();
            setTextSizeSmall(p);

            p.setBold(true);
            p.println("Folio    : " + rf.id);
            p.setBold(false);
            p.println("HORA     : " + hora);
            p.println("DIA      : " + dia);
            p.println("USUARIO  : " + usuario);
            if(conCliente){
                // Concatenating with an empty string makes a null business name print as the text
                // null instead of passing null to abbreviate.
                p.println(Strings.abbreviate(""+rf.cli_razon_social, 36));
                p.println("RFC      : " + rf.cli_rfc);
            }
            p.println("ITEMS    : " + itemsCount);
            p.println("CANTIDAD : " + Formatter.fnum(cant));
            p.println();

            imprimirListaProductos(p);

            imprimirQrs(p, qrItems);
            p.feed(4);
            p.cut();

            return true;
        }

        /**
         * The 2-inch setting prints each item over two lines, the description first and the
         * figures below in columns of 12, 14 and 14. Any other setting prints one row per item in
         * columns of 6, 25, 8 and 10 characters. Each line total is precio times cantidad, so 12.5
         * × 3 gives 37.5.
         */
        public void imprimirListaProductos(ESCPos p) {
            if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                p.println("-----------------------------------------");
                p.setBold(true);
                p.printfln("%1$-12s %2$-14s %3$14s", "CANT.", Formatter.fmoneda("UNIT."), Formatter.fmoneda("TOTAL"));
                p.setBold(false);
                p.println("-----------------------------------------");

                for(RompeFilasItem.View item : _list){
                    // The description falls back from cat_desc to codigo to N/A through
                    // Strings.ifEmpty and is cut to 25 characters.
                    p.println("ARTICULO: " + Strings.abbreviate(
                            Strings.ifEmpty(item.cat_desc, Strings.ifEmpty(item.codigo, "N/A")).toString(), 25));
                    p.printfln("%1$-12s %2$-14s %3$14s", Formatter.fnum(item.cantidad), item.precio, item.precio * item.cantidad);
                }

                p.println("-----------------------------------------");
                p.setBold(true);
                p.printfln("%1$-10s %2$15s", "TOTAL    : ", Formatter.fmoneda(total));
                p.setBold(false);
                p.println("-----------------------------------------");
                p.println();
            }else{
                p.println("---------------------------------------------------");
                p.setBold(true);
                p.printfln("%1$-6s %2$-25s %3$8s %4$10s", "CANT.", "ARTICULO", Formatter.fmoneda("UNIT."), Formatter.fmoneda("TOTAL"));
                p.setBold(false);
                p.println("---------------------------------------------------");

                for(RompeFilasItem.View item : _list){
                    final String desc = Strings.abbreviate(
                            Strings.ifEmpty(item.cat_desc, Strings.ifEmpty(item.codigo, "N/A")).toString(), 25);
                    p.printfln("%1$-6s %2$-25s %3$8s %4$10s", Formatter.fnum(item.cantidad), desc, item.precio, item.precio * item.cantidad);
                }

                p.println("---------------------------------------------------");
                p.setBold(true);
                p.printfln("%1$-10s %2$15s", "TOTAL    : ", Formatter.fmoneda(total));
                p.setBold(false);
                p.println("---------------------------------------------------");
                p.println();
            }
        }

    }

    public static class RompeFilasTspl extends RompeFilasTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            final boolean conCliente = rf.cli_codigo > 0;

            final TSPL p = new TSPL(cnx);
            // The header height grows from 1.60 to 2.03 inches when client lines are printed,
            // leaving room for the three extra rows.
            setup(p, "2", conCliente?"2.03":"1.60");
            p.codepage("UTF-8");

            p.text(1, sety(40), "5", 0, 1, 1, "Rompe Filas");
            p.text(1, y(80), "2", 0, 1, 1, "Folio    : " + rf.id);
            p.text(1, y(30), "2", 0, 1, 1, "Hora     : " + hora);
            p.text(1, y(30), "2", 0, 1, 1, "Día      : " + dia);
            p.text(1, y(30), "2", 0, 1, 1, "Usuario  : " + usuario);
            if(conCliente){
                p.text(1, y(30), "2", 0, 1, 1, "Cliente  : " + rf.cli_codigo);
                p.text(1, y(30), "1", 0, 1, 2, Strings.abbreviate(""+rf.cli_razon_social, 36));
                p.text(1, y(30), "2", 0, 1, 1, "RFC      : " + rf.cli_rfc);
            }
            p.text(1, y(30), "2", 0, 1, 1, "Items    : " + itemsCount);
            p.text(1, y(30), "2", 0, 1, 1, "Cantidad : " + Formatter.fnum(cant));

            p.print(1, 1);
            // Printing and clearing here ends the header label, so the product rows begin in an
            // empty buffer.
            p.cls();

            imprimirListaProductos(p);

            imprimirQrs(p, qrItems);

            imprimirFeed(p);

            return true;
        }

        //Columnas en modo AMplio 2 pulgadas. -> CANT ARTICULO     UNIT.      TOTAL
        //En modo amplio de 3 pulgadas, son CANT   ARTICULO                     UNIT.        TOTAL

        public void imprimirListaProductos(TSPL p) {
            // The header row uses the same format as the item rows, so the four columns line up at
            // widths 6, 25, 8 and 10.
            imprimetxt(p, String.format("%1$-6s %2$-25s %3$8s %4$10s","CANT.","ARTICULO",Formatter.fmoneda("UNIT."),Formatter.fmoneda("TOTAL")));

            for(RompeFilasItem.View item : _list){
                final String desc = Strings.abbreviate(
                        Strings.ifEmpty(item.cat_desc, Strings.ifEmpty(item.codigo, "N/A")).toString(), 25);
                imprimetxt(p, String.format("%1$-6s %2$-25s %3$8s %4$10s", Formatter.fnum(item.cantidad), desc, item.precio, item.precio * item.cantidad));
            }
            // The total gets its own label matched to the paper: 2.30 inches wide with 12 leading
            // blanks for 3 inches, or 2 inches wide with 2 blanks for 2 inches. With any other
            // width setting no total is printed.
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                final String totalTxt = String.format("%1$-12s %2$-30s", "", "TOTAL : " + Formatter.fmoneda(total));
                p.size("2.30", "0.20");
                p.text(1, 10, "3", 0, 1, 1, totalTxt);
                p.print(1, 1);
                p.cls();
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                final String totalTxt = String.format("%1$-2s %2$-47s", "", "TOTAL : " + Formatter.fmoneda(total));
                p.size("2", "0.20");
                p.text(1, 10, "3", 0, 1, 1, totalTxt);
                p.print(1, 1);
                p.cls();
            }
        }

    }

    public static class RompeFilasZpl extends RompeFilasTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            final boolean conCliente = rf.cli_codigo > 0;

            final Zpl p = new Zpl(cnx);
            setup(p);
            p.start();
            // The header label is 320 dots tall with client lines and 235 without.
            p.size(widthDots(), conCliente?320:235);

            p.text(50, sety(30), Zpl.Font.ZERO, 39, 40, "Rompe Filas");

            p.font(Zpl.Font.ZERO, 20, 19);

            p.text(10, sety(90), "Folio : " + rf.id);
            p.text(10, y(30), "Día : " + dia);
            p.text(185, y(), "Hora : " + hora);
            p.text(10, y(30), "Usuario : " + usuario);
            if(conCliente){
                p.text(10, y(30), "Cliente : " + rf.cli_codigo);
                p.text(10, y(30), Strings.abbreviate(""+rf.cli_razon_social, 36));
                p.text(10, y(30), "RFC : " + rf.cli_rfc);
            }
            p.text(10, y(30), "Items : " + itemsCount);
            p.text(185, y(), "Cantidad : " + Formatter.fnum(cant));

            p.print(1);
            p.end();

            imprimirListaProductos(p);

            imprimirQrs(p, qrItems);

            return true;
        }

        /**
         * Prints one table row as its own label, so rows go out one after another. Row height,
         * font and column x positions depend on the paper width setting, and the description is
         * cut to 30 or 25 characters. autoFormatHex is turned off only around the two price
         * columns and then set to true, whatever it was before. For any other width setting the
         * label is started and printed with no size or text.
         */
        public void imprimirItem(Zpl p, Object cant, Object art, Object unit, Object total){
            p.start();
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                p.size(widthDots(), 26);
                p.font(Zpl.Font.ZERO, 16, 16);
                p.text(10, 0, Convert.toString(cant));
                p.text(69, 0, Strings.abbreviate(Convert.toString(art), 30));
                p.autoFormatHex = false;
                p.text(355, 0, Convert.toString(unit));
                p.text(455, 0, Convert.toString(total));
                p.autoFormatHex = true;
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                p.size(widthDots(), 24);
                p.font(Zpl.Font.ZERO, 14, 14);
                p.text(10, 0, Convert.toString(cant));
                p.text(48, 0, Zpl.Font.ZERO, 14, 12, Strings.abbreviate(Convert.toString(art), 25));
                p.autoFormatHex = false;
                p.text(225, 0, Convert.toString(unit));
                p.text(295, 0, Convert.toString(total));
                p.autoFormatHex = true;
            }
            p.print(1);
            p.end();
        }

        //Columnas en modo AMplio 2 pulgadas. -> CANT ARTICULO     UNIT.      TOTAL
        //En modo amplio de 3 pulgadas, son CANT   ARTICULO                     UNIT.        TOTAL

        public void imprimirListaProductos(Zpl p) {
            imprimirItem(p, "CANT.", "ARTICULO", Formatter.fmoneda("UNIT."), Formatter.fmoneda("TOTAL"));
            imprimirSeparador(p);
            for(RompeFilasItem.View item : _list){
                // Unlike the ESC/POS and TSPL lists, the description is not cut here; imprimirItem
                // cuts it according to paper width.
                final String desc = Strings.ifEmpty(item.cat_desc, Strings.ifEmpty(item.codigo, "N/A"));
                imprimirItem(p, Formatter.fnum(item.cantidad), desc, Formatter.monedaSinEspacio(item.precio), Formatter.monedaSinEspacio(item.precio * item.cantidad));
            }
            // Both widths print a separator and a total label. Only the 3-inch branch pads the
            // text with 12 blanks, and its label is 70 dots tall against 60 for 2 inches. For any
            // other setting, nothing follows the rows.
            if(confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas){
                imprimirSeparador(p);
                final String totalTxt = String.format("%1$-12s %2$-30s", "", "TOTAL : " + Formatter.fmoneda(total));
                p.start();
                p.size(widthDots(), 70);
                p.autoFormatHex = false;
                p.text(10, 10, Zpl.Font.ZERO, 28, totalTxt);
                p.autoFormatHex = true;
                p.print(1);
                p.end();
            }else if(confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas){
                imprimirSeparador(p);
                p.start();
                p.size(widthDots(), 60);
                p.autoFormatHex = false;
                p.text(10, 10, Zpl.Font.ZERO, 24, "TOTAL : " + Formatter.fmoneda(total));
                p.autoFormatHex = true;
                p.print(1);
                p.end();
            }
        }

    }

}
