/*
 * Text formatting helpers for money, plain numbers, dates, relative "time ago" tags, links and
 * HTML detail lists. Money uses a fixed "0.00" pattern with a dot as decimal separator, and the
 * result is dropped into the %moneda% slot of the template in Conf.inst.formato_moneda. Formatted
 * dates go through fdate, which uses Android's DateFormat and uppercases the result, so month and
 * day names and AM/PM markers come out in capitals. The class holds no state besides its shared
 * formatters and patterns.
 */
package com.belviria.movil.movilpost.utils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;

import com.belviria.movil.movilpost.config.Conf;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import juno.util.Collect;
import juno.util.Convert;
import juno.util.Strings;

public final class Formatter {

    private Formatter() {}

    /** Se usará un punto como separador decimal */
    private static final char MONEDA_SEPARATOR = '.';
    /**
     * Always two decimals and no grouping: 1234.5 becomes "1234.50".
     */
    private static final DecimalFormat MONEDA_FORMAT = newDecimalFormat("0.00", MONEDA_SEPARATOR);
    /**
     * Up to seven decimals with trailing zeros dropped: 2.50 becomes "2.5", 3.0 becomes "3".
     */
    private static final DecimalFormat NUMBER_FORMAT = newDecimalFormat("#.#######", MONEDA_SEPARATOR);

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?)://|www\\.)"
                    + "(([\\w\\-]+\\.)+?([\\w\\-.~]+/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);


    /**
     * Literal dot, used by f2dec to split the two-decimal money text.
     */
    private static final Pattern sep = Pattern.compile("\\Q.\\E");
    /**
     * Matches every character that is not a digit, dot or minus sign.
     */
    private static final Pattern toDoublePattern = Pattern.compile("[^\\d.-]");

    public static DecimalFormatSymbols newDecimalSymbols(char separator) {
        // Starts from the default locale's symbols, so only the decimal separator is forced.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(separator);
        return symbols;
    }

    public static DecimalFormat newDecimalFormat(String pattern, char separator) {
        return new DecimalFormat(pattern, newDecimalSymbols(separator));
    }

    public static String fmoneda(String str) {
        // Each %moneda% occurrence in the template is replaced with the amount text.
        return Conf.inst.formato_moneda.replace("%moneda%", str);
    }

    public static String fmoneda(double d) {
        return fmoneda(MONEDA_FORMAT.format(d));
    }

    public static String monedaSinEspacio(double d) {
        // Strips every space, including any the template puts between symbol and amount.
        return fmoneda(d).replace(" ", "");
    }

    public static String fnum(double n) {
        return NUMBER_FORMAT.format(n);
    }

    public static double toDouble(String number) {
        // Non-numeric characters are stripped before conversion: "$1,234.50" becomes "1234.50",
        // but a comma used as decimal separator is dropped too, so "12,5" becomes "125".
        return Convert.toDouble(Strings.trim(toDoublePattern.matcher(number).replaceAll("")));
    }

    static String fdate(String format, Calendar calendar) {
        // Uppercasing changes names and markers only; digits are unchanged.
        return DateFormat.format(format, calendar).toString().toUpperCase();
    }

    public static String fdate(String format) {
        return fdate(format, Calendar.getInstance());
    }

    public static String fdate(String format, Date date) {
        return fdate(format, calendar(date));
    }

    static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static boolean sonDelMismoDia(Calendar calendar1, Calendar calendar2) {
        // Field-by-field comparison in each calendar's own time zone, ignoring the time of day.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean esDeHoy(Calendar date) {
        return sonDelMismoDia(date, Calendar.getInstance());
    }

    public static boolean esDeHoy(Date date) {
        return esDeHoy(calendar(date));
    }

    public static String fechaTag(Calendar date) {
        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - date.getTimeInMillis();

        // Only dates in the current month get relative tags; anything else, including yesterday
        // when it fell in the previous month, gets the short date.
        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
            if (now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                // toHours truncates: a date 2 h 50 min ago gives "2 Hr", while 4 or more hours ago
                // on the same day shows the clock time.
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                if (hours == 0) {
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    if (minutes == 0) {
                        long seconds =TimeUnit.MILLISECONDS.toSeconds(diff);
                        return seconds + " Sec";
                    } else {
                        return minutes + " Min";
                    }
                } else if (hours < 4) {
                    return hours + " Hr";
                } else {
                    return horaLarga(date);
                }
            } else {
                // Difference in day-of-month numbers, not elapsed time: 23:59 on the 9th seen at
                // 00:01 on the 10th gives "Ayer".
                long days = now.get(Calendar.DAY_OF_MONTH) - date.get(Calendar.DAY_OF_MONTH);
                if(days == 1) {
                    return "Ayer";
                } else if (days < 8) {
                    return days + " D\u00eda(s)";
                } else {
                    return fechaCorta(date);
                }
            }
        } else {
            return fechaCorta(date);
        }
    }

    public static String fechaTag(Date date) {
        return fechaTag(calendar(date));
    }

    public static String dayAsStr(Calendar date) {
        return fdate("dd", date);
    }

    public static String monthAsStr(Calendar date) {
        return fdate("MM", date);
    }

    public static String yearAsStr(Calendar date) {
        return fdate("yyyy", date);
    }

    public static String hourAsStr(Calendar date) {
        return fdate("HH", date);
    }

    public static String minuteAsStr(Calendar date) {
        return fdate("mm", date);
    }

    public static String secondAsStr(Calendar date) {
        return fdate("ss", date);
    }

    public static String fechaCorta(long timeStamp) {
        return fechaCorta(calendar(timeStamp));
    }

    public static String fechaCorta(Date date) {
        return fechaCorta(calendar(date));
    }

    public static String fechaCorta(Calendar calendar) {
        return fdate("dd/MM/yyyy", calendar);
    }

    public static String fechaLarga(long timeStamp) {
        return fechaLarga(calendar(timeStamp));
    }

    public static String fechaLarga(Date date) {
        return fechaLarga(calendar(date));
    }

    public static String fechaLarga(Calendar calendar) {
        return fdate("EEEE, d' de 'MMMM' de 'yyyy", calendar);
    }

    public static String horaCorta(long timeStamp) {
        return horaCorta(calendar(timeStamp));
    }

    public static String horaCorta(Date date) {
        return horaCorta(calendar(date));
    }

    public static String horaCorta(Calendar calendar) {
        return fdate("hh:mm aa", calendar);
    }

    public static String horaLarga(long timeStamp) {
        return horaLarga(calendar(timeStamp));
    }

    public static String horaLarga(Date date) {
        return horaLarga(calendar(date));
    }

    public static String horaLarga(Calendar calendar) {
        return fdate("hh:mm:ss aa", calendar);
    }

    public static String fechaHoraLarga(long timeStamp) {
        return fechaHoraLarga(calendar(timeStamp));
    }

    public static String fechaHoraLarga(Date date) {
        return fechaHoraLarga(calendar(date));
    }


    public static String fechaHoraLarga(Calendar calendar) {
        return fdate("dd/MM/yyyy, hh:mm:ss aa", calendar);
    }

    public static long ent(double val) {
        // Casting truncates toward zero, so ent(-2.7) is -2.
        return (long)val;
    }

    public static float dec(double val) {
        double e = ent(val);
        // Keeps the sign of val: dec(3.25) is 0.25 and dec(-2.7) is about -0.7, with float
        // precision.
        return (float)(val - e);
    }

    public static String f2dec(double val) {
        // Formats with two decimals and returns the part after the dot: 12.5 gives "12.50" and
        // then "50".
        String[] decimal = sep.split(MONEDA_FORMAT.format(val));
        return Collect.get(decimal, 1, "");
    }

    public static String fromUrl(String str) {
        if (Strings.isEmpty(str)) {
            return str;
        }
        Matcher matcher = urlPattern.matcher(str);
        return (matcher.find()) ? str.substring(matcher.start(1), matcher.end()) : str;
    }

    public static Spanned linkOf(String str) {
        if(Strings.isEmpty(str)) {
            return new SpannableString("");
        }
        if(!str.startsWith("http://") && !str.startsWith("https://")) {
            return new SpannableString(str);
        }
        // The same text serves as both the href and the visible label.
        return Html.fromHtml("<a href='" + str + "'>" + str + "</a>");
    }

    public static Spanned detalles(Map<String, ?> details) {
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, ?> e : details.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Entries with an empty key, or a value that converts to empty text, are skipped; the
            // rest follow the map's iteration order.
            if(!Strings.isEmpty(key) && !Strings.isEmpty(Convert.toString(value))) {
                // Each kept entry becomes a paragraph with the key in bold, in a fixed color,
                // followed by the value's string form.
                msg.append("<p>")
                        .append("<strong><font color='#138D75'>")
                        .append(key)
                        .append(": </font></strong>")
                        .append(value)
                        .append("</p>");
            }
        }
        return Html.fromHtml(msg.toString());
    }
}
