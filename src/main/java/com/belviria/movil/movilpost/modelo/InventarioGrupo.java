/*
 * Stores the groups inside one inventory in tb_inventario_grupo, through direct SQLiteDatabase
 * calls. Groups are looked up by id or by name. The item helpers return the stored item for a code
 * in this group, or build an unsaved one tied to this group and inventory. The nested View reads
 * view_inventario_grupo, which adds an item count and a quantity total for each group.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;
import com.belviria.movil.movilpost.db.DatabaseView;

import java.util.Date;
import java.util.List;

import juno.util.Strings;

public class InventarioGrupo
{

    public static final String KEY_ID = "id_grupo";
    public static final String DEFAULT_NOMBRE = "Sin clasificación";


    public long id;
    public long id_inventario;
    public String nombre;
    public Date fecha_creacion = new Date();
    public Date fecha_actualizacion = new Date();


    public InventarioGrupo() {}

    /**
     * Maps a cursor row, reading both dates as epoch milliseconds.
     */
    public InventarioGrupo(DB_Cursor db)
    {
        this.id                     = db.getLong("id");
        this.id_inventario          = db.getLong("id_inventario");
        this.nombre                 = db.getString("nombre");
        this.fecha_creacion         .setTime(db.getLong("fecha_creacion"));
        this.fecha_actualizacion    .setTime(db.getLong("fecha_actualizacion"));
    }


    /**
     * The id is left out so that insert generates it and update keeps it.
     */
    public ContentValues toValues()
    {
        ContentValues values = new ContentValues();

        values.put("id_inventario", this.id_inventario);
        values.put("nombre", this.nombre);
        values.put("fecha_creacion", this.fecha_creacion.getTime());
        values.put("fecha_actualizacion", this.fecha_actualizacion.getTime());

        return values;
    }

    /**
     * Stamps both dates, then stores the new row id on this object and returns it; that id is -1
     * if the insert fails.
     */
    public long insert()
    {
        this.fecha_creacion.setTime(System.currentTimeMillis());
        this.fecha_actualizacion.setTime(this.fecha_creacion.getTime());

        return this.id = DB.openWrite().insert
                ("tb_inventario_grupo", null, this.toValues());
    }

    public void update()
    {
        this.fecha_actualizacion.setTime(System.currentTimeMillis());

        DB.openWrite().update("tb_inventario_grupo", this.toValues(),
                "id = ?", DB.args(this.id));
    }

    /**
     * Checks for a row with this id: an unsaved group with id 0 is inserted, and an existing one
     * is updated in place.
     */
    public void guardar()
    {
        InventarioGrupo ig = obtenerPorId(this.id);

        if (ig == null)
            this.insert();
        else
            this.update();
    }

    public static void delete(long id)
    {
        DB.openWrite().delete("tb_inventario_grupo", "id = ?",
                DB.args(id));
    }

    public static InventarioGrupo obtenerPorId(long idGrupo)
    {
        String sql = "SELECT * FROM tb_inventario_grupo WHERE id = ?";

        return DB_Cursor.toEntity(DB.openRead().rawQuery(sql, DB.args(idGrupo)),
                InventarioGrupo.class);
    }

    /**
     * Matches on both the inventory and the exact name, so two inventories can each have a group
     * with the same name.
     */
    public static InventarioGrupo obtenerPorNombre(long idInventario, String grupo)
    {
        String sql = "SELECT * FROM tb_inventario_grupo " +
                "WHERE id_inventario = ? AND nombre = ?";

        return DB_Cursor.toEntity(DB.openRead().rawQuery(sql, DB.args(idInventario, grupo)),
                InventarioGrupo.class);
    }

    /**
     * Returns the stored item view for the code in this group. When the code is empty or not
     * found, it builds an unsaved view for this inventory and group, filled with the
     * serial-control flag, description and location of the catalog product returned for that code.
     */
    public InventarioItem.View itemViewPorCodigo(String codigo)
    {
        InventarioItem.View item = null;

        if (Strings.isNotEmpty(codigo))
            item = InventarioItem.View.obtenerPorCodigo(this, codigo);

        if (item == null)
        {
            Producto producto = Producto.obtenerPorCodigo(codigo, false);

            item = new InventarioItem.View(this.id_inventario);

            item.codigo = codigo;
            item.ctrl_serie = producto.ctrl_serie;
            item.cat_desc    = producto.descripcion;
            item.cat_ubica   = producto.ubicacion;
            item.id_grupo = this.id;
        }

        return item;
    }

    /**
     * Same lookup as itemViewPorCodigo but for the plain item; a new item gets only the code and
     * this group, with no catalog data.
     */
    public InventarioItem itemPorCodigo(String codigo)
    {
        InventarioItem item = null;

        if (Strings.isNotEmpty(codigo))
            item = InventarioItem.obtenerPorCodigo(this, codigo);

        if (item == null)
        {
            item = new InventarioItem(this.id_inventario);

            item.codigo = codigo;
            item.id_grupo = this.id;
        }

        return item;
    }

    public List<InventarioItem.View> items()
    {
        return InventarioItem.View.list(this);
    }

    /**
     * The LEFT JOIN keeps groups that have no items. COUNT(item.id) skips the NULLs the join
     * produces, and ifnull turns a missing cantidad into 0, so an empty group shows items 0 and
     * total 0. A group with items of quantity 2 and 3 shows items 2 and total 5.
     */
    @DatabaseView(""+
            " SELECT    g.*,   " +
            "COUNT(item.id) AS items,    " +
            "SUM( ifnull(item.cantidad,0) ) AS total " +
            " FROM tb_inventario_grupo AS g  " +
            "LEFT JOIN tb_inventario_item item ON g.id = item.id_grupo  " +
            "GROUP BY g.id ")
    public static class View extends InventarioGrupo
    {
        public int items;
        public double total;

        /**
         * The base constructor reads the group's own columns first; then the two aggregates added
         * by the view are read.
         */
        public View(DB_Cursor db)
        {
            super(db);

            this.items      = db.getInt("items");
            this.total      = db.getLong("total");
        }

        /**
         * Lists one inventory's groups with their aggregates, most recently updated first.
         */
        public static List<View> list(long idInventario)
        {
            String sql = "SELECT * " +
                    "FROM view_inventario_grupo " +
                    "WHERE id_inventario = ? ORDER BY fecha_actualizacion DESC";

            SQLiteDatabase db = DB.openRead();
            Cursor cursor = db.rawQuery(sql, DB.args(idInventario));

            return DB_Cursor.toList(cursor, View.class);
        }

    }

}
