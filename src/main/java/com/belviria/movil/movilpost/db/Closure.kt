package com.belviria.movil.movilpost.db

/** A callback that receives a table to configure.
 */
interface Closure {
     /**
      * Returns nothing, so any setup must be applied to the given table.
      */
     fun call(table: Table)
}
