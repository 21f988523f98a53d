/*
 * Builds CSV report exporters over the app's SQLite tables. Each static factory creates a
 * ReportCsv with an output file name, assigns a hand-written SELECT to its sql field and returns
 * it for the caller to run. The factories cover picking folios, inventories, rompe filas folios,
 * and warehouse stock and movements, in grouped, detailed or single-record forms. Several queries
 * read the current session user at build time, and the filtered variants splice the given id
 * straight into the SQL text. Stored times are millisecond counts that each query converts to
 * local date strings.
 */
package com.belviria.movil.movilpost.reporte;

import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.internal.ReportCsv;

/**
 * Static factories only. Each call returns a new ReportCsv whose sql is fixed when the factory
 * runs, so an embedded session user is the one logged in at that moment, not when the report is
 * executed.
 */
public final class ReportesCsv {

    /**
     * One row per picking folio with its item count and quantity totals. The inner JOIN leaves out
     * folios with no items, and GROUP BY f.folio merges any picking rows that share the same folio
     * value into one row.
     */
    public static ReportCsv pickAgrupado()
    {
        ReportCsv exporter = new ReportCsv("picking_reporte_agrupado.csv");

        // The username fallback is a SQL string literal, so single quotes are doubled: ab'c
        // becomes 'ab''c'. When tb_usuario has no row for id_usuario_creo, the LEFT JOIN yields
        // NULL and IFNULL shows the session user instead; a null username becomes the text "null"
        // through String.valueOf. Times are divided by 1000 because they are stored in
        // milliseconds, e.g. 1700000000000 becomes 1700000000 seconds before 'unixepoch' formats
        // it in local time. ES is two separate sums added together.
        exporter.sql = "SELECT "
                + "   IFNULL(usr.usuario, '"+ String.valueOf(Usuario.session().username).replace("'", "''") +"') AS 'USUARIO',"
                + "   f.folio AS 'FOLIO',"
                + "   f.cliente AS 'CLIENTE',"
                + "   count(*) AS 'ITEMS',"
                + "   sum(it.es) + sum(it.parcial) AS 'TOTAL_ES',"
                + "   sum(it.pl) AS 'TOTAL_PL',"
                + "   datetime(round(f.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION_FOLIO',"
                + "   datetime(round(max(it.fecha_actualizacion) / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION' "
                + "FROM"
                + "   tb_picking AS f "
                + " JOIN tb_picking_item AS it ON f.id = it.id_picking "
                + " LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id "
                + " GROUP BY f.folio "
                + " ORDER BY f.fecha_actualizacion DESC";

        return exporter;
    }

    /**
     * One row per picking item rather than per folio, read through view_picking_item. ES is es
     * plus parcial for that single item.
     */
    public static ReportCsv pickDetallado()
    {
        ReportCsv exporter = new ReportCsv("picking_reporte_detallado.csv");

        // Sorting by folio first keeps all items of a folio together. The second key is the
        // folio's update time, so it only breaks ties between pickings that share a folio value
        // and does not order items within one picking.
        exporter.sql = "SELECT "
                + "   IFNULL(usr.usuario, '"+ String.valueOf(Usuario.session().username).replace("'", "''") +"') AS 'USUARIO',"
                + "   f.folio AS 'FOLIO',"
                + "   f.cliente AS 'CLIENTE',"
                + "   it.codigo AS 'CODIGO',"
                + "   it.cat_cod_int AS 'CODIGO_INT',"
                + "   it.cat_desc AS 'DESCRIPCION',"
                + "   (it.es + it.parcial) AS 'ES',"
                + "   it.pl AS 'PL',"
                + "   it.cat_unidad AS 'UNIDAD',"
                + "   it.cat_ubica AS 'UBICACION',"
                + "   it.cat_obs AS 'OBSERVACI\u00d3N',"
                + "   datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION',"
                + "   datetime(round(it.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION' "
                + "FROM"
                + "   tb_picking AS f "
                + " JOIN view_picking_item AS it ON f.id = it.id_picking "
                + " LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id "
                + " ORDER BY f.folio ASC, f.fecha_actualizacion DESC";

        return exporter;
    }

