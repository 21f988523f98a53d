/*
 * Stores warehouses in tb_almacen through the ORM and answers questions about them: whether a name
 * is already taken, which warehouses match a filter, and which folios belong to one warehouse.
 * Every query starts from dao(), which asks the shared DB instance for this model's DAO. Folios
 * come back either as plain AlmacenFolio rows or as joined AlmacenFolio.View rows.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import java.util.List;

import juno.util.Strings;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.QueryBuilder;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name="tb_almacen" )
public class Almacen extends OrmModel
{

    /**
     * Column name that other tables use to point at a warehouse; folios() filters AlmacenFolio
     * rows on it.
     */
    public static final String KEY_ID = "id_almacen";

    @ColumnInfo( primaryKey = true, autoIncrement = true )
    public long id;

    @ColumnInfo
    public String nombre;

    @ColumnInfo
    public String des;

    @ColumnInfo
    public boolean rompe_filas;


    public static OrmDao<Almacen> dao()
    { return DB.getInstance().dao(Almacen.class); }

    /**
     * True when a different warehouse already has this name. Excluding almacenId lets an edit keep
     * its own name, while a new record can pass an id that no row has.
     */
    public static boolean existe(long almacenId, String nombre)
    {
        QueryBuilder query = dao().queryBuilder()
                .where("id", "!=", almacenId)
                .where("nombre", "=", nombre);
        return query.exists();
    }

    public static List<Almacen> almacenes(boolean rompeFilas, String descripcion)
    {
        QueryBuilder query = dao().queryBuilder();

        if (rompeFilas)
            query.where("rompe_filas", 1);

        // The filter is added only for a non-empty description. The trimmed text is wrapped in %
        // so it matches anywhere in nombre or des; for example " caja " becomes "%caja%".
        if(Strings.isNotEmpty(descripcion))
        {
            String desc = "%"+ Strings.trim(descripcion) +"%";
            query.whereRaw("nombre LIKE ? OR des LIKE ?", desc, desc);
        }

        query.order_by("id", "DESC");

        return query.get_list(Almacen.class);
    }

    public List<AlmacenFolio> folios()
    {
        return AlmacenFolio.dao().queryBuilder()
                .where(KEY_ID, this.id)
                .order_by("id", "DESC")
                .get_list(AlmacenFolio.class);
    }

    public List<AlmacenFolio.View> view_folios()
    { return AlmacenFolio.View.foliosByAlmacen(this.id); }

}
