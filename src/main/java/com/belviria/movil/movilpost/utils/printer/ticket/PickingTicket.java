/*
 * Prints a picking ticket: a header with the picking folio, counters and user, followed by QR
 * labels built from the picking items through the picking QR mask. fabrica picks the ESC/POS or
 * ZPL subclass from the printer preference. The caller fills picking, itemsCount, pl and
 * escaneados and calls setItems before imprimir, because each imprimir variant reads those fields
 * and passes the prepared items list to imprimirQrs. Each subclass writes the same header data in
 * its own printer language and then hands the items to the shared QR routine.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class PickingTicket extends TicketMascaraTask {

    public Picking picking;

    /**
     * Items handed to the QR routine; setItems clears it first, so calling setItems twice replaces
     * the entries instead of accumulating them.
     */
    final List<PickingItem.View> items = new ArrayList<>();

    public int itemsCount = 0;

    /** total pedidos lineas */
    public double pl = 0;
    /** total pedidos escaneados */
    public double escaneados = 0;

    PickingTicket() {
        super(MascaraCapQR.fabrica(MascaraCapQR.PICKING));
    }

    public void setItems(List<PickingItem.View> _items) {
        items.clear();
        // When the mask records per quantity, each item is added once per scanned unit, with es
        // rounded to the nearest whole number: es 2.6 gives three copies, and any es below 0.5,
        // negatives included, gives none. Otherwise the list is copied as given.
        if(mascaraCapQR.esRegistroPorCant())
            for(PickingItem.View item : _items){
                int repetir = (int) Math.round(item.es);
                for(int i = 0; i < repetir; i++) items.add(item);
            }
        else
            items.addAll(_items);
    }

    public static PickingTicket fabrica() {
        // Only the ESC/POS preference yields PickingESCPos; every other setting yields PickingZpl.
        if(ConfImpresoraAct.Prefe.getInstance().esEscPos())
            return new PickingESCPos();
        else return new PickingZpl();
    }

    public static class PickingESCPos extends PickingTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            final ESCPos p = new ESCPos(cnx);
            // init comes before any formatting because it resets the printer's settings, so size,
            // alignment or bold set earlier would be lost.
            p.init();
            p.delay(50);

            p.setCharSize(18);
            p.setAlignment((byte) 0);
            p.setBold(true);
            p.println("   " + "Picking");
            p.setBold(false);
            p.println();
            setTextSizeSmall(p);

            p.setBold(true);
            p.println("Folio    : " + picking.folio);
            p.setBold(false);
            p.println("HORA     : " + hora);
            p.println("DIA      : " + dia);
            p.println("ITEMS    : " + itemsCount);
            p.println("PL       : " + Formatter.fnum(pl));
            p.println("ES       : " + Formatter.fnum(escaneados));
            p.println("USUARIO  : " + usuario);
            p.println();

            imprimirQrs(p, items);
            p.feed(4);
            p.cut();

            return true;
        }

    }

    public static class PickingZpl extends PickingTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            final Zpl p = new Zpl(cnx);
            setup(p);
            p.start();
            // The header is one label of 405 by 285 dots, printed and closed before the QR labels,
            // each of which opens its own label.
            p.size(405, 285);

            p.text(50, sety(30), Zpl.Font.ZERO, 39, 40, "Picking");

            p.font(Zpl.Font.ZERO, 20, 19);

            p.text(10, sety(90), "FOLIO : " + picking.folio);
            p.text(10, y(30), "CLIENTE : " + picking.cliente);
            p.text(10, y(30), "DIA : " + dia);
            p.text(185, y(), "HORA : " + hora);
            p.text(10, y(30), "USUARIO : " + usuario);
            p.text(10, y(30), "ITEMS : " + itemsCount);
            p.text(10, y(30), "PL : " + Formatter.fnum(pl));
            p.text(185, y(), "ES : " + Formatter.fnum(escaneados));

            p.print(1);
            p.end();

            imprimirQrs(p, items);

            return true;
        }

    }

    public static class PickingTspl extends PickingTicket {

        @Override
        public boolean imprimir(PrinterSocket cnx) throws Exception {
            String hora = Formatter.horaLarga(new Date());
            String dia = Formatter.fechaCorta(new Date());

            final TSPL p = new TSPL(cnx);
            // The header label is 2 by 1.75 inches, and the fields sit at fixed y positions 30
            // dots apart, from 120 down to 330.
            setup(p, "2", "1.75");
            p.codepage("UTF-8");

            p.text(1, 40, "5", 0, 1, 1, "Picking");

            p.text(1, 120, "2", 0, 1, 1, "FOLIO   : " + picking.folio);
            p.text(1, 150, "2", 0, 1, 1, "CLIENTE : " + picking.cliente);
            p.text(1, 180, "2", 0, 1, 1, "HORA    : " + hora);
            p.text(1, 210, "2", 0, 1, 1, "DIA     : " + dia);
            p.text(1, 240, "2", 0, 1, 1, "ITEMS   : " + itemsCount);
            p.text(1, 270, "2", 0, 1, 1, "PL      : " + Formatter.fnum(pl));
            p.text(1, 300, "2", 0, 1, 1, "ES      : " + Formatter.fnum(escaneados));
            p.text(1, 330, "2", 0, 1, 1, "USUARIO : " + usuario);

            p.print(1, 1);
            // cls clears the image buffer after the header prints, so the QR labels start from an
            // empty image.
            p.cls();
            imprimirQrs(p, items);
            imprimirFeed(p);
            return true;
        }

    }

}
