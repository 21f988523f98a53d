package com.belviria.movil.movilpost.utils.printer.blade;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.HashMap;
import java.util.Map;

import juno.io.IOUtils;

import zaldanor.connection.PrinterSocket;

public class EtiBuild {
	public Struct.Init sInit;
	public Struct.Header sHeader;
	public Struct.Record sRecord;
	public Struct.Footer sFooter;
	public Struct.Finalize sFinalize;
	
	/**	Contador del renglon absoluto donde comienza lo que se esta imprimiendo */
	int y;
	/**	Contador del registro actual, uno a uno se incrementa, el indice al iterable de datos */
	int i;
	/** Contador de registros que se imprimen en una seccion */
	int row;
	/** Contador de seccion, cada hoja */
	int page_number;
	/** Cantidad de hojas maxima a imprimir */
	int page_size;

	/** Parametros interpolables */
	private final Map<String, Object> mParams = new HashMap<>();
	/**
	 * Reused for every record and never cleared, so a key record() does not set keeps the previous
	 * record's value.
	 */
	private final Map<String, Object> mRecord = new HashMap<>();
	
	public EtiBuild(InputStream in) throws Exception {
		String content = new String(IOUtils.readCharArray(in));
		// A missing section yields null, and its Struct compiles to an empty string.
		sInit = new Struct.Init(Struct.substr(content, "@init", "@end"));
		sHeader = new Struct.Header(Struct.substr(content, "@header", "@end"));
		sRecord = new Struct.Record(Struct.substr(content, "@record", "@end"));
		sFooter = new Struct.Footer(Struct.substr(content, "@footer", "@end"));
		sFinalize = new Struct.Finalize(Struct.substr(content, "@finalize", "@end"));
	}
	
	private void reset(It it) {
		y = sRecord.start;
		i = 0;
		row = 0;
		page_number = 1;
		// Sheets needed, e.g. 25 records with limit 10 give 3.
		page_size = (int)Math.ceil(it.size() / (double)sRecord.limit);
	}
	
	private void fill(Map<String, Object> params) {
		params.put("_y", y);
		params.put("_i", i);
		params.put("_row", row);
		params.put("_page_number", page_number);
		params.put("_page_size", page_size);
	}
	
	/**
	 * Synchronized because the counters and both maps are instance state shared by every print.
	 */
	public synchronized void print(It it, PrinterSocket socket) throws Exception {
		// @init is compiled before reset, so any _ counters in mParams come from the previous
		// print or are absent.
		socket.writeString(sInit.compile(mParams));
		
		reset(it);
		// do-while: with zero records one header and one footer are still written.
		do {
			if (row == 0) { //nueva hoja
				y = sRecord.start;
				fill(mParams);
				it.header(mParams);
				socket.writeString(sHeader.compile(mParams));
			}
			//imprime los registros de un bloque
			if (i < it.size()) {
				fill(mRecord);
				it.record(mRecord, i);
				socket.writeString(sRecord.compile(mRecord));
				// Next record line, e.g. start 20 and sum 10 give 20, 30, 40.
				y += sRecord.sum;
				row++;
			}
			// Closes the sheet at the record limit or after the last record.
			if (row >= sRecord.limit || i >= it.size() - 1) {
				fill(mParams);
				it.footer(mParams);
				socket.writeString(sFooter.compile(mParams));
				row = 0;
				page_number++;
			}
			i++;
		} while (i < it.size());
		socket.writeString(sFinalize.compile(mParams));
	}
	
	public Map<String, Object> getParams() {
		return mParams;
	}
	
	public void setParams(HashMap<String, Object> m) {
		mParams.clear();
		mParams.putAll(m);
	}
	
	public static EtiBuild of(InputStream in) throws Exception {
		try (InputStream c = in) {
			return new EtiBuild(c);
		}
	}
	
	@Override
	public String toString() {
		return "" + sInit + sHeader + sRecord + sFooter;
	}
	
	public static void main(String[] args) throws Exception {
		EtiBuild etiBuild = of(new StringBufferInputStream("" +
										"@init\n" +
										"SIZE 51mm,25mm\n" +
										"GAP 3mm,0mm\n" +
										"@end\n" +
										"\n" +
										"@header\n" +
										"TEXT 1, 10, \"A.FNT\", 0, 1, 2, %folio%\n" +
										"@end\n" +
										"\n" +
										"@record 20, 10, 200\n" +
										"TEXT 1, %y%, \"A.FNT\", 0, 1, 2, %codigo%\n" +
										"@end\n" +
										"\n" +
										"@footer\n" +
										"PRINT 1,1\n" +
										"@end\n" +
										"\n\n"));
		System.out.println(etiBuild);
	}
	
	public interface It {
		int size();
		/** Llena los parametros del encabezado */
		void header(Map<String, Object> params);
		/** Llena el registro actual */
		void record(Map<String, Object> params, int i);
		/** Llena los parametros del pie de pagina */
		void footer(Map<String, Object> params);
	}
}
