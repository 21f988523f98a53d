/*
 * Builds a SQLite CREATE INDEX statement for a named table, where the index name, table name and
 * every column are quoted as SQL string literals.
 */
package com.belviria.movil.movilpost.db

import android.database.DatabaseUtils

/** An index on a table; toString() yields its CREATE INDEX statement.
 */
class Index constructor(val name: String, val tablename: String) {
    private var unique: Boolean = false;
    /**
     * Sets the UNIQUE flag for good and replaces the column list, so a later columns() call keeps
     * the index unique.
     */
    fun unique(vararg columns: String) {
        unique = true
        columns(*columns)
    }
    private var columns: Array<out String> = arrayOf();
    fun columns(vararg columns: String) {
        this.columns = columns.copyOf()
    }
    override fun toString(): String {
        val sql = StringBuilder()
        sql.append("CREATE")
        if (unique) {
            sql.append(" UNIQUE")
        }
        sql.append(" INDEX IF NOT EXISTS ")
        // The name is wrapped in single quotes, with any embedded quotes doubled.
        DatabaseUtils.appendEscapedSQLString(sql, name)
        sql.append(" ON ")
        DatabaseUtils.appendEscapedSQLString(sql, tablename)
        // With no columns set, this yields "()"; for example, columns("a") on index "i" of table
        // "t" gives CREATE INDEX IF NOT EXISTS 'i' ON 't' ('a').
        return sql.append(" (").append(columns.joinToString { DatabaseUtils.sqlEscapeString(it) }).append(')')
                .toString()
    }
}
