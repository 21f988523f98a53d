package com.belviria.movil.movilpost.db

/** Marks a class as a database view.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class DatabaseView(val value: String)
