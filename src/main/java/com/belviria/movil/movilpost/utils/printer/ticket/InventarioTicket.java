/*
 * Prints an inventory count ticket: a header with the folio, description, time, date, user, item
 * count and quantity, followed by the QR codes for items. Unlike the movement ticket, it prints no
 * product list. The constructor is package-private, so code outside the package gets its instance
 * from fabrica, which returns the ESC/POS or ZPL variant based on the printer preference. The TSPL
 * variant has to be built directly.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.tspl.TSPL;
import zaldanor.zpl.Zpl;

public abstract class InventarioTicket extends TicketMascaraTask {
	public Inventario inventario;
	/**
	 * Package-private and filled only through setItems, whose expansion decides how many QR codes
	 * imprimirQrs receives.
	 */
	List<InventarioItem.View> items = new ArrayList<>();
	public int itemsCount = 0;
	public double cant = 0d;
	
	InventarioTicket() {
		super(MascaraCapQR.fabrica(MascaraCapQR.INVENTARIO));
	}
	
	public void setItems(List<InventarioItem.View> each) {
		items.clear();
		if (mascaraCapQR.esRegistroPorCant()) {
			for (InventarioItem.View m : each) {
				// Rounding gives 1.5 three... no: 1.5 rounds to 2 copies and 0.49 to none; a
				// negative quantity adds nothing because the loop never runs.
				int repetir = (int)Math.round(m.cantidad);
				for (int i = 0; i < repetir; i++) {
					items.add(m);
				}
			}
		} else {
			items.addAll(each);
		}
	}
	
	public static class InventarioESCPos extends InventarioTicket {
		@Override
		public boolean imprimir(PrinterSocket socket) throws Exception {
			String hora = Formatter.horaLarga(new Date()), dia = Formatter.fechaCorta(new Date());
			ESCPos escpos = new ESCPos(socket);
			escpos.init();
			escpos.delay(50L);
			escpos.setCharSize(18);
			escpos.setAlignment((byte) 0);
			escpos.setBold(true).println("   Inventario");
			
			escpos.setBold(false);
			escpos.println();
			setTextSizeSmall(escpos);
			// Bold is switched off on the next line, so only the folio line prints bold.
			escpos.setBold(true).println("FOLIO    : " + inventario.folio);
			escpos.setBold(false).println("DESC     : " + inventario.descripcion);
			escpos.println("HORA     : " + hora).println("DIA      : " + dia);
			escpos.println("USUARIO  : " + usuario).println("ITEMS    : " + itemsCount)
							.println("CANTIDAD : " + Formatter.fnum(cant));
			escpos.println();
			imprimirQrs(escpos, items);
			escpos.feed(4);
			escpos.cut();
			return true;
		}
	}
	
	public static class InventarioZpl extends InventarioTicket {
		@Override
		public boolean imprimir(PrinterSocket socket) throws Exception {
			String hora = Formatter.horaLarga(new Date()), dia = Formatter.fechaCorta(new Date());
			Zpl zpl = new Zpl(socket);
			setup(zpl);
			zpl.start();
			// The label size is fixed at 405 by 250 dots whatever the width setting, unlike the
			// movement ticket, which uses widthDots.
			zpl.size(405, 250);
			zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, "Inventario");
			zpl.font(Zpl.Font.ZERO, 20, 19);
			zpl.text(10, sety(90), "FOLIO : " + inventario.folio);
			zpl.text(10, y(30), "DESC : " + inventario.descripcion);
			zpl.text(10, y(30), "DIA : " + dia);
			// x 185 puts the time beside the date, and later the quantity beside the item count,
			// in a second column.
			zpl.text(185, y(), "HORA : " + hora);
			zpl.text(10, y(30), "USUARIO : " + usuario);
			zpl.text(10, y(30), "ITEMS : " + itemsCount);
			zpl.text(185, y(), "CANTIDAD : " + Formatter.fnum(cant));
			zpl.print(1).end();
			imprimirQrs(zpl, items);
			return true;
		}
	}
	
	public static class InventarioTspl extends InventarioTicket {
		@Override
		public boolean imprimir(PrinterSocket socket) throws Exception {
			String hora = Formatter.horaLarga(new Date()), dia = Formatter.fechaCorta(new Date());
			TSPL tspl = new TSPL(socket);
			setup(tspl, "2", "1.60");
			tspl.codepage("UTF-8");
			// Every line has its own fixed y position 30 dots below the one before it, starting at
			// 120 under the title at 40.
			tspl.text(1, 40, "5", 0, 1, 1, "Inventario");
			tspl.text(1, 120, "2", 0, 1, 1, "FOLIO    : " + inventario.folio);
			tspl.text(1, 150, "2", 0, 1, 1, "DESC     : " + inventario.descripcion);
			tspl.text(1, 180, "2", 0, 1, 1, "HORA     : " + hora);
			tspl.text(1, 210, "2", 0, 1, 1, "DIA      : " + dia);
			tspl.text(1, 240, "2", 0, 1, 1, "USUARIO  : " + usuario);
			tspl.text(1, 270, "2", 0, 1, 1, "ITEMS    : " + itemsCount);
			tspl.text(1, 300, "2", 0, 1, 1, "CANTIDAD : " + Formatter.fnum(cant));
			// The header is printed and the buffer cleared before imprimirQrs, so the QR codes do
			// not draw over the header text.
			tspl.print(1, 1).cls();
			imprimirQrs(tspl, items);
			imprimirFeed(tspl);
			return true;
		}
	}
	
	public static InventarioTicket fabrica() {
		// Only the ESC/POS and ZPL variants come from here; anything that is not ESC/POS gets ZPL.
		if (ConfImpresoraAct.Prefe.getInstance().esEscPos()) {
			return new InventarioESCPos();
		} else {
			return new InventarioZpl();
		}
	}
}
