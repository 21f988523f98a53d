package com.belviria.movil.movilpost.utils;

import java.net.NetworkInterface;
import java.util.regex.Pattern;

import juno.util.Strings;

/**
 * <p> Esta clase agrupa una serie de m &eacute;todos que sirven para realizar diversas
 * operaciones. </p>
 */
public final class Utils {

    /**
     * Local part allows letters, digits, '_', '-' and '+' in dot-separated runs, and the domain
     * must end in a letter-only label of at least two characters, so "a@b" is rejected but
     * "a.b+c@d-e.com" is accepted.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
        "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" +
        "(\\.[A-Za-z]{2,})$"
    );

    private Utils() {
    }

    /**
     * <p> Elimina los guiones, dos puntos y espacios de la direcci&oacute;n <b>mac</b> y la
     * devuelve con may&uacute;sculas. </p>
     *
     * @param mac direcci&oacute;n <b>MAC</b>.
     *
     * @return direcci&oacute;n <b>MAC</b> sin guiones, dos puntos y espacios.
     */
    public static String limpiarMac(String mac) {
        // Separators are removed before upper-casing, so "aa-bb:cc dd" becomes "AABBCCDD". A null
        // mac throws NullPointerException.
        return mac.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "").toUpperCase();
    }

    /**
     * Expects an even-length string with no separators. Pairs are joined by ':', so "AABBCC"
     * becomes "AA:BB:CC". An odd length throws StringIndexOutOfBoundsException on the last pair.
     */
    public static String fMacAddr(String mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(":");
            }
            sb.append(mac.charAt(i));
            sb.append(mac.charAt(i + 1));
        }
        return sb.toString();
    }

    public static String fMacAddr(byte[] bts) {
        if (bts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bts) {
            // A negative byte prints as its unsigned value, so {0x00, 0x1A, -1} gives "00:1A:FF".
            sb.append(String.format("%02X:", b));
        }
        // Drops the trailing ':'. The guard keeps an empty array returning "" instead of failing.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String fMacAddr(NetworkInterface ni)
    throws Exception {
        // getHardwareAddress returns null when the interface has no readable address, and that
        // null is passed back to the caller.
        return fMacAddr(ni.getHardwareAddress());
    }

    /**
     * <p> Formatea la direcci&oacute;n <b>MAC</b> en grupos de tres caracteres separados
     * por espacios. </p>
     *
     * @param mac direcci&oacute;n <b>MAC</b>.
     *
     * @return direcci&oacute;n <b>MAC</b> disfrazada.
     */
    public static String disfrazarMac(String mac) {
        // A null or empty mac yields "" without reaching limpiarMac.
        if (Strings.isEmpty(mac)) {
            return "";
        }
        mac = limpiarMac(mac);

        StringBuilder nuevoFormato = new StringBuilder();

        //Column.
        int col = 1;
        // col restarts at 1 and a space goes in when it reaches 4, which gives groups of three.
        // "AABBCCDDEEFF" becomes "AAB BCC DDE EFF". The space is added only before a following
        // character, so there is never a trailing space.
        int maxCol = 4;

        //Position in the mac.
        int pos = 0;

        //Samples.
        char sample;

        //Iterate mac.
        while (pos < mac.length()) {
            //Start a new group.
            if (col == maxCol) {
                //Append separator.
                nuevoFormato
                    .append(" ");
                col = 1;
            }

            //Take sample.
            sample = mac.charAt(pos);

            //Append mac formated.
            nuevoFormato.append(sample);

            //Increase col.
            col++;
            pos++;
        }

        return nuevoFormato.toString();
    }

    /**
     * <p> Valida si el argumento <b>input</b> es un correo o no. </p>
     *
     * @param input cadema que se evaluar&aacute; si es un correo o no.
     *
     * @return {@code true} si <b>input</b> no es correo y {@code false} en caso contrario.
     */
    public static boolean notIsEmail(CharSequence input) {
        return !EMAIL_PATTERN.matcher(input).matches();
    }

    /**
     * <p> Recupera el contenido de <b>haystack</b> que se encuentre entre los textos
     * <b>from</b> y <b>to</b>. </p>
     *
     * @param haystack texto del cual se va a sacar el subtexto.
     * @param from     inicio del subtexto.
     * @param to       final del subtexto.
     *
     * @return subtexto incluido entre los textos <b>from</b> y <b>to</b> o {@code null} en caso de
     * que no se encuentre <b>from</b>.
     */
    public static String substr(String haystack, String from, String to) {
        int start = haystack.indexOf(from);
        if (start == -1) {
            return null;
        }
        start += from.length();
        // The search for "to" starts after "from". If "to" is missing, everything up to the end is
        // returned, so substr("x[a]y", "[", "]") gives "a" and substr("x[a", "[", "]") gives "a".
        int end = haystack.indexOf(to, start);
        if (end == -1) {
            end = haystack.length();
        }
        return haystack.substring(start, end);
    }

    /**
     * Comprueba si existen los textos <b>from</b> y <b>to</b> en <b>haystack</b> y, en ese órden.
     *
     * @param haystack texto al cual se evaluará.
     * @param from     valor que debe ser ubicado primero que <b>to</b>.
     * @param to       valor que debe ser ubicado después que from
     *
     * @return verdadero si <b>haystack</b> incluye a los textos <b>from</b> y <b>to</b>.
     */
    public static boolean substrWith(String haystack, String from, String to) {
        int start = haystack.indexOf(from);
        if (start == -1) {
            return false;
        }
        // "to" is searched from the start of "from", not its end, so the two may overlap:
        // substrWith("ab", "ab", "b") is true.
        if (haystack.indexOf(to, start) == -1) {
            return false;
        }
        return true;
    }

    /**
     * <p> Verifica si la cadena de texto <b>haystack</b> contiene <b>alguno</b> de los textos
     * incluidos en el argumento <b>needleAny</b>. </p>
     *
     * @param haystack texto del cual se va o no a encontrar algunos de los textos en
     *                 <b>needleAny</b>.
     * @param needleAny textos que se van a buscar en <b>haystack</b>.
     *
     * @return {@code true} si se encuentra alguno de los textos en <b>haystack</b> y
     * {@code false} en caso contrario.
     */
    public static boolean containsSome(String haystack, String... needleAny) {
        // An empty needleAny always returns false.
        for (String needle : needleAny) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p> Elimina los espacios en blanco al inicio del contenido de <b>s</b>. </p>
     *
     * @param s texto al que se quiere realizar la operación.
     *
     * @return texto sin espacios al inicio.
     */
    public static String ltrim(String s) {
        return s.replaceAll("^\\s+", "");
    }

    /** <p> Elimina los espacios en blanco al final del contenido de <b>s</b>. </p>
     *
     * @param s texto al que se quiere realizar la operación.
     *
     * @return texto sin espacios al final.
     */
    public static String rtrim(String s) {
        return s.replaceAll("\\s+$", "");
    }

    public static void delay(long mils) {
        try {
            // An interrupt or a negative value ends the call silently. The thread's interrupt
            // status stays cleared.
            Thread.sleep(mils);
        } catch (Exception ex) {
        }
    }
}
