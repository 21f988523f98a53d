/*
 * Splits a scanned string into tokens and reads them by position, returning a caller-supplied
 * default when a position is absent or its token does not parse. The first token is the code. Cant
 * reads a quantity at position 1, and PrecioVal reads a price at position 1 after splitting on
 * '$'.
 */
package com.belviria.movil.movilpost.utils.barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CodigoSplit {
    final String[] data;

    /**
     * Each character of delimitadores is a separator, and consecutive separators yield no empty
     * tokens, so "A\t\t3" with "\t" gives [A, 3].
     */
    public static List<String> tokensAsList(String source, String delimitadores) {
        StringTokenizer tokens = new StringTokenizer(source, delimitadores);
        List<String> out = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            out.add(tokens.nextToken());
        }
        return out;
    }

    public static String[] tokensAsArray(String code, String delimitadores) {
        return tokensAsList(code, delimitadores).toArray(new String[0]);
    }

    public CodigoSplit(String source, String delimitadores) {
        this(tokensAsArray(source, delimitadores));
    }

    public CodigoSplit(String simpleCodigo) {
        this(new String[]{simpleCodigo});
    }

    private CodigoSplit(String[] data) {
        this.data = data;
    }

    public boolean hasIndex(int i) {
        return i < data.length;
    }

    public String getAsString(int index, String def) {
        return hasIndex(index) ? data[index] : def;
    }

    public double getAsDouble(int index, double def) {
        String val = getAsString(index, null);
        if (val == null) {
            return def;
        }
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public String codigo() {
        return getAsString(0, "");
    }

    /**
     * With tab, "ABC\t3" becomes [ABC, 3] and cantidad reads 3. Without it the whole string is one
     * token, so cantidad returns its default.
     */
    public static Cant cantOf(String codigo, boolean tab) {
        if (tab) {
            return new Cant(codigo, "\t");
        }
        return new Cant(codigo);
    }

    public static class Cant extends CodigoSplit {

        private Cant(String source, String delimitadores) {
            super(source, delimitadores);
        }

        private Cant(String simpleCodigo) {
            super(simpleCodigo);
        }

        public double cantidad(double def) {
            return getAsDouble(1, def);
        }
    }

    public static class PrecioVal extends CodigoSplit {
        public PrecioVal(String codigo) {
            // A leading '$' yields no empty token, so "$1250" gives a single token and
            // precioAsDouble returns def, while "X$1250" puts the price at position 1.
            super(tokensAsArray(codigo, "$"));
        }

        public double precioAsDouble(double def) {
            String p = getAsString(1, null);
            if (p != null) {
                int len = p.length();
                if (len != 0) {
                    if (len == 1) {
                        p = "0." + p;
                    }
                    // Sin punto decimal: los dos últimos dígitos son los decimales.
                    if (!p.contains(".")) {
                        StringBuffer buff = new StringBuffer(len);
                        // Walks the digits from the right and inserts '.' after the second one, so
                        // "1250" builds "05.21", which reverses to "12.50" and parses as 12.5.
                        for (int i = len - 1, j = 0; i > -1; i--, j++) {
                            buff.append(p.charAt(i));
                            if (j == 1) {
                                buff.append('.');
                            }
                        }
                        p = buff.reverse().toString();
                    }
                    // A two-digit input such as "25" leaves the loop as ".25", so a leading zero
                    // is added to give "0.25".
                    if (p.indexOf(".") == 0) {
                        p = "0" + p;
                    }
                    try {
                        return Double.parseDouble(p);
                    } catch (NumberFormatException ex) {
                    }
                }
            }
            return def;
        }
    }
}
