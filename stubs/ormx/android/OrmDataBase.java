// Stand-in for ormx.android.OrmDataBase (outside ORM library): a SQLiteOpenHelper that hands out
// one OrmDao per model class, query builders and raw queries. Everything runs on the helper's
// getWritableDatabase() connection.
package ormx.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OrmDataBase extends SQLiteOpenHelper {
    private final Map<Class<?>, OrmDao<?>> daos = new HashMap<>();

    public OrmDataBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Ignored: this stand-in logs no SQL. */
    public void setDebug(boolean debug) {
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> OrmDao<T> dao(Class<T> modelClass) {
        OrmDao<T> dao = (OrmDao<T>) daos.get(modelClass);
        if (dao == null) {
            dao = new OrmDao<>(this, modelClass);
            daos.put(modelClass, dao);
        }
        return dao;
    }

    /** A builder with no table set: call from(..) on it. */
    public QueryBuilder queryBuilder() {
        return new QueryBuilder(this, null);
    }

    /** Runs sql with its ? parameters; the rows are read by the returned object's list(cls). */
    public RawQuery query(String sql, Object... args) {
        return new RawQuery(this, sql, args);
    }

    /** Result of {@link #query}: runs when list is called. */
    public static final class RawQuery {
        private final OrmDataBase db;
        private final String sql;
        private final Object[] args;

        RawQuery(OrmDataBase db, String sql, Object[] args) {
            this.db = db;
            this.sql = sql;
            this.args = args == null ? new Object[0] : args;
        }

        public <T> List<T> list(Class<T> type) {
            return ModelInfo.readAll(db.getWritableDatabase().rawQuery(sql, ModelInfo.args(Arrays.asList(args))), type);
        }
    }
}
