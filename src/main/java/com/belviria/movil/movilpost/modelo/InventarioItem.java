/*
 * Maps rows of tb_inventario_item, an item counted within an inventory group, to objects and back,
 * writing through DB's write handle with plain ContentValues. Rows are read through DB_Cursor,
 * whose toEntity and toList build instances with the DB_Cursor constructor, and written by
 * toValues, which insert, update and guardar share. insert and update stamp the dates before
 * serializing, so toValues has to run after the stamping. The nested View adds catalogue fields
 * joined on the item code, and its queries read view_inventario_item filtered by group and code,
 * by group alone, or by inventory.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.Cursor;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;
import com.belviria.movil.movilpost.db.DatabaseView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InventarioItem {

    public long  id_inventario;
    // Columns
    public long   id;
    public String codigo;
    public boolean ctrl_serie;
    public double cantidad;
    public Date fecha_creacion;
    public Date fecha_actualizacion;
    public long   id_grupo;

    /**
     * Dates come back as epoch milliseconds, and ctrl_serie is true only when the stored integer
     * is exactly 1.
     */
    public InventarioItem(DB_Cursor cursor) {
        this.fecha_creacion = new Date();
        this.fecha_actualizacion = new Date();
        id = cursor.getLong("id");
        codigo = cursor.getString("codigo");
        ctrl_serie = (cursor.getInt("ctrl_serie") == 1);
        cantidad = cursor.getDouble("cantidad");
        fecha_creacion.setTime(cursor.getLong("fecha_creacion"));
        fecha_actualizacion.setTime(cursor.getLong("fecha_actualizacion"));
        id_inventario = cursor.getLong("id_inventario");
        id_grupo   = cursor.getLong("id_grupo");
    }

    /**
     * Used for new items: id stays 0 until insert assigns the generated row id, and both dates
     * hold construction time until insert overwrites them.
     */
    InventarioItem(long id_inventario) {
        this.fecha_creacion = new Date();
        this.fecha_actualizacion = new Date();
        this.id_inventario = id_inventario;
    }

    /**
     * The id column is left out so the database generates it on insert and update can filter on
     * it; booleans are stored as 1 or 0 and dates as milliseconds.
     */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("codigo", codigo);
        values.put("ctrl_serie", ctrl_serie ? 1 : 0);
        values.put("cantidad", cantidad);
        values.put("fecha_creacion", fecha_creacion.getTime());
        values.put("fecha_actualizacion", fecha_actualizacion.getTime());
        values.put("id_inventario", id_inventario);
        values.put("id_grupo", id_grupo);
        return values;
    }

    public void insert() {
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
        // The id returned by the insert replaces the field, so later update or delete calls target
        // the new row.
        id = DB.openWrite().insert("tb_inventario_item", null, toValues());
    }

    public void update() {
        fecha_actualizacion.setTime(System.currentTimeMillis());
        DB.openWrite().update("tb_inventario_item", toValues(), "id = ?",
                DB.args(id));
    }

    /**
     * Chooses between insert and update by looking up the current id: a new object still at id 0
     * normally finds no row and is inserted, while a loaded one is updated in place.
     */
    public void guardar() {
        InventarioItem existente = obtenerPorId(id);
        if (existente == null) {
            insert();
        } else {
            update();
        }
    }

    public void delete(){
        DB.openWrite().delete("tb_inventario_item", "id = ?",
                DB.args(id));
    }

    public static InventarioItem obtenerPorId(long id) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_inventario_item WHERE id = ?",
                DB.args(id));
        return DB_Cursor.toEntity(cursor, InventarioItem.class);
    }

    public static InventarioItem obtenerPorCodigo(InventarioGrupo grupo, String codigo) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_inventario_item WHERE id_grupo = ? AND codigo = ?",
                DB.args(grupo.id, codigo));
        return DB_Cursor.toEntity(cursor, InventarioItem.class);
    }

    public List<InventarioConcepto> conceptos() {
        return InventarioConcepto.list(this.id);
    }

    /**
     * The LEFT JOIN keeps items whose code has no catalogue entry, and ifnull turns the missing
     * catalogue columns into 0 or empty strings. GROUP BY item.id leaves one row per item when
     * several catalogue rows share a code.
     */
    @DatabaseView("SELECT" +
            "  item.*" +
            "  ,ifnull(cat.id, 0) as cat_id" +
            "  ,ifnull(cat.codigo_interno, '') as cat_cod_int" +
            "  ,ifnull(cat.descripcion, '') as cat_desc" +
            "  ,ifnull(cat.precio, 0) as cat_precio" +
            "  ,ifnull(cat.oferta, 0) as cat_oferta" +
            "  ,ifnull(cat.unidad, '') as cat_unidad" +
            "  ,ifnull(cat.ubicacion, '') as cat_ubica" +
            "  ,ifnull(cat.observacion, '') as cat_obs" +
            "  ,ifnull(cat.origen, '') as cat_origen" +
            "  ,ifnull(cat.estado, '') as cat_estado" +
            " FROM " +
            "  tb_inventario_item AS item" +
            " LEFT JOIN tb_catalogo cat ON item.codigo = cat.codigo" +
            " GROUP BY item.id")
    public static class View extends InventarioItem {
        public String cat_cod_int;
        public String cat_desc;
        public double cat_precio;
        public double cat_oferta;
        public String cat_unidad;
        public String cat_ubica;
        public String cat_obs;
        public String cat_origen;
        public String cat_estado;

        public View(long id_inventario) {
            super(id_inventario);
        }

        public View(DB_Cursor cursor) {
            super(cursor);
            cat_cod_int  = cursor.getString("cat_cod_int");
            cat_desc     = cursor.getString("cat_desc");
            cat_precio   = cursor.getDouble("cat_precio");
            cat_oferta   = cursor.getDouble("cat_oferta");
            cat_unidad   = cursor.getString("cat_unidad");
            cat_ubica    = cursor.getString("cat_ubica");
            cat_obs      = cursor.getString("cat_obs");
            cat_origen   = cursor.getString("cat_origen");
            cat_estado   = cursor.getString("cat_estado");
        }

        public static View obtenerPorCodigo(InventarioGrupo grupo, String codigo) {
            Cursor cursor = DB.openRead().rawQuery("SELECT * FROM view_inventario_item WHERE id_grupo = ? AND codigo = ?",
                    DB.args(grupo.id, codigo));
            return DB_Cursor.toEntity(cursor, View.class);
        }

        /**
         * Returns the group's items with the most recently updated first; the overload below does
         * the same keyed by inventory id instead of group.
         */
        public static ArrayList<View> list(InventarioGrupo grupo) {
            Cursor cursor = DB.openRead().rawQuery("SELECT * FROM view_inventario_item WHERE id_grupo = ? ORDER BY fecha_actualizacion DESC",
                    DB.args(grupo.id));
            return DB_Cursor.toList(cursor, View.class);
        }

        public static ArrayList<View> list(long id_inventario) {
            Cursor cursor = DB.openRead().rawQuery("SELECT * FROM view_inventario_item WHERE id_inventario = ? ORDER BY fecha_actualizacion DESC",
                    DB.args(id_inventario));
            return DB_Cursor.toList(cursor, View.class);
        }

    }


}