    /**
     * Lists the partial movements of one picking by joining the picking to its partial folios and
     * each partial folio to its movements. A picking with no partial folio or no movement yields
     * no rows.
     */
    public static ReportCsv pickMovimientosP(long idPicking){
        ReportCsv exporter = new ReportCsv("picking_reporte_movimientos_p.csv");

        // idPicking is a long concatenated without quotes, e.g. 15 gives "f.id = 15". The PL piece
        // has no trailing newline, and the tab that starts the next piece keeps the tokens apart.
        // Rows come ordered by partial folio id, ascending.
        exporter.sql = "SELECT\n" +
                "\tf.folio AS 'FOLIO'\n"+
                "  ,f.cliente AS 'CLIENTE'\n"+
                "  ,fp.id AS 'ID_PARCIAL'\n"+
                "  ,it.id AS 'ID_MOVIMIENTO'\n" +
                "\t,it.codigo AS 'CODIGO'\n" +
                "\t,it.desc AS 'DESCRIPCION'\n" +
                "  ,it.parcial AS 'PARCIAL'\n" +
                "  ,it.pl AS 'PL'" +
                "\t,datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION'\n" +
                "FROM tb_picking AS f\n" +
                "JOIN tb_picking_folio_parcial AS fp\n" +
                "  ON fp.id_picking = f.id\n" +
                "JOIN tb_picking_movimiento_parcial AS it \n" +
                "\tON fp.id = it.id_picking_folio_parcial \n" +
                "WHERE \n" +
                "\tf.id = " + idPicking + "\n" +
                "ORDER BY fp.id ASC";
        return exporter;
    }

    /**
     * Same query as the filtered overload but without the WHERE clause, so it covers every
     * picking. Both overloads use the same file name.
     */
    public static ReportCsv pickMovimientosP(){
        ReportCsv exporter = new ReportCsv("picking_reporte_movimientos_p.csv");

        exporter.sql = "SELECT\n" +
                "\tf.folio AS 'FOLIO'\n"+
                "  ,f.cliente AS 'CLIENTE'\n"+
                "  ,fp.id AS 'ID_PARCIAL'\n"+
                "  ,it.id AS 'ID_MOVIMIENTO'\n" +
                "\t,it.codigo AS 'CODIGO'\n" +
                "\t,it.desc AS 'DESCRIPCION'\n" +
                "  ,it.parcial AS 'PARCIAL'\n" +
                "  ,it.pl AS 'PL'" +
                "\t,datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION'\n" +
                "FROM tb_picking AS f\n" +
                "JOIN tb_picking_folio_parcial AS fp\n" +
                "  ON fp.id_picking = f.id\n" +
                "JOIN tb_picking_movimiento_parcial AS it \n" +
                "\tON fp.id = it.id_picking_folio_parcial \n" +
                "ORDER BY fp.id ASC";
        return exporter;
    }

    /**
     * One row per inventory folio: count(*) counts the joined items and TOTAL adds their cantidad.
     * Folios without items are left out by the inner JOIN. Unlike the picking reports, USUARIO is
     * the last column.
     */
    public static ReportCsv inventAgrupado()
    {
        ReportCsv exporter = new ReportCsv("inventario_reporte_agrupado.csv");

        // Same session-user fallback as the picking reports, with quotes doubled so the name stays
        // one SQL literal.
        exporter.sql = "SELECT "
                + "   f.folio AS 'FOLIO',"
                + "   f.descripcion AS 'DESC',"
                + "   count(*) AS 'ITEMS',"
                + "   sum(it.cantidad) AS 'TOTAL',"
                + "   datetime(round(f.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION_FOLIO',"
                + "   datetime(round(max(it.fecha_actualizacion) / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION',"
                + "   IFNULL(usr.usuario, '"+String.valueOf(Usuario.session().username).replace("'", "''")+"') AS 'USUARIO' "
                + "FROM"
                + "   tb_inventario AS f "
                + " JOIN tb_inventario_item AS it ON f.id = it.id_inventario "
                + " LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id "
                + " GROUP BY f.folio "
                + "ORDER BY f.fecha_actualizacion DESC";

        return exporter;
    }

