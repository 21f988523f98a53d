/*
 * Prints a warehouse movement ticket. A caller fills the public fields, calls setItems, and gets
 * an ESC/POS or ZPL variant from fabrica; the inherited imprimir then writes everything to the
 * PrinterSocket. Each variant writes a header with the operation, folio, time, user, device,
 * warehouse and the totals, then the product list, then the QR codes built from items. The
 * inherited confImpresora setting chooses between the 2-inch and 3-inch layouts.
 */
package com.belviria.movil.movilpost.utils.printer.ticket;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import juno.util.Convert;
import juno.util.Strings;

import zaldanor.connection.PrinterSocket;
import zaldanor.escpos.ESCPos;
import zaldanor.zpl.Zpl;

public abstract class ESMovimientoTicket extends TicketMascaraTask {
	public Almacen almacen;
	public AlmacenFolio folio;
	/** Lista de items a imprimir */
	public final List<AlmacenMovimiento> items = new ArrayList<>();
	/**
	 * itemsCount, cant and total are only printed here, never computed, so the caller must set
	 * them before printing or the ticket shows 0.
	 */
	public int itemsCount = 0;
	public double cant = 0d;
	public double total = 0d;
	
	public ESMovimientoTicket() {
		// The QR mask is always the INVENTARIO one, so the same mask governs both the QR output
		// and setItems.
		super(MascaraCapQR.fabrica(MascaraCapQR.INVENTARIO));
	}
	
	/** Agrega los items de acuerdo al comportamiento de la mascara; si registra por cantidad, repite cada movimiento */
	public void setItems(List<AlmacenMovimiento> each) {
		// Clearing first lets the same ticket be reused without items from an earlier call
		// building up.
		items.clear();
		if (mascaraCapQR.esRegistroPorCant()) {
			for (AlmacenMovimiento m : each) {
				// Math.round turns a quantity of 2.6 into three copies and 0.4 into none. A
				// negative quantity gives a negative count, so the loop never runs and the
				// movement is left out.
				int repetir = (int)Math.round(m.cantidad);
				for (int i = 0; i < repetir; i++) {
					// The same AlmacenMovimiento object is added each time, so the copies share
					// all their fields.
					items.add(m);
				}
			}
		} else {
			items.addAll(each);
		}
	}
	
