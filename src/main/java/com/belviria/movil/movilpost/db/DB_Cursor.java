package com.belviria.movil.movilpost.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Cursor with getters by column name. A column the cursor lacks reads as 0 or null, and NULL
 * reads as 0 for numbers. The static helpers build one object per row through the class's
 * (DB_Cursor) constructor and always close the cursor.
 */
public class DB_Cursor extends CursorWrapper {

    public DB_Cursor(Cursor cursor) {
        super(cursor);
    }

    public long getLong(String column) {
        int i = getColumnIndex(column);
        return i < 0 ? 0 : getLong(i);
    }

    public int getInt(String column) {
        int i = getColumnIndex(column);
        return i < 0 ? 0 : getInt(i);
    }

    public double getDouble(String column) {
        int i = getColumnIndex(column);
        return i < 0 ? 0 : getDouble(i);
    }

    public String getString(String column) {
        int i = getColumnIndex(column);
        return i < 0 ? null : getString(i);
    }

    /** The first row as a T, or null when there are no rows. */
    public static <T> T toEntity(Cursor cursor, Class<T> type) {
        try {
            DB_Cursor c = new DB_Cursor(cursor);
            return c.moveToFirst() ? create(constructor(type), c) : null;
        } finally {
            cursor.close();
        }
    }

    /** Every row as a T, in cursor order. */
    public static <T> ArrayList<T> toList(Cursor cursor, Class<T> type) {
        try {
            DB_Cursor c = new DB_Cursor(cursor);
            Constructor<T> ctor = constructor(type);
            ArrayList<T> list = new ArrayList<>(Math.max(c.getCount(), 0));
            while (c.moveToNext()) list.add(create(ctor, c));
            return list;
        } finally {
            cursor.close();
        }
    }

    private static <T> Constructor<T> constructor(Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor(DB_Cursor.class);
            ctor.setAccessible(true);
            return ctor;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no (DB_Cursor) constructor", e);
        }
    }

    private static <T> T create(Constructor<T> ctor, DB_Cursor c) {
        try {
            return ctor.newInstance(c);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