    /**
     * Item-level inventory rows reached through groups. A folio joins its tb_inventario_grupo
     * rows, and each group joins its items in view_inventario_item. Only items linked to a group
     * of the folio are listed, each under its group name.
     */
    public static ReportCsv inventDetallado()
    {
        ReportCsv exporter = new ReportCsv("inventario_reporte_detallado.csv");

        // USUARIO falls back to the session user as elsewhere. Ordering by folio keeps each
        // folio's rows together.
        exporter.sql = "SELECT "
                + "    f.folio AS 'FOLIO',"
                + "    f.descripcion AS 'DESC',"
                + "    g.nombre AS 'GRUPO',"
                + "    it.codigo AS 'CODIGO',"
                + "    it.cat_cod_int AS 'CODIGO_INT',"
                + "    it.cat_desc AS 'DESCRIPCION',"
                + "    it.cantidad AS 'TOTAL',"
                + "    it.cat_unidad AS 'UNIDAD',"
                + "    it.cat_ubica AS 'UBICACION',"
                + "    it.cat_obs AS 'OBSERVACI\u00d3N',"
                + "    datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION',"
                + "    datetime(round(it.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION',"
                + "   IFNULL(usr.usuario, '"+String.valueOf(Usuario.session().username).replace("'", "''")+"') AS 'USUARIO' "
                + " FROM"
                + "    tb_inventario AS f "
                + " JOIN tb_inventario_grupo AS g ON f.id = g.id_inventario "
                + " JOIN view_inventario_item AS it ON g.id = it.id_grupo "
                + " LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id  "
                + " ORDER BY f.folio ASC, f.fecha_actualizacion DESC";

        return exporter;
    }

    /**
     * Items of a single inventory with group, catalog fields and times. Folio and creator columns
     * are omitted because the file covers one inventory.
     */
    public static ReportCsv inventario(long idInventario)
    {
        // The id becomes part of the file name: id 42 gives inventario42_items.csv.
        ReportCsv exporter = new ReportCsv("inventario" + idInventario + "_items.csv");

        // The id is written inside single quotes, e.g. f.id = '42', so it is compared as a text
        // literal, and matching a numeric id relies on SQLite's type affinity for f.id. Both ORDER
        // BY keys belong to the one filtered inventory, so they do not order its items among
        // themselves.
        exporter.sql = "SELECT \n"+
                "  g.nombre AS 'GRUPO',\n" +
                "  it.codigo AS 'CODIGO',\n" +
                "  it.cat_cod_int AS 'CODIGO_INT',\n" +
                "  it.cat_desc AS 'DESCRIPCION',\n" +
                "  it.cantidad AS 'CANTIDAD',\n" +
                "  it.cat_unidad AS 'UNIDAD',\n" +
                "  it.cat_ubica AS 'UBICACION',\n" +
                "  it.cat_obs AS 'OBSERVACI\u00d3N',\n" +
                "  datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'FECHA-CREACION',\n" +
                "  datetime(round(it.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'FECHA-ACTUALIZACION'\n" +
                "FROM\n" +
                "  tb_inventario AS f\n" +
                " JOIN tb_inventario_grupo AS g ON f.id = g.id_inventario\n" +
                " JOIN view_inventario_item AS it ON g.id = it.id_grupo\n" +
                " WHERE f.id = '" + idInventario + "'\n" +
                " ORDER BY f.folio ASC, f.fecha_actualizacion DESC\n";

        return exporter;
    }

    /**
     * Concept entries recorded against the items of one inventory. Inventory, group, item and
     * concept are all inner-joined, so an item without a concept row produces no line, and an item
     * with several concepts produces one line per concept.
     */
    public static ReportCsv inventarioConceptos(long idInventario)
    {
        // Same file name pattern as the item report, e.g. id 42 gives inventario42_coceptos.csv.
        ReportCsv exporter = new ReportCsv("inventario" + idInventario + "_coceptos.csv");

        // Reads tb_inventario_item directly rather than the view used by inventario(long).
        // DESCRIPCION comes from the concept row, not the catalog, and the id is compared in
        // quotes as above.
        exporter.sql = "SELECT \n"+
                "  g.nombre AS 'GRUPO',\n" +
                "  it.codigo AS 'CODIGO',\n" +
                "  con.descripcion AS 'DESCRIPCION',\n" +
                "  con.concepto AS 'CONCEPTO',\n" +
                "  datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'FECHA-CREACION',\n" +
                "  datetime(round(it.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'FECHA-ACTUALIZACION'\n" +
                " FROM\n" +
                "  tb_inventario AS f\n" +
                " JOIN tb_inventario_grupo AS g ON f.id = g.id_inventario\n" +
                " JOIN tb_inventario_item AS it ON g.id = it.id_grupo\n" +
                " JOIN tb_inventario_concepto AS con ON it.id = con.id_inventario_item\n" +
                " WHERE f.id = '" + idInventario + "'\n" +
                " ORDER BY f.fecha_actualizacion DESC\n";

        return exporter;
    }

