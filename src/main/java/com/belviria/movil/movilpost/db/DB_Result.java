/*
 * Wraps a query cursor and turns its rows into model objects: for each row it asks the prototype
 * model for a fresh instance and lets that instance read the current row. first, firstOr and list
 * consume the cursor and close it when they finish, including when reading fails.
 */
package com.belviria.movil.movilpost.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

public class DB_Result<T> extends DB_Cursor implements Iterator<T> {
    final DB_Model<T> adpt;

    public DB_Result(Cursor c, DB_Model<T> adapter) {
        super(c);
        adpt = adapter;
    }

    public T firstOr(T v) {
        try {
            // Reads at most one row; v is returned when the result is empty, and the cursor is
            // closed either way.
            return moveToNext() ? next() : v;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            close();
        }
    }

    public T first() {
        return firstOr(null);
    }

    public ArrayList<T> list() {
        try {
            ArrayList<T> lista = new ArrayList<>();
            while (moveToNext()) {
                lista.add( next() );
            }

            return lista;
        } catch (Exception ex) {

            throw new RuntimeException(ex.getMessage(), ex);
        } finally {

            close();
        }
    }

    @Override
    public boolean hasNext() {
        // Advances the cursor, so call it exactly once before each next(); a second call moves
        // past a row.
        return moveToNext();
    }

    @Override
    public T next() {
        // Expects the cursor already placed on a row by moveToNext; the new instance fills itself
        // from that row.
        DB_Model<T> model = adpt.newInstance();
        model.entry(this);

        return (T) model;
    }
}
