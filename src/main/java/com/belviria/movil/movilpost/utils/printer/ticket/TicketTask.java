/*
 * Prints a ticket in the background by reading the printer settings, opening the configured
 * printer socket and handing it to the subclass's imprimir. It then pauses 200 ms and closes the
 * socket whatever the outcome. When printing succeeds and the socket writes to a file, onResponse
 * shows a notification for that file. The class also offers shared helpers for ZPL, TSPL and
 * ESC/POS output that size each line by the 2-inch or 3-inch paper setting. It keeps a running
 * vertical coordinate for subclasses.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;

import java.io.IOException;

import juno.concurrent.AbstractAsync;
import juno.io.IOUtils;

import zaldanor.connection.FileSocket;
import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class TicketTask extends AbstractAsync<Boolean> {
    protected final ConfImpresoraAct.Prefe confImpresora=ConfImpresoraAct.Prefe.getInstance();
    PrinterSocket _socket;
    public String usuario;

    TicketTask() {}

    @Override
    public Boolean doInBackground() throws Exception {
        // Settings are read again on every run, so a printer change applies to the next ticket; an
        // IOException is rethrown with an "Error al imprimir" prefix, and the finally block closes
        // the socket even when open or printing fails.
        try {
            confImpresora.leer();
            _socket = confImpresora.getPrinterSocket();
            _socket.open();
            boolean imprimir=imprimir(_socket);
            // The pause comes after imprimir returns and before the finally block closes the
            // socket.
            PrinterSocket.delay(200);
            return imprimir;
        } catch (IOException e) {
            throw new Exception("Error al imprimir: \n" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(_socket);
        }
    }

    @Override
    public void onResponse(Boolean response) throws Exception {
        super.onResponse(response);
        // Relies on _socket having been set by doInBackground; only a true result from a
        // file-backed socket leads to the notification.
        if (response && _socket instanceof FileSocket) {
            ConfImpresoraAct.mostrarNotificacion(((FileSocket) _socket).getFile());
        }
    }

    /**
     * Subclasses write the whole ticket to the already open socket; the returned value becomes the
     * task result.
     */
    public abstract boolean imprimir(PrinterSocket socket) throws Exception;

    public void setup(Zpl zpl){
        zpl.start();
        zpl.setSumX(20);
        zpl.labeTop(0);
        zpl.labeShift(0);
        zpl.labelHome(0,0);
        zpl.printOrientation(Zpl.PrintOrientation.INVERT);
        zpl.trackingMode(Zpl.TrackingMode.CONTINUOUS);
        zpl.printImageOfLabelOff();
        zpl.sendcommand("^JMA");
        zpl.barcodeFieldDefault(2, 3.0f, 10);
        zpl.utf8();
        zpl.end();
    }

    public int widthDots(){
        // Returns 609 dots only when 3-inch paper is selected and 406 for any other selection,
        // including 2-inch.
        return(confImpresora.rgrupPulgadas !=R.id.rbtn3pulgadas?406:609);
    }
    public void imprimirSeparador(Zpl zpl){
        // Any selection other than 3-inch or 2-inch prints no separator.
        if(confImpresora.rgrupPulgadas ==R.id.rbtn3pulgadas){
            imprimetxt(zpl,"----------------------------------------------------------------------------------------------------");
        }else if(confImpresora.rgrupPulgadas ==R.id.rbtn2pulgadas){
            imprimetxt(zpl,"-------------------------------------------------------------------");
        }
    }
    public void imprimetxt(Zpl zpl, String texto){
        // Each call sends its text as its own one-line label: 3-inch uses a 32-dot-high label with
        // font height 16, 2-inch a 20-dot-high label with font 10 by 6, and any other selection
        // prints nothing.
        if(confImpresora.rgrupPulgadas ==R.id.rbtn3pulgadas){
            zpl.start();
            zpl.size(widthDots(), 32);
            zpl.text(1, 1, Zpl.Font.A, 16, texto);
            zpl.print(1);
            zpl.end();
        }else if(confImpresora.rgrupPulgadas ==R.id.rbtn2pulgadas){
            zpl.start();
            zpl.size(widthDots(), 20);
            zpl.text(1, 1, Zpl.Font.A, 10, 6, texto);// FONT A 10px x 6px
            zpl.print(1);
            zpl.end();
        }
    }

    ///*********== TSC ============*/////
    public void setup(TSPL tspl, String width, String height) {
        // The buffer is cleared before the settings and again after them, so no label content is
        // left over when the caller starts drawing.
        tspl.cls();
        tspl.size(width, height);
        tspl.gap(0, 0);
        tspl.setRibbonOff();
        tspl.direction(0,0);
        tspl.reference(0,0);
        tspl.offset(0);
        tspl.cls();
    }
    public void imprimirFeed(TSPL tspl){
        // Prints an empty text on a 2 by 0.3 label to advance the paper; the label size stays at
        // this value until the next size call.
        tspl.size("2","0.3");
        tspl.text(5, 10, "2", 0, 1, 1, "");
        tspl.print(1,1);
        tspl.cls();
    }

    public void imprimetxt(TSPL tspl, String texto){
        // As in the ZPL version, each line is printed as a separate label, and cls after each
        // print empties the buffer for the next line.
        if(confImpresora.rgrupPulgadas ==R.id.rbtn3pulgadas){
            tspl.size("2.30","0.16");
            tspl.text(1, 1, "B.FNT", 0, 1, 2,texto);
            tspl.print(1,1);
            tspl.cls();
        }else if(confImpresora.rgrupPulgadas ==R.id.rbtn2pulgadas){
            tspl.size("2","0.10");
            tspl.text(1, 1, "A.FNT", 0, 1, 2,texto);
            tspl.print(1,1);
            tspl.cls();
        }
    }
    public void setTextSizeSmall(ESCPos escPos) {
        // init runs first, so the three-byte ESC '!' command below starts from reset print modes.
        escPos.init();
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b; cmd[1] = '!'; cmd[2] = 0x03;
        escPos.write(cmd);
    }
    /**
     * Running y position shared by subclass drawing code: y(val) adds and returns the new value,
     * so with _y at 10, y(30) returns 40. sety resets it, and nothing in this class resets it
     * between tasks.
     */
    private int _y;
    protected int y(int val){return _y+=val;}
    protected int y(){return _y;}
    protected int sety(int val){return _y=val;}

}