    /// ***** ROMPE FILAS ***** ///
    public static ReportCsv rfAgrupado()
    {
        // One row per rompe filas folio with quantity and money totals. The query has no ORDER BY,
        // so row order is whatever SQLite returns.
        ReportCsv export = new ReportCsv("rompe_filas_reporte_agrupado.csv");

        // The subquery attaches client data to each folio through a LEFT JOIN on cli_codigo, so
        // folios whose code is missing from tb_cliente still appear, with the client columns NULL.
        // TOTAL adds precio times cantidad per item: items 10 × 3 and 5 × 2 give 30 + 10 = 40.
        // FOLIO is the folio id, and rows are grouped by that id.
        export.sql = "SELECT "
                + "   IFNULL(usr.usuario, '"+ String.valueOf(Usuario.session().username).replace("'", "''") +"') AS 'USUARIO',"
                + "   f.id AS 'FOLIO',"
                + "   f.cli_codigo AS 'CODIGO_CLIENTE',"
                + "   f.razon_social AS 'RAZON_SOCIAL',"
                + "   f.rfc AS 'RFC',"
                + "   f.columna_precio AS 'PRECIO_LISTA',"
                + "   count(*) AS 'ITEMS',"
                + "   sum(it.cantidad) AS 'CANTIDAD',"
                + "   sum(it.precio * it.cantidad) AS 'TOTAL',"
                + "   datetime(round(f.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION_FOLIO',"
                + "   datetime(round(max(it.fecha_actualizacion) / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION' "
                + "FROM ("
                + "   SELECT * FROM tb_rompe_filas rf"
                + "   LEFT JOIN tb_cliente AS cli ON rf.cli_codigo = cli.codigo"
                + " ) AS f "
                + "JOIN tb_rompe_filas_item AS it ON f.id = it.id_rompe_filas "
                + "LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id "
                + " GROUP BY f.id";

        return export;
    }

    /**
     * One row per rompe filas item, read through view_rompe_filas_item, with the line total
     * computed per item: precio 12.5 and cantidad 4 give 50.
     */
    public static ReportCsv rfDetallado()
    {
        ReportCsv export = new ReportCsv("rompe_filas_reporte_detallado.csv");

        // Exports both the item's precio and cat_precio side by side. The newest folio ids come
        // first.
        export.sql = "SELECT "
                + "    IFNULL(usr.usuario, '"+ String.valueOf(Usuario.session().username).replace("'", "''") +"') AS 'USUARIO',"
                + "   f.cli_codigo AS 'CODIGO_CLIENTE',"
                + "   f.id AS 'FOLIO',"
                + "   it.codigo AS 'CODIGO',"
                + "   it.cat_cod_int AS 'CODIGO_INT',"
                + "   it.cat_desc AS 'DESCRIPCION',"
                + "   it.precio AS 'PRECIO',"
                + "   it.cat_precio AS 'CAT_PRECIO',"
                + "   it.cantidad AS 'CANTIDAD',"
                + "   it.cat_unidad AS 'UNIDAD',"
                + "   it.precio * it.cantidad AS 'TOTAL',"
                + "   it.cat_ubica AS 'UBICACION',"
                + "   it.cat_obs AS 'OBSERVACI\u00d3N',"
                + "   datetime(round(it.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION',"
                + "   datetime(round(it.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION' "
                + "FROM ("
                + "   SELECT * FROM tb_rompe_filas rf"
                + "   LEFT JOIN tb_cliente AS cli ON rf.cli_codigo = cli.codigo"
                + " ) AS f "
                + "JOIN view_rompe_filas_item AS it ON f.id = it.id_rompe_filas "
                + "LEFT JOIN tb_usuario AS usr ON f.id_usuario_creo = usr.id "
                + " ORDER BY f.id DESC, f.fecha_actualizacion DESC";

        return export;
    }

