/*
 * Builds a text report of one inventory's items. FIELDS maps each report column name to the SQL
 * expression that yields it, and the mask configured in Conf.inventario chooses which columns
 * appear. sql() wraps the inherited select() list in a query that joins the inventory, its groups
 * and the item view, filtered to one inventory id.
 */
package com.belviria.movil.movilpost.reporte;

import com.belviria.movil.movilpost.reporte.internal.ReportTxt;

import java.util.Map;

import juno.util.Collect;

public final class ReporteTxtInv extends ReportTxt {
    public static String MASCARA = "CODIGO,CANTIDAD";
    /**
     * Timestamps are epoch milliseconds, so dividing by 1000 gives seconds for SQLite's unixepoch
     * modifier, and localtime shows them in device time.
     */
    public static Map<String, String> FIELDS = Collect.mapOf(
        "GRUPO", "g.nombre",
        "CODIGO", "it.codigo",
        "CODIGO_INT", "it.cat_cod_int",
        "DESCRIPCION", "it.cat_desc",
        "CANTIDAD", "it.cantidad",
        "UNIDAD", "it.cat_unidad",
        "UBICACION", "it.cat_ubica",
        "OBSERVACIÓN", "it.cat_obs",
        "FECHA-CREACION", "datetime(round(it.fecha_creacion / 1000), " +
            "'unixepoch', 'localtime')",
        "FECHA-ACTUALIZACION", "datetime(round(it.fecha_actualizacion / 1000), " +
            "'unixepoch', 'localtime')"
    );
    final long id_inventario;

    public ReporteTxtInv(long id_inventario) {
        // Id 7 produces the file name inventario7_items.txt.
        super("inventario" + id_inventario + "_items.txt");
        this.id_inventario = id_inventario;
    }

    @Override
    public Map<String, String> fields() {
        return FIELDS;
    }

    @Override
    public String mascara() {
        return Conf.inventario().getMascara();
    }

    @Override
    public String sql() {
        return "SELECT \n" + select() + "\nFROM\n" +
            "  tb_inventario AS f\n" +
            " JOIN tb_inventario_grupo AS g ON f.id = g.id_inventario\n" +
            " JOIN view_inventario_item AS it ON g.id = it.id_grupo\n" +
            " WHERE f.id = '" + id_inventario + "'\n" +
            " ORDER BY f.folio ASC, f.fecha_actualizacion DESC\n";
    }
}
