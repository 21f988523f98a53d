package com.belviria.movil.movilpost.db

class Constraint {
     private var foreign: Array<out String> = arrayOf()
    /**
     * These are the child columns of the FOREIGN KEY clause.
     */
    fun foreign(vararg key: String): Constraint {
        // Copied so later changes to a passed array leave the clause unchanged.
        foreign = key.copyOf()
        return this
    }

    private var references: Array<out String> = arrayOf()

    /**
     * This is the name of the parent key in the REFERENCES clause of the foreign key constraint creation statement
     */
    fun references(vararg key: String): Constraint {
        references = key.copyOf()
        return this
    }

    private var table: String? = null

    /**
     * This is the name of the parent table in the REFERENCES clause of the foreign key constraint creation statement
     */
    infix fun on(table: String): Constraint {
        this.table = table
        return this
    }

    private var onDelete: String? = null

    /**
     * Define what happen when a referenced value is deleted. CASCADE by default
     */
    fun onDelete(on: String = "CASCADE") {
        this.onDelete = on
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // Each clause is added only when set, so an unset constraint yields an empty string.
        if (!foreign.isEmpty()) {
            // For example, foreign("a", "b") gives FOREIGN KEY (a, b).
            sb.append("FOREIGN KEY (").append(foreign.joinToString()).append(')')
        }
        // REFERENCES needs both a table from on() and columns; if either is missing, the whole
        // clause is dropped.
        if (table != null && !references.isEmpty()) {
            sb.append(" REFERENCES ").append(table).append('(').append(references.joinToString()).append(')')
        }
        if (onDelete != null) {
            sb.append(" ON DELETE ").append(onDelete)
        }
        return sb.toString()
    }
}