    /// ***** ALMACENES ***** ///
    public static ReportCsv existencias(Almacen almacen){
        // The file name embeds the warehouse name with a space before the extension, e.g.
        // "Existencias de: Central .csv". almacen must be non-null, since nombre and id are read
        // from it directly.
        ReportCsv export = new ReportCsv("Existencias de: " + almacen.nombre + " .csv");

        // Columns without an alias keep their source names, such as nombre, codigo and
        // existencias. The catalog LEFT JOIN keeps stock rows whose code has no catalog entry,
        // with cat_desc NULL. Only the given warehouse id is returned, newest update first.
        export.sql = "SELECT \n" +
                "\ttb_almacen.nombre, tb_almacen.des AS alm_desc\n" +
                "\t,tb_producto_existencia.codigo, tb_catalogo.descripcion AS cat_desc\n" +
                "\t,tb_producto_existencia.entradas, tb_producto_existencia.salidas\n"  +
                "\t,tb_producto_existencia.salidas_rf,tb_producto_existencia.existencias\n" +
                "\t,datetime(round(tb_producto_existencia.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION'\n" +
                "\t,datetime(round(tb_producto_existencia.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION'\n" +
                "FROM tb_almacen\n" +
                "JOIN tb_producto_existencia ON tb_almacen.id = tb_producto_existencia.id_almacen\n" +
                "LEFT JOIN tb_catalogo ON tb_producto_existencia.codigo = tb_catalogo.codigo\n" +
                "WHERE tb_almacen.id = '" + almacen.id +"'\n" +
                "ORDER BY tb_producto_existencia.fecha_actualizacion DESC\n";

        return export;
    }
    /**
     * Same stock query for all warehouses, with no WHERE. Rows of different warehouses are
     * interleaved by update time, not grouped.
     */
    public static ReportCsv existencias(){
        ReportCsv export = new ReportCsv("Existencias de todos los almacenes.csv");

        export.sql = "SELECT \n" +
                "\ttb_almacen.nombre, tb_almacen.des AS alm_desc\n" +
                "\t,tb_producto_existencia.codigo, tb_catalogo.descripcion AS cat_desc\n" +
                "\t,tb_producto_existencia.entradas, tb_producto_existencia.salidas\n"  +
                "\t,tb_producto_existencia.salidas_rf,tb_producto_existencia.existencias\n" +
                "\t,datetime(round(tb_producto_existencia.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'CREACION'\n" +
                "\t,datetime(round(tb_producto_existencia.fecha_actualizacion / 1000), 'unixepoch', 'localtime') AS 'ULTIMA_ACTUALIZACION'\n" +
                "FROM tb_almacen\n" +
                "JOIN tb_producto_existencia ON tb_almacen.id = tb_producto_existencia.id_almacen\n" +
                "LEFT JOIN tb_catalogo ON tb_producto_existencia.codigo = tb_catalogo.codigo\n" +
                "ORDER BY tb_producto_existencia.fecha_actualizacion DESC\n";

        return export;
    }

    /**
     * Movement history for one warehouse. Each movement is joined to its folio, the folio's
     * creator and the warehouse, and is marked as rompe filas when an RF link exists.
     */
    public static ReportCsv movimientos(Almacen almacen)
    {
        ReportCsv export = new ReportCsv("Movimientos de: " + almacen.nombre + " .csv");

        // The CASE appends ' RF' to the folio operation when a link row has id_rompe_filas above
        // zero. With no link, the LEFT JOIN gives NULL, the comparison is not true, and the plain
        // operation is shown. The user join is an inner JOIN, so movements whose folio creator is
        // missing from tb_usuario are dropped, unlike the IFNULL fallback in the other reports.
        // Creation time is split into separate date and time columns.
        export.sql = "SELECT\n" +
                "        movimiento.id\n" +
                "       ,almacen.nombre AS nom_almacen\n" +
                "       ,almacen.des AS desc_almacen\n" +
                "       ,date(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'fecha_creacion'\n" +
                "       ,time(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'hora_creacion'\n" +
                "       ,usuario.usuario\n" +
                "       ,folio.id_dispositivo\n" +
                "       ,folio.id as folio\n" +
                "       ,movimiento.codigo\n" +
                "       ,movimiento.nombre AS desc_codigo\n" +
                "       ,CASE \n" +
                "         WHEN af_rf.id_rompe_filas > 0 THEN (folio.operacion || ' RF') \n" +
                "         ELSE folio.operacion \n" +
                "       END AS operacion\n" +
                "       ,movimiento.cantidad\n" +
                "       ,movimiento.existencia\n" +
                "       ,movimiento.existencia_anterior\n" +
                "       , af_rf.id_rompe_filas\n" +
                "     FROM tb_almacen                   AS almacen\n" +
                "     JOIN tb_almacen_folio             AS folio      ON almacen.id = folio.id_almacen\n" +
                "     LEFT JOIN tb_almacen_folio_rf     AS af_rf      ON folio.id = af_rf.id_almacen_folio\n" +
                "     JOIN tb_usuario                   AS usuario    ON folio.id_usuario_creo = usuario.id\n" +
                "     JOIN tb_almacen_movimiento        AS movimiento ON folio.id = movimiento.id_almacen_folio\n" +
                "     WHERE almacen.id = '" + almacen.id + "'\n" +
                "     ORDER BY movimiento.id\n";

        return export;
    }

