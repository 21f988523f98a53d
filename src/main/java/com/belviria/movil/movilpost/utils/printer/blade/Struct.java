package com.belviria.movil.movilpost.utils.printer.blade;

import com.belviria.movil.movilpost.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import juno.util.Collect;
import juno.util.Convert;
import juno.util.Strings;

/**
 * Estructura minima de tags. Un tag tiene la sintaxis
 * <pre>
 *   @incio params,...
 *   contenido
 *   @end
 * </pre>
 */
public class Struct {
	/** Nombre de la estructura incluye '@' */
	public final String name;
	
	/** Las variables pasadas como parametros al tag ->@record 0, 180, 10 */
	public final List<String> params = new ArrayList<>();
	
	/** Contenido que no sea nombre ni parametros ni el @end */
	public String content;
	
	/**
	 * The first line of data holds the tag and its parameters. The remaining lines, joined by
	 * newlines, become content.
	 */
	public Struct(String name, String data) {
		this.name = name;
		// Null data, from an absent section, leaves content null and params empty.
		if (data == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		List<String> parts = Strings.splitNonRegex(data, "\n", false);
		for (int i = 0; i < parts.size(); i++) {
			String s = parts.get(i);
			if (i == 0) {
				params.addAll(paramsOf(s, name));
			} else {
				if (i > 1) {
					buf.append("\n");
				}
				buf.append(s);
			}
		}
		content = buf.toString();
	}
	
	/** Interpola las declaraciones de variable <code>%var%</code> no las funciones <code>substr(%var%)</code> */
	public String compileVars(Map<String, Object> params) {
		String def = content;
		if (def == null) {
			return "";
		}
		// Keys are replaced in map order, so a value containing another %key% may or may not be
		// expanded.
		for (Map.Entry<String, Object> e : params.entrySet()) {
			String var = '%' + e.getKey() + '%';
			String value = Convert.toString(e.getValue());
			def = def.replace(var, value);
		}
		return def;
	}
	
	/** Linea por linea, evalua las funciones definidas como substr(param1,param2) */
	public String compile(Map<String, Object> params) {
		// Variables go first so substr arguments can be %vars%.
		String data = compileVars(params);
		List<String> lines = Strings.splitNonRegex(data, "\n", false);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Only the first substr( call on a line is evaluated.
			if (Utils.substrWith(line, "substr(", ")")) {
				line = new Def.SubStr(line).compile();
			}
			lines.set(i, line);
		}
		return Collect.join(lines, "\n");
	}
	
	@Override
	public String toString() {
		return "Struct{" +
							"name='" + name + '\'' +
							", params=" + params +
							", content='" + content + '\'' +
							'}';
	}
	
	// helpers
	
	public static List<String> paramsOf(String str, String s) {
		// Removes every occurrence of s, not only the prefix, then splits on commas and trims,
		// e.g. "@record 20, 10, 200" gives 20, 10, 200.
		List<String> ls = Strings.splitNonRegex(str.replace(s, ""), ",", false);
		for (int i = 0; i < ls.size(); i++) {
			ls.set(i, ls.get(i).trim());
		}
		return ls;
	}
	
	/**
	 * The result includes prefix and excludes suffix, and suffix is searched from the prefix on.
	 * Null if either is missing.
	 */
	public static String substr(String content, String prefix, String suffix) {
		int start = content.indexOf(prefix);
		if (start == -1) {
			return null;
		}
		int end = content.indexOf(suffix, start);
		if (end == -1) {
			return null;
		}
		return content.substring(start, end);
	}
	
	public static class Init extends Struct {
		public Init(String data) {
			super("@init", data);
		}
	}
	
	public static class Header extends Struct {
		public Header(String data) {
			super("@header", data);
		}
	}
	
	public static class Record extends Struct {
		/** Renglon donde inician los registros ->@record inicio, suma, limite */
		public final int start;
		/** Salto de renglon entre registros */
		public final int sum;
		/** Cantidad de registros limite por pagina */
		public final int limit;
		
		public Record(String data) {
			super("@record", data);
			// Defaults: start 0, sum 1, limit 1 record per page.
			this.start = 0 < params.size() ? Convert.toInt(params.get(0)) : 0;
			this.sum = 1 < params.size() ? Convert.toInt(params.get(1)) : 1;
			this.limit = 2 < params.size() ? Convert.toInt(params.get(2)) : 1;
		}
	}
	
	public static class Footer extends Struct {
		public Footer(String data) {
			super("@footer", data);
		}
	}
	
	public static class Finalize extends Struct {
		public Finalize(String data) {
			super("@finalize", data);
		}
	}
}
