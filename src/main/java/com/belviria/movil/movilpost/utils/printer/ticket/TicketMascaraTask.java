/*
 * Shared QR printing for tickets whose QR content follows a capture mask. Each of the three
 * printer languages gets its own imprimirQrs, and all follow one path: the mask splits the items
 * into groups and builds one QR string per group. Each group then prints as an entry captioned
 * "Label i of n w/ k item(s)", sized by the mask's cell width and bottom margin.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.List;

import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class TicketMascaraTask extends TicketTask {

    /**
     * Each subclass supplies it through the constructor with the mask for its ticket kind;
     * setItems and every imprimirQrs read it.
     */
    protected final MascaraCapQR mascaraCapQR;

    TicketMascaraTask(MascaraCapQR mascaraCapQR) {
        this.mascaraCapQR = mascaraCapQR;
    }

    public <V> void imprimirQrs(Zpl p, List<V> qrItems) {
        final List<List<V>> groups = mascaraCapQR.particionar(qrItems);

        for(int i = 0; i < groups.size(); i++){
            final List<V> group = groups.get(i);
            final String qr = mascaraCapQR.qr(group);

            p.delay(100);
            p.start();

            // Height grows with the mask's bottom margin in millimetres, turned into dots at 203
            // dpi, over a base of 370.
            p.size(widthDots(), (int)(mascaraCapQR.getMargenInferiorQR() * 203 / 25.4f) + 370);
            p.text(5, 20, Zpl.Font.ZERO, 14, "Label " + (i+1) + " of " + groups.size() + " w/ " + group.size() + " item(s)");

            p.qrcode(10, 40, 2, mascaraCapQR.getAnchoCelda(), Zpl.ErrorCorrectionLevel.L, qr);

            p.print(1);
            p.end();
        }
    }

    public <V> void imprimirQrs(TSPL p, List<V> qrItems) {
        final List<List<V>> groups = mascaraCapQR.particionar(qrItems);

        for(int i = 0; i < groups.size(); i++){
            final List<V> group = groups.get(i);
            final String qr = mascaraCapQR.qr(group);

            p.delay(100);

            // The length in inches is the bottom margin converted from millimetres plus 2.3, so a
            // 5 mm margin gives about 2.497 inches.
            p.size("2", Float.toString(mascaraCapQR.getMargenInferiorQR()/25.4f + 2.3f));
            p.text(5, 50, "1", 0, 1, 1, "Label " + (i+1) + " of " + groups.size() + " w/ " + group.size() + " item(s)");

            p.qrcode(5, 90, "M", mascaraCapQR.getAnchoCelda(), "A", 0, "M2", "S7", qr);

            p.print(1, 1);
            p.cls();
        }
    }

    public <V> void imprimirQrs(ESCPos p, List<V> qrItems) {
        final List<List<V>> groups = mascaraCapQR.particionar(qrItems);

        for(int i = 0; i < groups.size(); i++){
            final List<V> group = groups.get(i);
            final String qr = mascaraCapQR.qr(group);
            p.delay(100);
            p.println("Label " + (i+1) + " of " + groups.size() + " w/ " + group.size() + " item(s)");
            p.printQR(qr, 50, mascaraCapQR.getAnchoCelda(), 49);
            // The margin is truncated to a whole feed count, so a margin of 5.8 feeds 5.
            p.feed((int)mascaraCapQR.getMargenInferiorQR());
            p.println();
        }
    }

}
