/*
 * Base for report exporters: it runs a SQL query, copies every cursor row into memory as strings,
 * and lets a subclass write those rows to a temp file. generarArchivo drives the sequence of
 * loadData and then toFile. enviarCorreo adds the same object as an attachment of an email task.
 */
package com.belviria.movil.movilpost.reporte.internal;

import android.app.Activity;
import android.database.Cursor;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.mail.EmailAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ReportIt implements EmailAsyncTask.Adjuntar {

    public String sql;
    public Object[] args;
    /**
     * Filled by setColumns or setCursor; subclasses read both lists by position, so record[i]
     * belongs to columns.get(i).
     */
    final List<String> columns = new ArrayList<>();
    final List<Object[]> records = new ArrayList<>();
    public final String nombre;
    public final String ext;

    public ReportIt(String nombre) {
        this.nombre = Archivo.basename(nombre);
        this.ext = Archivo.ext(nombre);
    }

    public String sql() {
        return sql;
    }

    public void setColumns(String... columns) {
        this.columns.clear();
        this.columns.addAll(Arrays.asList(columns));
    }

    public Cursor executeQuery() {
        return DB.openRead().rawQuery(sql(), DB.args(args));

    }

    public void loadData() {
        try (Cursor cursor = executeQuery()) {
            setCursor(cursor);
        }
    }

    public void setCursor(Cursor cursor) {
        setColumns(cursor.getColumnNames());
        // Old rows are dropped so repeated loads do not pile up; every value is read with
        // getString, so numbers arrive as text.
        records.clear();
        while (cursor.moveToNext()) {
            Object[] datos = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++)
                datos[i] = cursor.getString(i);
            records.add(datos);
        }
    }

    public abstract File toFile() throws IOException;

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public File generarArchivo() throws IOException {
        // Data must be loaded first, because toFile only reads the columns and records already in
        // memory.
        loadData();
        return toFile();
    }

    /**
     * Removes each string in turn from text; e.g. clear("a/b.c", {"/", "."}) gives "abc".
     */
    static String clear(String text, String[] strings) {
        for (String string : strings)
            text = text.replace(string, "");
        return text;
    }

    public File crearTemp() {
        // strip characters that are not wanted in the file name
        String clear = clear(nombre, new String[]{"\\", "/", ".", "*", "+", "´", "{", "}", "[", "]", "'", "?", "!", "'¿"});
        return Archivo.crearTemp(clear + "-", '.' + ext);
    }

    public void enviarCorreo(Activity activity) {
        EmailAsyncTask task = new EmailAsyncTask(activity);
        task.mail.setSubject(nombre);
        task.adjuntados.add(this);
        task.showDialog();
    }

}
