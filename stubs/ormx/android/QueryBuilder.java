// Stand-in for ormx.android.QueryBuilder (outside ORM library): a SELECT builder that is changed
// in place (every method returns this) and maps the rows onto objects by their @ColumnInfo fields.
package ormx.android;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryBuilder {
    private final OrmDataBase db;
    private final List<String> select = new ArrayList<>();
    private String from;
    private final StringBuilder joins = new StringBuilder();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private String limit;

    QueryBuilder(OrmDataBase db, String from) {
        this.db = db;
        this.from = from;
    }

    public QueryBuilder select(String... columns) {
        Collections.addAll(select, columns);
        return this;
    }

    public QueryBuilder from(String table) {
        this.from = table;
        return this;
    }

    /** type is the join kind, e.g. "LEFT" gives LEFT JOIN table ON on. */
    public QueryBuilder join(String table, String on, String type) {
        joins.append(' ').append(type).append(" JOIN ").append(table).append(" ON ").append(on);
        return this;
    }

    public QueryBuilder where(String column, Object value) {
        return where(column, "=", value);
    }

    /** column operator ?, ANDed with earlier conditions; a null value with = or != becomes IS [NOT] NULL. */
    public QueryBuilder where(String column, String operator, Object value) {
        if (value == null) {
            String op = operator.trim();
            if (op.equals("=")) return cond("AND", column + " IS NULL");
            if (op.equals("!=") || op.equals("<>")) return cond("AND", column + " IS NOT NULL");
        }
        return cond("AND", column + " " + operator + " ?", value);
    }

    /** Raw condition, bracketed and ANDed with earlier conditions. */
    public QueryBuilder whereRaw(String sql, Object... values) {
        return cond("AND", "(" + sql + ")", values);
    }

    /** Opens a bracket, ANDed with earlier conditions; its first condition has no connector. */
    public QueryBuilder where_start() {
        connector("AND");
        where.append('(');
        return this;
    }

    /** Closes the bracket of where_start; it must hold at least one condition. */
    public QueryBuilder where_end() {
        where.append(')');
        return this;
    }

    /** column LIKE ?, ANDed; the value is bound as given (callers add the % signs). */
    public QueryBuilder like(String column, Object value) {
        return cond("AND", column + " LIKE ?", value);
    }

    /** column LIKE ?, ORed with the previous condition. */
    public QueryBuilder or_like(String column, Object value) {
        return cond("OR", column + " LIKE ?", value);
    }

    public QueryBuilder order_by(String column, String direction) {
        orderBy.add(column + " " + direction);
        return this;
    }

    public QueryBuilder limit(int count) {
        limit = String.valueOf(count);
        return this;
    }

    /** LIMIT offset, count. */
    public QueryBuilder limit(int offset, int count) {
        limit = offset + ", " + count;
        return this;
    }

    public <T> List<T> get_list(Class<T> type) {
        return run(sql(limit), type);
    }

    /** The first row, or null. */
    public <T> T get_first(Class<T> type) {
        List<T> list = run(sql(limit == null ? "1" : limit), type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** True when at least one row matches. */
    public boolean exists() {
        String sql = "SELECT EXISTS(" + sql(limit) + ")";
        String[] a = ModelInfo.args(args);
        return DatabaseUtils.longForQuery(db.getWritableDatabase(), sql, a) != 0;
    }

    private <T> List<T> run(String sql, Class<T> type) {
        String[] a = ModelInfo.args(args);
        return ModelInfo.readAll(db.getWritableDatabase().rawQuery(sql, a), type);
    }

    private String sql(String lim) {
        if (from == null) throw new IllegalStateException("QueryBuilder: no table, call from(..)");
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(select.isEmpty() ? "*" : String.join(", ", select));
        sb.append(" FROM ").append(from).append(joins);
        if (where.length() > 0) sb.append(" WHERE ").append(where);
        if (!orderBy.isEmpty()) sb.append(" ORDER BY ").append(String.join(", ", orderBy));
        if (lim != null) sb.append(" LIMIT ").append(lim);
        return sb.toString();
    }

    private void connector(String conn) {
        int n = where.length();
        if (n > 0 && where.charAt(n - 1) != '(') where.append(' ').append(conn).append(' ');
    }

    private QueryBuilder cond(String conn, String sql, Object... values) {
        connector(conn);
        where.append(sql);
        Collections.addAll(args, values);
        return this;
    }
}
