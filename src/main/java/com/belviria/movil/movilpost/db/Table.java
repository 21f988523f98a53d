package com.belviria.movil.movilpost.db;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A table definition filled in by a {@link Closure} and applied by {@link Schema}: columns,
 * indexes and FOREIGN KEY clauses.
 */
public class Table {
    final String name;
    private final String indexSuffix;
    final List<Column> columns = new ArrayList<>();
    final List<Index> indexes = new ArrayList<>();
    final List<Constraint> foreigns = new ArrayList<>();

    public Table(String name) {
        this(name, "");
    }

    /** indexSuffix is appended to every index name (Schema.tables uses it to keep names apart). */
    Table(String name, String indexSuffix) {
        this.name = name;
        this.indexSuffix = indexSuffix;
    }

    /** INTEGER PRIMARY KEY AUTOINCREMENT. */
    public Column increments(String column) {
        Column c = add(column, "INTEGER").primaryKey();
        c.autoIncrement = true;
        return c;
    }

    public Column text(String column) {
        return add(column, "TEXT");
    }

    public Column integer(String column) {
        return add(column, "INTEGER");
    }

    public Column real(String column) {
        return add(column, "REAL");
    }

    /** A CREATE INDEX on this table; set its columns with columns(..) or unique(..). */
    public Index index(String name) {
        Index index = new Index(name + indexSuffix, this.name);
        indexes.add(index);
        return index;
    }

    /** A FOREIGN KEY clause on these columns; complete it with references(..).on(..).onDelete(..). */
    public Constraint foreign(String... columns) {
        Constraint constraint = new Constraint().foreign(columns);
        foreigns.add(constraint);
        return constraint;
    }

    private Column add(String column, String type) {
        Column c = new Column(column, type);
        columns.add(c);
        return c;
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(columns.get(i).definition(true));
        }
        for (Constraint f : foreigns) {
            String clause = f.toString();
            if (!clause.isEmpty()) sb.append(", ").append(clause);
        }
        return sb.append(')').toString();
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    /** One column: name, type, and optionally PRIMARY KEY and a DEFAULT value. */
    public static class Column {
        final String name;
        final String type;
        private String defaultVal;
        private boolean primaryKey;
        private boolean autoIncrement;

        Column(String name, String type) {
            this.name = name;
            this.type = type;
        }

        /** DEFAULT value, written as a quoted SQL literal ('0', 'Válido', ''). */
        public Column defaultVal(String value) {
            this.defaultVal = value;
            return this;
        }

        public Column primaryKey() {
            this.primaryKey = true;
            return this;
        }

        /** withKey false leaves out PRIMARY KEY, which ALTER TABLE ADD COLUMN does not allow. */
        String definition(boolean withKey) {
            StringBuilder sb = new StringBuilder(quote(name)).append(' ').append(type);
            if (withKey && primaryKey) {
                sb.append(" PRIMARY KEY");
                if (autoIncrement) sb.append(" AUTOINCREMENT");
            }
            if (defaultVal != null) sb.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(defaultVal));
            return sb.toString();
        }
    }
}