	public static class ESMovimientoESCPos extends ESMovimientoTicket {
		@Override
		public boolean imprimir(PrinterSocket socket) throws Exception {
			String hora = Formatter.horaLarga(new Date()), dia = Formatter.fechaCorta(new Date());
			ESCPos escpos = new ESCPos(socket);
			escpos.init();
			escpos.delay(50L);
			escpos.setCharSize(18);
			escpos.setAlignment((byte) 0);
			escpos.setBold(true);
			escpos.println("   " + folio.operacion);
			escpos.setBold(false);
			escpos.println();
			setTextSizeSmall(escpos);
			escpos.setBold(true).println("Folio    : " + folio.id).setBold(false);
			// If the width setting matches neither radio button, none of these header lines are
			// printed, but the product list still uses the 3-inch layout.
			if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
				// Each column is left-padded to 30 characters, making two columns per line; longer
				// values are not cut and push the second column right.
				escpos.printfln("%1$-30s %2$-30s", "HORA     : " + hora, "DIA      : " + dia);
				escpos.printfln("%1$-30s %2$-30s", "USUARIO  : " + usuario, "DISPOSITIVO : " + folio.id_dispositivo);
				escpos.printfln("%1$-30s %2$-30s", "ALMACEN  : " + almacen.nombre, "ALMACEN  DESC : " + almacen.des);
				escpos.printfln("%1$-30s %2$-30s", "ITEMS    : " + itemsCount, "CANTIDAD : " + Formatter.fnum(cant));
			} else if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
				escpos.println("HORA     : " + hora).println("DIA      : " + dia);
				escpos.println("USUARIO  : " + usuario).println("DISPOSITIVO : " + folio.id_dispositivo);
				escpos.println("ALMACEN  : " + almacen.nombre).println("ALMACEN  DESC : " + almacen.des);
				escpos.println("ITEMS    : " + itemsCount).println("CANTIDAD : " + Formatter.fnum(cant));
			}
			imprimirListaProductos(escpos);
			imprimirQrs(escpos, items);
			escpos.feed(4);
			escpos.cut();
			return true;
		}
		
		public void imprimirListaProductos(ESCPos escpos) {
			// The 2-inch list puts the code and quantity on one 40-character line (25 + space +
			// 14) and the shortened name on the line below it.
			if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
				escpos.println();
				escpos.setBold(true).printfln("%1$-25s %2$14s", "  CODIGO", "CANT.").setBold(false);
				escpos.println("-----------------------------------------");
				for (AlmacenMovimiento s : items) {
					// The name falls back to the code, then to N/A, when empty, and is cut to 25
					// characters so it fits its column.
					String nombre = Strings.abbreviate(Strings.ifEmpty(s.nombre, Strings.ifEmpty(s.codigo, "N/A")).toString(), 25);
					escpos.printfln("%1$-25s %2$14s", "- " + s.codigo, Formatter.fnum(s.cantidad));
					escpos.println("  " + nombre);
				}
				escpos.println("-----------------------------------------");
				escpos.println();
			} else {
				// Any setting other than 2-inch gets a single-line row: code 18, name 30 and
				// quantity 11 right-aligned, 61 characters with the separating spaces.
				escpos.println("-------------------------------------------------------------");
				escpos.setBold(true).printfln("%1$-18s %2$-30s %3$11s", "CODIGO", "ARTICULO", "CANT.").setBold(false);
				escpos.println("-------------------------------------------------------------");
				for (AlmacenMovimiento s : items) {
					String nombre = Strings.abbreviate(Strings.ifEmpty(s.nombre, Strings.ifEmpty(s.codigo, "N/A")).toString(), 30);
					escpos.printfln("%1$-18s %2$-30s %3$11s", s.codigo, nombre, Formatter.fnum(s.cantidad));
				}
				escpos.println();
			}
		}
	}
	
	public static class ESMovimientoZpl extends ESMovimientoTicket {
		
		@Override
		public boolean imprimir(PrinterSocket socket) throws Exception {
			String hora = Formatter.horaLarga(new Date()), dia = Formatter.fechaCorta(new Date());
			Zpl zpl = new Zpl(socket);
			setup(zpl);
			zpl.start();
			if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
				// The header is one label 260 dots tall; x 250 puts the second field of each pair
				// in a right-hand column.
				zpl.size(widthDots(), 260);
				zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, folio.operacion);
				zpl.font(Zpl.Font.ZERO, 20, 19);
				zpl.text(10, sety(90), "Folio : " + folio.id);
				zpl.text(10, y(30), "Día : " + dia);
				zpl.text(250, y(), "Hora : " + hora);
				zpl.text(10, y(30), "Usuario : " + usuario);
				zpl.text(250, y(), "Dispositivo : " + folio.id_dispositivo);
				zpl.text(10, y(30), "Almacén : " + almacen.nombre);
				zpl.text(250, y(), "Almacén desc : " + almacen.des);
				zpl.text(10, y(30), "Items : " + itemsCount);
				zpl.text(250, y(), "Cantidad : " + Formatter.fnum(cant));
			} else if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
				// Without a second column, the eight detail lines stack, so this label is taller
				// at 380 dots.
				zpl.size(widthDots(), 380);
				zpl.text(50, sety(30), Zpl.Font.ZERO, 39, 40, folio.operacion);
				zpl.font(Zpl.Font.ZERO, 20, 19);
				zpl.text(10, sety(90), "Folio : " + folio.id);
				zpl.text(10, y(30), "Día : " + dia);
				zpl.text(10, y(30), "Hora : " + hora);
				zpl.text(10, y(30), "Usuario : " + usuario);
				zpl.text(10, y(30), "Dispositivo : " + folio.id_dispositivo);
				zpl.text(10, y(30), "Almacén : " + almacen.nombre);
				zpl.text(10, y(30), "Almacén desc : " + almacen.des);
				zpl.text(10, y(30), "Items : " + itemsCount);
				zpl.text(10, y(30), "Cantidad : " + Formatter.fnum(cant));
			}
			// The header label is closed before the list, because imprimirItem opens and prints a
			// separate label for each row.
			zpl.print(1).end();
			
			imprimirListaProductos(zpl);
			
			imprimirQrs(zpl, items);
			return true;
		}
		
		public void imprimirItem(Zpl zpl, Object codigo, Object nombre, Object cantidad) {
			zpl.start();
			if (confImpresora.rgrupPulgadas == R.id.rbtn3pulgadas) {
				// A 3-inch row is 26 dots tall with code, name and quantity side by side at x 10,
				// 175 and 475.
				zpl.size(widthDots(), 26);
				zpl.font(Zpl.Font.ZERO, 16, 16);
				zpl.text(10, 0, Convert.toString(codigo));
				zpl.text(175, 0, Strings.abbreviate(Convert.toString(nombre), 35));
				zpl.text(475, 0, Convert.toString(cantidad));
			} else if (confImpresora.rgrupPulgadas == R.id.rbtn2pulgadas) {
				// A 2-inch row is 52 dots tall: code and quantity on top, and the name in a
				// smaller font at y 24 under them.
				zpl.size(widthDots(), 52);
				zpl.font(Zpl.Font.ZERO, 16, 16);
				zpl.text(10, 0, "- " + Convert.toString(codigo));
				zpl.text(10, 24, Zpl.Font.ZERO, 14, 12, Strings.abbreviate("  " + Convert.toString(nombre), 35));
				zpl.text(295, 0, Convert.toString(cantidad));
			}
			zpl.print(1).end();
		}
		
		public void imprimirListaProductos(Zpl zpl) {
			// The column titles go through the same row layout as the items, so they line up with
			// them.
			imprimirItem(zpl, "CODIGO", "ARTICULO", "CANT.");
			imprimirSeparador(zpl);
			for (AlmacenMovimiento s : items) {
				String nombre = Strings.ifEmpty(s.nombre, Strings.ifEmpty(s.codigo, "N/A"));
				imprimirItem(zpl, s.codigo, nombre, Formatter.fnum(s.cantidad));
			}
			imprimirSeparador(zpl);
			// An empty label 70 dots tall leaves space between the list and the QR codes.
			zpl.start();
			zpl.size(widthDots(), 70);
			zpl.print(1).end();
		}
		
	}
	
	static public ESMovimientoTicket fabrica() {
		// Any printer preference that is not ESC/POS gets the ZPL variant.
		if (ConfImpresoraAct.Prefe.getInstance().esEscPos()) {
			return new ESMovimientoESCPos();
		} else {
			return new ESMovimientoZpl();
		}
	}
}
