package com.belviria.movil.movilpost.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Applies table and view definitions to a database. Safe to run again on an existing database:
 * a missing table is created, an existing one gets ALTER TABLE ADD COLUMN for the columns it
 * lacks (FOREIGN KEY clauses only reach new tables), indexes use IF NOT EXISTS and views are
 * dropped and created again.
 */
public class Schema {
    private static final String TAG = "Schema";
    private final SQLiteDatabase db;
    private boolean debug;

    public Schema(SQLiteDatabase db) {
        this.db = db;
    }

    /** When on, every statement run is logged. */
    public void setDebugger(boolean debug) {
        this.debug = debug;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public void table(String name, Closure definition) {
        apply(new Table(name), definition);
    }

    /**
     * The same definition for each table. Index names of the second and later tables get
     * "_" + table name appended, since index names are shared by the whole database.
     */
    public void tables(String[] names, Closure definition) {
        for (int i = 0; i < names.length; i++)
            apply(new Table(names[i], i == 0 ? "" : "_" + names[i]), definition);
    }

    /** (Re)creates view name from the SELECT in cls's @DatabaseView. */
    public void view(String name, Class<?> cls) {
        DatabaseView view = cls.getAnnotation(DatabaseView.class);
        if (view == null)
            throw new IllegalArgumentException(cls.getName() + " has no @DatabaseView");
        exec("DROP VIEW IF EXISTS " + Table.quote(name));
        exec("CREATE VIEW " + Table.quote(name) + " AS " + view.value());
    }

    private void apply(Table table, Closure definition) {
        definition.call(table);
        Set<String> existing = columnsOf(table.name);
        if (existing.isEmpty()) {
            exec(table.createSql());
        } else {
            for (Table.Column c : table.columns)
                if (!existing.contains(c.name.toLowerCase()))
                    exec("ALTER TABLE " + Table.quote(table.name) + " ADD COLUMN " + c.definition(false));
        }
        for (Index index : table.indexes)
            exec(index.toString());
    }

    private Set<String> columnsOf(String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + Table.quote(table) + ")", null)) {
            int i = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) names.add(c.getString(i).toLowerCase());
        }
        return names;
    }

    private void exec(String sql) {
        if (debug) Log.d(TAG, sql);
        db.execSQL(sql);
    }
}
