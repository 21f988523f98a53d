/*
 * Stores notes attached to a picking item in tb_picking_concepto, each with a concept code, a
 * description and the owning item's id, written with raw ContentValues. Objects come from
 * DB_Cursor or from an item, and insert, update and guardar all write through toValues after
 * stamping the dates. Rows can be listed per item, newest update first, or deleted per item in one
 * statement.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.Cursor;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;

import java.util.Date;
import java.util.List;

public class PickingConcepto {

    // Columns
    public long    id;
    public String  concepto;
    public String  descripcion;
    public Date fecha_creacion;
    public Date fecha_actualizacion;
    public long id_picking_item;

    public PickingConcepto(DB_Cursor cursor) {
        this.fecha_creacion = new Date();
        this.fecha_actualizacion = new Date();
        id = cursor.getLong("id");
        concepto = cursor.getString("concepto");
        descripcion = cursor.getString("descripcion");
        fecha_creacion.setTime(cursor.getLong("fecha_creacion"));
        fecha_actualizacion.setTime(cursor.getLong("fecha_actualizacion"));
        id_picking_item = cursor.getLong("id_picking_item");
    }

    /**
     * The note takes the item's current id, so the item should be saved first, because an unsaved
     * one still has id 0.
     */
    public PickingConcepto(PickingItem item) {
        this.fecha_creacion = new Date();
        this.fecha_actualizacion = new Date();
        this.id_picking_item = item.id;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("concepto", concepto);
        values.put("descripcion", descripcion);
        values.put("fecha_creacion", fecha_creacion.getTime());
        values.put("fecha_actualizacion", fecha_actualizacion.getTime());
        values.put("id_picking_item", id_picking_item);
        return values;
    }

    public void insert() {
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
        // The generated row id replaces id, so later update and delete calls target this row.
        id = DB.openWrite().insert("tb_picking_concepto", null, toValues());
    }

    public void update() {
        fecha_actualizacion.setTime(System.currentTimeMillis());
        DB.openWrite().update("tb_picking_concepto", toValues(), "id = ?",
                new String[]{Long.toString(this.id)});
    }

    /**
     * Inserts when no row has this id, as with a fresh object still at id 0; otherwise updates the
     * existing row.
     */
    public void guardar() {
        PickingConcepto existente = PickingConcepto.obtenerPorId(id);
        if (existente == null) {
            insert();
        } else {
            id = existente.id;
            update();
        }
    }

    public void delete(){
        DB.openWrite().delete("tb_picking_concepto", "id = ?",
                new String[]{Long.toString(this.id)});
    }

    /**
     * Removes every note of the given item in a single delete, without loading any of them.
     */
    public static void eliminarConceptosItemId(long id_picking_item){
        DB.openWrite().delete("tb_picking_concepto", "id_picking_item = ?",
                DB.args(id_picking_item));
    }

    private static PickingConcepto obtenerPorId(long id) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_picking_concepto WHERE id = ?",
                DB.args(id));
        return DB_Cursor.toEntity(cursor, PickingConcepto.class);
    }

    public static List<PickingConcepto> list(PickingItem pickingItem) {
        Cursor cursor = DB.openRead().rawQuery("SELECT * FROM tb_picking_concepto WHERE id_picking_item = ? ORDER BY fecha_actualizacion DESC",
                DB.args(pickingItem.id));
        return DB_Cursor.toList(cursor, PickingConcepto.class);
    }

}
