// Stand-in for ormx.android.OrmDao (outside ORM library): table access for one model class.
// Columns are those of the class given to OrmDataBase.dao(..), even when a subclass instance is
// passed. All reads and writes use the helper's getWritableDatabase() connection (the one
// DB.openWrite() returns) and never begin or end transactions, so callers' transactions hold them.
package ormx.android;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class OrmDao<T> {
    private final OrmDataBase db;
    private final Class<T> type;
    private final ModelInfo info;

    OrmDao(OrmDataBase db, Class<T> type) {
        this.db = db;
        this.type = type;
        this.info = ModelInfo.of(type);
        info.table();
    }

    public OrmDataBase db() {
        return db;
    }

    private SQLiteDatabase conn() {
        return db.getWritableDatabase();
    }

    /** A builder with FROM preset to this model's table. */
    public QueryBuilder queryBuilder() {
        return new QueryBuilder(db, info.table);
    }

    public T findById(long id) {
        return findByField(info.key().name, id);
    }

    public T findByField(String column, Object value) {
        return queryBuilder().where(column, value).get_first(type);
    }

    public List<T> queryForEq(String column, Object value) {
        return queryBuilder().where(column, value).get_list(type);
    }

    /**
     * Calls onPreInsert, inserts, stores the generated id in an autoIncrement key field and calls
     * onInsert(id). An autoIncrement key equal to 0 is left out of the INSERT. Returns false when
     * the row was not inserted.
     */
    public boolean insert(T model) {
        if (model instanceof OrmModel) ((OrmModel) model).onPreInsert();
        ContentValues values = info.values(model, true);
        ModelInfo.Col key = info.key;
        if (key != null && key.autoIncrement && isZero(info.get(key, model)))
            values.remove(key.name);
        long id = conn().insert(info.table, null, values);
        if (id == -1) return false;
        if (key != null && key.autoIncrement) info.setKey(model, id);
        if (model instanceof OrmModel) ((OrmModel) model).onInsert(id);
        return true;
    }

    /** Calls onPreUpdate and updates the row with the model's key; returns the rows changed. */
    public int update(T model) {
        if (model instanceof OrmModel) ((OrmModel) model).onPreUpdate();
        ModelInfo.Col key = info.key();
        ContentValues values = info.values(model, false);
        return conn().update(info.table, values, key.name + " = ?",
                new String[]{ModelInfo.arg(info.get(key, model))});
    }

    /** Inserts a model whose key is 0 (new), otherwise updates it. */
    public boolean save(T model) {
        if (isZero(info.get(info.key(), model))) return insert(model);
        return update(model) > 0;
    }

    public int delete(T model) {
        ModelInfo.Col key = info.key();
        return conn().delete(info.table, key.name + " = ?", new String[]{ModelInfo.arg(info.get(key, model))});
    }

    public int deleteAll() {
        return conn().delete(info.table, null, null);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(conn(), info.table);
    }

    private static boolean isZero(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0);
    }
}
