// Part of the stand-in for the outside ORM library ormx.android: field <-> column mapping of a class.
package ormx.android;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

final class ModelInfo {
    private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

    static final class Col {
        final Field field;
        final String name;
        final boolean primaryKey;
        final boolean autoIncrement;

        Col(Field field, ColumnInfo info) {
            this.field = field;
            this.name = info.name().isEmpty() ? field.getName() : info.name();
            this.primaryKey = info.primaryKey();
            this.autoIncrement = info.autoIncrement();
            field.setAccessible(true);
        }
    }

    final Class<?> type;
    final String table;
    /** @ColumnInfo fields, superclass fields first. */
    final List<Col> cols = new ArrayList<>();
    final Col key;

    private ModelInfo(Class<?> type) {
        this.type = type;
        TableInfo ti = type.getAnnotation(TableInfo.class);
        this.table = ti == null ? null : ti.name();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            chain.add(0, c);
        Col k = null;
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                ColumnInfo ci = f.getAnnotation(ColumnInfo.class);
                if (ci == null || Modifier.isStatic(f.getModifiers())) continue;
                Col col = new Col(f, ci);
                cols.add(col);
                if (col.primaryKey && k == null) k = col;
            }
        }
        this.key = k;
    }

    static ModelInfo of(Class<?> type) {
        return CACHE.computeIfAbsent(type, ModelInfo::new);
    }

    String table() {
        if (table == null) throw new IllegalStateException(type.getName() + " has no @TableInfo");
        return table;
    }

    Col key() {
        if (key == null) throw new IllegalStateException(type.getName() + " has no primary key column");
        return key;
    }

    private static void setFromCursor(Object obj, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == long.class) f.setLong(obj, c.getLong(i));
        else if (t == int.class) f.setInt(obj, c.getInt(i));
        else if (t == double.class) f.setDouble(obj, c.getDouble(i));
        else if (t == boolean.class) f.setBoolean(obj, c.getLong(i) != 0);
        else if (t == String.class) f.set(obj, c.getString(i));
        else if (t == Date.class) {
            // NULL leaves a Date at the model's own initial value
            if (!c.isNull(i)) f.set(obj, new Date(c.getLong(i)));
        }
        else throw new IllegalArgumentException("Unsupported column type " + t.getName() + " for " + f.getName());
    }

    /** Column values of model, as seen through this class's fields. */
    ContentValues values(Object model, boolean withKey) {
        ContentValues v = new ContentValues();
        try {
            for (Col col : cols) {
                if (col == key && !withKey) continue;
                put(v, col.name, col.field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return v;
    }

    private static void put(ContentValues v, String name, Object value) {
        if (value == null) v.putNull(name);
        else if (value instanceof Long) v.put(name, (Long) value);
        else if (value instanceof Integer) v.put(name, (Integer) value);
        else if (value instanceof Double) v.put(name, (Double) value);
        else if (value instanceof Boolean) v.put(name, ((Boolean) value) ? 1 : 0);
        else if (value instanceof Date) v.put(name, ((Date) value).getTime());
        else v.put(name, value.toString());
    }

    Object get(Col col, Object model) {
        try {
            return col.field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void setKey(Object model, long id) {
        try {
            key.field.setLong(model, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A bind argument as text, the form rawQuery takes: booleans as 1/0, dates as epoch millis. */
    static String arg(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        return String.valueOf(value);
    }

    static String[] args(List<Object> values) {
        String[] out = new String[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = arg(values.get(i));
        return out;
    }

    /** The rows as new instances (no-arg constructor); missing columns are skipped. Closes c. */
    static <T> List<T> readAll(Cursor c, Class<T> cls) {
        try {
            List<Col> cols = of(cls).cols;
            List<T> list = new ArrayList<>();
            Constructor<T> ctor = null;
            int[] index = new int[cols.size()];
            while (c.moveToNext()) {
                if (ctor == null) {
                    ctor = cls.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    for (int i = 0; i < index.length; i++) index[i] = c.getColumnIndex(cols.get(i).name);
                }
                T obj = ctor.newInstance();
                for (int i = 0; i < index.length; i++)
                    if (index[i] >= 0) setFromCursor(obj, cols.get(i).field, c, index[i]);
                list.add(obj);
            }
            return list;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot build " + cls.getName() + ": " + e, e);
        } finally {
            c.close();
        }
    }
}
