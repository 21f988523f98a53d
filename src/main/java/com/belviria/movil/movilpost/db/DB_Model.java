/*
 * Base for rows handled through a DB_Dao. Subclasses define how to read themselves from a cursor
 * (entry) and write themselves into ContentValues (values), while this class keeps creation and
 * update timestamps and forwards insert, update, save and delete to its dao. The dao calls
 * onPreInsert or onPreUpdate before building the values, so the timestamps written are the ones
 * just set.
 */
package com.belviria.movil.movilpost.db;

import android.content.ContentValues;
import android.util.Log;

import java.util.Date;

public abstract class DB_Model<T> {
    private final DB_Dao<T> dao;

    /**
     * Final Date objects updated in place with setTime; the references never change.
     */
    public final Date fecha_creacion = new Date();
    public final Date fecha_actualizacion = new Date();


    public DB_Model(DB_Dao<T> dao) {
        this.dao = dao;
    }

    public DB_Dao<T> dao() {
        return dao;
    }

    public abstract long getId();

    public abstract void setId(long id);

    protected DB_Model<T> newInstance() {
        try {
            // Uses the subclass's no-argument constructor; a subclass without an accessible one
            // fails here with RuntimeException when rows are read.
            return getClass().newInstance();
        } catch (Exception ex) {
            Log.e("DB_Model.newInstance", ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    protected abstract void entry(DB_Cursor cursor);

    /**
     * actualizar is false when called for insert and true when called for update.
     */
    protected abstract void values(ContentValues values, boolean actualizar);

    protected ContentValues toValues(boolean actualizar) {
        ContentValues values = new ContentValues();
        values(values, actualizar);

        return values;
    }

    protected void onPreInsert() {
        fecha_creacion.setTime(System.currentTimeMillis());
        // Copies the creation time so both dates start out equal on a new row.
        fecha_actualizacion.setTime(fecha_creacion.getTime());
    }

    protected void onInsert(long id) {
    }

    protected void onPreUpdate() {
        fecha_actualizacion.setTime(System.currentTimeMillis());
    }

    protected void onUpdate(int total) {
    }

    public long insert() {
        return dao.insert(this);
    }

    public int update() {
        return dao.update(this);
    }

    public long save() {
        return dao.save(this);
    }

    public int delete() {
        return dao.delete(getId());
    }

    /**
     * Id handling for tables keyed by a long column: id starts at 0 and insert stores the new row
     * id in it.
     */
    public static abstract class Basic<T> extends DB_Model<T> {
        public long id;

        public Basic(DB_Dao<T> dao) {
            super(dao);
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public void setId(long id) {
            this.id = id;
        }
    }
}