    /**
     * Same movement query as movimientos(Almacen) without the warehouse filter. Ordering by
     * movimiento.id keeps the output in movement id order across all warehouses.
     */
    public static ReportCsv movimientosAlmacenes()
    {
        ReportCsv export = new ReportCsv("Movimientos de todos los almacenes.csv");

        export.sql = "SELECT\n" +
                "        movimiento.id\n" +
                "       ,almacen.nombre AS nom_almacen\n" +
                "       ,almacen.des AS desc_almacen\n" +
                "       ,date(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'fecha_creacion'\n" +
                "       ,time(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'hora_creacion'\n" +
                "       ,usuario.usuario\n" +
                "       ,folio.id_dispositivo\n" +
                "       ,folio.id as folio\n" +
                "       ,movimiento.codigo\n" +
                "       ,movimiento.nombre AS desc_codigo\n" +
                "       ,CASE \n" +
                "         WHEN af_rf.id_rompe_filas > 0 THEN (folio.operacion || ' RF') \n" +
                "         ELSE folio.operacion \n" +
                "       END AS operacion\n" +
                "       ,movimiento.cantidad\n" +
                "       ,movimiento.existencia\n" +
                "       ,movimiento.existencia_anterior\n" +
                "       , af_rf.id_rompe_filas\n" +
                "     FROM tb_almacen                   AS almacen\n" +
                "     JOIN tb_almacen_folio             AS folio      ON almacen.id = folio.id_almacen\n" +
                "     LEFT JOIN tb_almacen_folio_rf     AS af_rf      ON folio.id = af_rf.id_almacen_folio\n" +
                "     JOIN tb_usuario                   AS usuario    ON folio.id_usuario_creo = usuario.id\n" +
                "     JOIN tb_almacen_movimiento        AS movimiento ON folio.id = movimiento.id_almacen_folio\n" +
                "     ORDER BY movimiento.id\n";

        return export;
    }

    /**
     * Movement history of one warehouse folio. The Java parameter folio and the SQL alias folio
     * are separate names, and only folio.id is read from the object.
     */
    public static ReportCsv movimientos(AlmacenFolio folio)
    {
        // Folio id 7 gives "Movimientos del folio: 7 .csv".
        ReportCsv exporter = new ReportCsv("Movimientos del folio: " + folio.id + " .csv");

        // Filters on the folio alias of tb_almacen_folio, with the id quoted as in the warehouse
        // filter. Warehouse, user and movement columns come from the same joins as the other
        // movement reports.
        exporter.sql = "SELECT\n" +
                "        movimiento.id\n" +
                "       ,almacen.nombre AS nom_almacen\n" +
                "       ,almacen.des AS desc_almacen\n" +
                "       ,date(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'fecha_creacion'\n" +
                "       ,time(round(folio.fecha_creacion / 1000), 'unixepoch', 'localtime') AS 'hora_creacion'\n" +
                "       ,usuario.usuario\n" +
                "       ,folio.id_dispositivo\n" +
                "       ,folio.id as folio\n" +
                "       ,movimiento.codigo\n" +
                "       ,movimiento.nombre AS desc_codigo\n" +
                "       ,CASE \n" +
                "         WHEN af_rf.id_rompe_filas > 0 THEN (folio.operacion || ' RF') \n" +
                "         ELSE folio.operacion \n" +
                "       END AS operacion\n" +
                "       ,movimiento.cantidad\n" +
                "       ,movimiento.existencia\n" +
                "       ,movimiento.existencia_anterior\n" +
                "       , af_rf.id_rompe_filas\n" +
                "     FROM tb_almacen                   AS almacen\n" +
                "     JOIN tb_almacen_folio             AS folio      ON almacen.id = folio.id_almacen\n" +
                "     LEFT JOIN tb_almacen_folio_rf     AS af_rf      ON folio.id = af_rf.id_almacen_folio\n" +
                "     JOIN tb_usuario                   AS usuario    ON folio.id_usuario_creo = usuario.id\n" +
                "     JOIN tb_almacen_movimiento        AS movimiento ON folio.id = movimiento.id_almacen_folio\n" +
                "     WHERE folio.id = '" + folio.id + "'\n" +
                "     ORDER BY movimiento.id\n";

        return exporter;
    }
}
