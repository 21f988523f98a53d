/*
 * Text report that fills a mask once per row: each column name found in the mask is replaced by
 * that row's value, and each filled mask becomes one output line. The mask also picks the query
 * fields: filter keeps the fields whose key appears in the mask, and select turns them into a SQL
 * column list aliased with those keys. Conf keeps the mask for each report type in shared
 * preferences and returns it only when KeyGen reports an active key.
 */
package com.belviria.movil.movilpost.reporte.internal;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import juno.util.Convert;
import juno.util.Strings;

public abstract class ReportTxt extends ReportIt {

    // Un archivo plano validable
    public ReportTxt(String nombre) {
        super(nombre);
    }

    public abstract String mascara();

    public abstract Map<String, String> fields();

    @Override
    public boolean isValid() {
        return Strings.isNotEmpty(mascara());
    }

    @Override
    public File toFile() throws IOException {
        File temp = crearTemp();
        String msk = mascara();
        try (PrintWriter out = new PrintWriter(new FileWriter(temp))) {
            for (Object[] record : records) {
                String template = msk;
                // Replacements run in column order on the growing string; e.g. mask "#cod - #nom"
                // with columns #cod, #nom and row 7, Pan gives "7 - Pan". A column name that is
                // part of another name is also replaced inside it.
                for (int i = 0; i < columns.size(); i++) {
                    String search = columns.get(i);
                    String replace = Convert.toString(record[i]);
                    template = template.replace(search, replace);
                }
                out.println(template);
            }
        }
        return temp;
    }

    @Override
    public File generarArchivo() throws IOException {
        return super.generarArchivo();
    }

    public Map<String, String> filter(Map<String, String> map) {
        Map<String, String> filtered = new LinkedHashMap<>();
        String mask = mascara();
        // Keeps the input map's iteration order and drops keys that are absent from the mask.
        for (Map.Entry<String, String> entry : map.entrySet())
            if (mask.contains(entry.getKey()))
                filtered.put(entry.getKey(), entry.getValue());
        return filtered;
    }

    public String select(Map<String, String> map) {
        if (map.isEmpty())
            return "*";
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (i > 0)
                builder.append(",\n");
            // Example: {#cod=codigo, #nom=nombre} gives "codigo AS '#cod',\nnombre AS '#nom'", so
            // the result columns are named after the mask placeholders.
            builder.append(value).append(" AS ").append('\'').append(key).append('\'');
            i++;
        }
        return builder.toString();
    }

    public String select() {
        Map<String, String> fields = fields();
        Map<String, String> select = filter(fields);
        return select(select);
    }


    public static class Conf {

        protected final SharedPreferences in;
        protected final SharedPreferences.Editor out;
        public String name;

        private Conf(String name) {
            this.name = name;

            this.in = App.getSharedPreferences("ReportTxt");
            // Each Conf has one editor; setMascara only stages a value, and commit writes it.
            this.out = in.edit();
        }

        public static Conf inventario() {
            return new Conf("inv");
        }

        public static void escibirProp(SharedPreferences oldConf) {
            Conf[] cfgs = new Conf[]{inventario()};
            // Each Conf's mask is copied from the old preferences under the same key; a missing
            // key gives null.
            for (Conf cfg : cfgs) {
                // load old conf
                cfg.setMascara(oldConf.getString(cfg.name + "_mascara_qr_report", null));
                cfg.commit();
            }
        }

        public String getMascara() {
            if (KeyGen.get().llave_activa())
                return in.getString(name + "_mascara_qr_report", "");
            return "";
        }

        public void setMascara(String mascara) {
            out.putString(name + "_mascara_qr_report", mascara);
        }

        public boolean commit() {
            return out.commit();
        }

    }
}
