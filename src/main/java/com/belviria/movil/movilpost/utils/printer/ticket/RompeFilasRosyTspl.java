/*
 * Variant of the TSPL rompe filas ticket that opens with a branded header label: a bitmap logo
 * read from the app assets and fixed company lines. A sale-note label follows, then the inherited
 * product list and QR labels.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Formatter;

import java.io.InputStream;
import java.util.Date;

import zaldanor.connection.PrinterSocket;
import zaldanor.tspl.TSPL;

public class RompeFilasRosyTspl extends RompeFilasTicket.RompeFilasTspl {

    public InputStream leerLogo() throws Exception {
        return App.getAppContext().getAssets().open("jocoque_logo.bmp");
    }

    @Override
    public boolean imprimir(PrinterSocket cnx) throws Exception {
        String hora = Formatter.horaLarga(new Date());
        String dia = Formatter.fechaCorta(new Date());

        final TSPL p = new TSPL(cnx);
        setup(p, "2.30", "2");

        // The bitmap must be stored on the printer under the name logo.BMP before putbmp can place
        // it by that name at x 130, y 50.
        p.downloadfile("logo.BMP", leerLogo());
        p.putbmp(130, 50, "logo.BMP");

        p.codepage("UTF-8");

        p.text(30, 210, "3", 0, 1, 1, "EMPRESA EJEMPLO S.A. de C.V");
        p.text(75, 250, "2", 0, 1, 1, "R.F.C. XAX-010101-000");
        p.text(6, 300, "2", 0, 1, 1, "MATRIZ: Calle Ejemplo #100");
        p.text(1, 330, "2", 0, 1, 1, "Col. Centro C.P. 00000");
        p.text(100, 360, "2", 0, 1, 1, "Ciudad Ejemplo, Estado");
        p.text(110, 390, "2", 0, 1, 1, "Tel:(000)0000 000");
        p.print(1, 1);
        p.cls();

        // The label height shrinks to 1.25 inches for the sale details, while the width stays at
        // the 2.30 inches used for the header label.
        p.size("2.30", "1.25");
        p.text(1, 40, "2", 0, 1, 1, "Nota de venta : " + rf.id);
        p.text(1, 70, "2", 0, 1, 1, "HORA     : " + hora);
        p.text(1, 100, "2", 0, 1, 1, "DIA      : " + dia);
        p.text(1, 130, "2", 0, 1, 1, "USUARIO  : " + usuario);
        p.text(1, 160, "2", 0, 1, 1, "ITEMS    : " + itemsCount);
        p.text(1, 190, "2", 0, 1, 1, "CANTIDAD : " + Formatter.fnum(cant));
        p.print(1, 1);
        p.cls();

        imprimirListaProductos(p);
        imprimirQrs(p, qrItems);
        imprimirFeed(p);


        return true;
    }

}
