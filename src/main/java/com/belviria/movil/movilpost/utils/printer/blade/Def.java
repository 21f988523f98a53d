package com.belviria.movil.movilpost.utils.printer.blade;

import java.util.List;

import juno.util.Convert;
import juno.util.Strings;

/** Computed Define, evalua el parametro y arma el string */
public abstract class Def {
	/** Nombre de la definicion ->substr(parametros...) */
	public final String name;
	/** Linea extraida del archivo eti */
	public final String line;
	/** Contenido desde el prefijo func( hasta antes del parentesis de cierre */
	public final String content;
	/** parametros de la definicion */
	public final List<String> params;
	
	public Def(String name, String line) {
		this.name = name;
		this.line = line;
		// content keeps the "substr(" prefix and stops before the first ")", e.g. "X
		// substr(AB,0,1) Y" gives "substr(AB,0,1".
		content = Struct.substr(line, name + "(", ")");
		params = Struct.paramsOf(content, name + "(");
	}
	
	public String compile() {
		String def = execute();
		// Appending ")" rebuilds the whole call, so every identical call on the line is replaced
		// by the result.
		return line.replace(content + ")", def);
	}
	
	public abstract String execute();
	
	@Override
	public String toString() {
		return "Def{" +
							"name='" + name + '\'' +
							", params=" + params +
							", line='" + line + '\'' +
							", content='" + content + '\'' +
							'}';
	}
	
	public static class SubStr extends Def {
		public SubStr(String line) {
			super("substr", line);
		}
		
		public String substr(String s, int begin, int end) {
			if (Strings.isEmpty(s)) {
				return s;
			}
			int len = s.length();
			return s.substring(begin, Math.min(end == -1 ? len : end, len));
		}
		
		@Override
		public String execute() {
			// params[0] is the text, [1] begin, [2] end. A missing begin gives 0 and a missing end
			// gives -1, which means up to the cap.
			int i = 1,
							len = params.size();
			String s = 0 < len ? params.get(0) : "";
			int b = i++ < len ? Convert.toInt(params.get(i - 1)) : 0,
							e = i++ < len ? Convert.toInt(params.get(i - 1)) : -1;
			return substr(s, b, e);
		}
	}
}
