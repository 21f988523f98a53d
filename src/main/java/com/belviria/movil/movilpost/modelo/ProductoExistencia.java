/*
 * Keeps stock counts per warehouse id and product code in tb_producto_existencia, saved through
 * the ormx OrmModel and OrmDao layer. Pre-insert and pre-update hooks stamp the dates. existencia
 * finds or prepares the record for one warehouse and code, list_view searches a warehouse's
 * records together with the catalogue description, and cantidades totals a whole warehouse.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import java.util.Date;
import java.util.List;

import juno.util.Strings;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_producto_existencia")
public class ProductoExistencia extends OrmModel {

    public static OrmDao<ProductoExistencia> dao() {
        return DB.getInstance().dao(ProductoExistencia.class);
    }

    @ColumnInfo(autoIncrement = true, primaryKey = true)
    public long id;

    @ColumnInfo
    public long id_almacen;

    @ColumnInfo
    public String codigo;

    @ColumnInfo
    public double entradas;

    @ColumnInfo
    public double salidas;

    @ColumnInfo
    public double salidas_rf;

    @ColumnInfo
    public double existencias;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public Date fecha_actualizacion = new Date();

    /**
     * Any dates set before insertion are replaced, so both dates always equal the insert time.
     */
    @Override
    protected void onPreInsert() {
        super.onPreInsert();
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
    }

    @Override
    protected void onPreUpdate() {
        super.onPreUpdate();
        fecha_actualizacion.setTime(System.currentTimeMillis());
    }

    /**
     * Returns the first row for the warehouse and code. If there is none, it returns an unsaved
     * object with id 0 and both keys filled, ready for the caller to set quantities and insert.
     */
    public static ProductoExistencia existencia(long id_almacen, String codigo) {
        ProductoExistencia pe = dao()
                .queryBuilder()
                .where("id_almacen", id_almacen)
                .where("codigo", codigo)
                .get_first(ProductoExistencia.class);
        if (pe == null) {
            pe = new ProductoExistencia();
            pe.id_almacen = id_almacen;
            pe.codigo = codigo;
        }
        return pe;
    }

    /**
     * cat_desc is filled only through the "AS cat_desc" alias used in list_view.
     */
    public static class View extends ProductoExistencia {
        @ColumnInfo
        public String cat_desc;
    }

    /**
     * The LEFT join keeps stock rows that have no catalogue entry; their cat_desc is null. In SQL
     * a LIKE on a null description is not true, so such rows match only by code. Rows are filtered
     * by warehouse AND (code OR description) and shown with the most recently updated first.
     */
    public static List<View> list_view(long id_almacen, String key, int offset, int limit) {
        key = "%" + Strings.trim(key) + "%";

        return DB.getInstance()
                .queryBuilder()
                .select(
                        "tb_producto_existencia.*",
                        "tb_catalogo.descripcion AS cat_desc")
                .from("tb_producto_existencia")

                .join("tb_catalogo",
                        "tb_producto_existencia.codigo = tb_catalogo.codigo",
                        "LEFT")

                .where("tb_producto_existencia.id_almacen", id_almacen)
                .where_start()
                    .like("tb_producto_existencia.codigo", key)
                    .or_like("tb_catalogo.descripcion", key)
                .where_end()
                .order_by("tb_producto_existencia.fecha_actualizacion", "DESC")
                .limit(offset, limit)
                .get_list(View.class);
    }

    /**
     * codigos holds the row count; the other fields hold column sums.
     */
    public static class Cantidades {
        @ColumnInfo
        public double codigos;
        @ColumnInfo
        public double entradas;
        @ColumnInfo
        public double salidas;
        @ColumnInfo
        public double salidas_rf;
        @ColumnInfo
        public double existencias;
    }

    public static Cantidades cantidades(long id_almacen) {
        Cantidades c = DB.getInstance().queryBuilder()
                .select(
                        "count( * ) AS codigos",
                        "sum(  entradas    ) AS entradas",
                        "sum(  salidas     ) AS salidas",
                        "sum(  salidas_rf  ) AS salidas_rf",
                        "sum(  existencias ) AS existencias"
                )
                .from("tb_producto_existencia")
                .where("id_almacen", id_almacen)
                .get_first(Cantidades.class);
        // A new Cantidades, with all fields zero, is used when no result row is mapped.
        return c != null ? c : new Cantidades();
    }

}
