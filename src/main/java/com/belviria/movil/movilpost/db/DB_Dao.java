/*
 * Generic table access bound to one table and one id column. Writes take a DB_Model, which
 * supplies its column values and timestamp hooks; reads run SQL against the shared DB and turn
 * each row into a new model through DB_Result. insert and update call the model's pre-hook before
 * building values and its post-hook after writing, and save chooses between them by checking the
 * id. find and exists put a column name and operator into the SQL and bind only the value. DB.init
 * must have run before any method here is called.
 */
package com.belviria.movil.movilpost.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DB_Dao<T> {
    /**
     * Prototype model: DB_Result calls its newInstance once per row, so its class decides the type
     * of every object a query returns.
     */
    public final DB_Model<T> adpt;
    public final String tableName;
    public final String idName;
    public final String idWhereClause;

    public DB_Dao(DB_Model<T> adapter, String tableName, String idName) {
        this.adpt = adapter;
        this.tableName = tableName;
        this.idName = idName;
        // Prebuilt WHERE for id lookups, e.g. "id = ?" when idName is "id".
        this.idWhereClause = idName + " = ?";
    }

    public SQLiteDatabase db() {
        return DB.openWrite();
    }

    public long insert(DB_Model<T> model) {
        model.onPreInsert();
        ContentValues values = model.toValues(false);
        // insert returns -1 when the row is rejected, for example by a unique index, and that -1
        // still reaches onInsert and becomes the model's id.
        long id = db().insert(tableName, null, values);
        model.onInsert(id);
        model.setId(id);

        return id;
    }

    public int update(DB_Model<T> model) {
        model.onPreUpdate();
        // true marks these values as the ones for an update rather than an insert.
        ContentValues values = model.toValues(true);
        // Returns the number of rows changed; 0 when no row has the model's id.
        int total = db().update(tableName, values, idWhereClause, DB.args(model.getId()));
        model.onUpdate(total);
        return total;
    }

    public long save(DB_Model<T> model) {
        // Costs an extra COUNT query on the id: a model whose id has no row, such as a new Basic
        // with id 0, is inserted, otherwise it is updated and the row count is returned widened to
        // long.
        return idExists(model.getId()) ? update(model) : insert(model);
    }

    public int delete(long id) {
        // Rows in other tables that reference this one with ON DELETE CASCADE are removed too.
        return db().delete(tableName, idWhereClause, DB.args(id));
    }

    public int delete(DB_Model<T> model) {
        return delete(model.getId());
    }

    public int deleteAll() {
        return db().delete(tableName, null, null);
    }

    /**
     * The returned DB_Result owns the open cursor; first, firstOr and list close it, so a caller
     * iterating it directly must close it.
     */
    public DB_Result<T> query(String q, String... argumentos) {
        Cursor cursor = db().rawQuery(q, argumentos);

        return new DB_Result<>(cursor, adpt);
    }

    public ArrayList<T> list(String q, String... argumentos) {
        return query(q, argumentos).list();
    }

    public ArrayList<T> all() {
        return list("SELECT * FROM " + tableName);
    }

    public T first(String q, String... argumentos) {
        return query(q, argumentos).first();
    }

    public T find(String columnName, String operator, Object value) {
        // columnName and operator are pasted into the SQL text; only value is bound. The extra 24
        // capacity covers the fixed text: 14 for "SELECT * FROM ", 7 for " WHERE ", 1 space and 2
        // for " ?". Example: find("codigo", "LIKE", "A%") on tb_catalogo runs SELECT * FROM
        // tb_catalogo WHERE codigo LIKE ? with A% bound.
        StringBuilder sb = new StringBuilder(columnName.length() + operator.length() + tableName.length() + 24)
                .append("SELECT * FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(columnName)
                .append(" ")
                .append(operator)
                .append(" ?");

        // Returns null when no row matches, and only the first row when several do.
        return first(sb.toString(), DB.args(value));
    }

    public T find(String columnName, Object value) {
        return find(columnName, "=", value);
    }

    public T find(long id) {
        return find(idName, id);
    }

    public long longForQuery(String q, String... argumentos) {
        // Returns the first column of the first row; DatabaseUtils throws when the query yields no
        // rows.
        return DatabaseUtils.longForQuery(db(), q, argumentos);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db(), tableName);
    }

    public boolean exists(String columnName, String operator, Object value) {
        // Built like find; 31 is 21 for "SELECT COUNT(*) FROM " plus the 10 characters of the
        // other fixed pieces.
        StringBuilder sb = new StringBuilder(columnName.length() + operator.length() + tableName.length() + 31)
                .append("SELECT COUNT(*) FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(columnName)
                .append(" ")
                .append(operator)
                .append(" ?");

        return longForQuery(sb.toString(), DB.args(value)) > 0;
    }

    public boolean exists(String columnName, Object value) {
        return exists(columnName, "=", value);
    }

    public boolean idExists(long id) {
        return exists(idName, id);
    }
}
