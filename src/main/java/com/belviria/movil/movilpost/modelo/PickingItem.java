/*
 * Maps tb_picking_item rows, each one product code inside a picking with pl, es and parcial
 * quantities, using raw ContentValues and DB_Cursor. escaneados is es plus parcial, and JSON
 * output exposes it under that name. The nested View joins catalogue data by code and orders a
 * picking's items by status and location. Its crearMovimiento folds a partial quantity into es and
 * logs it as a PickingMovimientoP; PickingFolioP.crearFolio calls it after the folio row exists.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;
import com.belviria.movil.movilpost.db.DatabaseView;

import java.util.Date;
import java.util.List;

public class PickingItem {

    public static final String KEY_ID = "id_inventario_item";

    // Columns
    public long      id;
    public String    codigo;
    public boolean   ctrl_serie;
    public double    pl;
    public double    es;
    public double    parcial;
    public Date      fecha_creacion;
    public Date      fecha_actualizacion;
    public long      id_picking;

    /**
     * Dates are read as epoch milliseconds, and ctrl_serie counts as true only when the stored
     * value is 1.
     */
    public PickingItem(DB_Cursor cursor) {
        this.fecha_creacion       = new Date();
        this.fecha_actualizacion  = new Date();
        id                        = cursor.getLong("id");
        codigo                    = cursor.getString("codigo");
        ctrl_serie                = (cursor.getInt("ctrl_serie") == 1);
        pl                        = cursor.getDouble("pl");
        es                        = cursor.getDouble("es");
        parcial                   = cursor.getDouble("parcial");
        fecha_creacion.setTime(cursor.getLong("fecha_creacion"));
        fecha_actualizacion.setTime(cursor.getLong("fecha_actualizacion"));
        id_picking                = cursor.getLong("id_picking");
    }

    /**
     * A new item takes the picking's id, so the picking must be inserted first; the item's own id
     * stays 0 until insert.
     */
    PickingItem(Picking picking) {
        this.fecha_creacion = new Date();
        this.fecha_actualizacion = new Date();
        this.id_picking = picking.id;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("codigo", codigo);
        values.put("ctrl_serie", ctrl_serie ? 1 : 0);
        values.put("pl", pl);
        values.put("es", es);
        values.put("parcial", parcial);
        values.put("fecha_creacion", fecha_creacion.getTime());
        values.put("fecha_actualizacion", fecha_actualizacion.getTime());
        values.put("id_picking", id_picking);
        return values;
    }

    public void insert() {
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
        id = DB.openWrite().insert("tb_picking_item", null, toValues());
    }

    public void update() {
        fecha_actualizacion.setTime(System.currentTimeMillis());
        DB.openWrite().update("tb_picking_item", toValues(), "id = ?",
                DB.args(id));
    }

    /**
     * A fresh item still at id 0 finds no row and is inserted; a loaded one is updated.
     */
    public void guardar() {
        PickingItem existente = obtenerPorId(id);
        if (existente == null) {
            insert();
        } else {
            update();
        }
    }

    public void delete(){
        DB.openWrite().delete("tb_picking_item", "id = ?",
                DB.args(id));
    }

    public static PickingItem obtenerPorId(long id) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_picking_item WHERE id = ?",
                DB.args(id));
        return DB_Cursor.toEntity(cursor, PickingItem.class);
    }

    public static PickingItem obtenerPorCodigo(Picking picking, String codigo) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_picking_item WHERE id_picking = ? AND codigo = ?",
                DB.args(picking.id, codigo));
        return DB_Cursor.toEntity(cursor, PickingItem.class);
    }

    public List<PickingConcepto> conceptos() {
        return PickingConcepto.list(this);
    }

    /**
     * With es 2 and parcial 3 this reports 5; it is computed, not a stored column.
     */
    @JsonProperty("escaneados")
    public double escaneados(){
        return this.es + this.parcial;
    }

    /**
     * The LEFT JOIN with ifnull defaults keeps items that lack a catalogue entry, giving them
     * empty text and zero prices, and GROUP BY item.id keeps one row per item.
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
            "  tb_picking_item AS item" +
            " LEFT JOIN tb_catalogo cat ON item.codigo = cat.codigo" +
            " GROUP BY item.id")
    public static class View extends PickingItem {

        public String cat_desc;
        public double cat_precio;
        public double cat_oferta;
        public String cat_unidad;
        public String cat_ubica;
        public String cat_obs;

        View(Picking picking) {
            super(picking);
        }

        public View(DB_Cursor cursor) {
            super(cursor);
            cat_desc     = cursor.getString("cat_desc");
            cat_precio   = cursor.getDouble("cat_precio");
            cat_oferta   = cursor.getDouble("cat_oferta");
            cat_unidad   = cursor.getString("cat_unidad");
            cat_ubica    = cursor.getString("cat_ubica");
            cat_obs      = cursor.getString("cat_obs");
        }

        public static PickingItem.View obtenerPorCodigo(Picking picking, String codigo) {
            Cursor cursor = DB.openRead().rawQuery("SELECT * FROM view_picking_item WHERE id_picking = ? AND codigo = ?",
                    DB.args(picking.id, codigo));
            return DB_Cursor.toEntity(cursor, PickingItem.View.class);
        }

        /**
         * The first CASE ranks items by status: pl above a nonzero es first (0), es 0 next (1),
         * then pl 0 (2), es above pl (3), and pl equal to es last (4). For example, pl 5 with es 2
         * sorts before pl 5 with es 0. Within a rank, items follow location, and an empty location
         * becomes 'Z' so it sorts after locations that come before 'Z'.
         */
        public static List<PickingItem.View> list(Picking picking){
            Cursor cursor = DB.openRead().rawQuery(
            "SELECT" +
            " * FROM" +
            "    view_picking_item" +
            " WHERE" +
            "    id_picking = ?" +
            " ORDER BY" +
            "   CASE" +
            "     WHEN pl = 0  THEN 2" +
            "     WHEN es = 0  THEN 1" +
            "     WHEN pl = es THEN 4" +
            "     WHEN es > pl THEN 3" +
            "     WHEN pl > es THEN 0" +
            "     ELSE -1" +
            "   END," +
            "   CASE cat_ubica" +
            "     WHEN '' THEN 'Z'"+
            "     ELSE cat_ubica" +
            "   END ASC;",
                DB.args(picking.id));
            return DB_Cursor.toList(cursor, PickingItem.View.class);
        }

        /**
         * The movement stores es, pl and parcial as they were before the fold: with es 2 and
         * parcial 3 it records es 2 and parcial 3, then the item becomes es 5, parcial 0 and is
         * saved through update. The folio's id must already be assigned, because it becomes the
         * movement's link.
         */
        public void crearMovimiento(PickingFolioP folio) {
            PickingMovimientoP m = new PickingMovimientoP();
            m.id_picking_item = this.id;
            m.id_picking_folio_parcial = folio.id;
            m.codigo = this.codigo;
            m.desc = this.cat_desc;
            m.es = this.es;
            m.pl = this.pl;
            m.parcial = this.parcial;
            PickingMovimientoP.dao().insert(m);
            this.es += this.parcial;
            this.parcial = 0;
            this.update();
        }
    }

}
