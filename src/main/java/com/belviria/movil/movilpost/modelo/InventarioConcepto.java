/*
 * Stores notes attached to an inventory item in tb_inventario_concepto, reading and writing
 * directly through SQLiteDatabase. One constructor maps a cursor row and the other starts a new
 * concept for an item. toValues feeds both insert and update, and guardar chooses between them by
 * looking the id up first. Each write method stamps the timestamps itself before writing.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;

import java.util.Date;
import java.util.List;

public class InventarioConcepto
{

    public long id;
    public String concepto;
    public String descripcion;
    public Date fecha_creacion = new Date();
    public Date fecha_actualizacion = new Date();
    public long id_inventario_item;


    /**
     * Reads each column by name, with both dates stored as epoch milliseconds.
     */
    public InventarioConcepto(DB_Cursor db)
    {
        this.id = db.getLong("id");
        this.concepto = db.getString("concepto");
        this.descripcion = db.getString("descripcion");
        this.fecha_creacion.setTime(db.getLong("fecha_creacion"));
        this.fecha_actualizacion.setTime(db.getLong("fecha_actualizacion"));
        this.id_inventario_item = db.getLong("id_inventario_item");
    }

    /**
     * Only the item link is set; id stays 0 until insert assigns one.
     */
    public InventarioConcepto(InventarioItem item)
    {
        this.id_inventario_item = item.id;
    }


    /**
     * The id is left out, so an insert gets a fresh key and an update never changes the key.
     */
    public ContentValues toValues()
    {
        ContentValues values = new ContentValues();

        values.put("concepto", this.concepto);
        values.put("descripcion", this.descripcion);
        values.put("fecha_creacion", this.fecha_creacion.getTime());
        values.put("fecha_actualizacion", this.fecha_actualizacion.getTime());
        values.put("id_inventario_item", this.id_inventario_item);

        return values;
    }

    public void insert()
    {
        this.fecha_creacion.setTime(System.currentTimeMillis());
        this.fecha_actualizacion.setTime(this.fecha_creacion.getTime());

        SQLiteDatabase db = DB.openWrite();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that value
        // is stored in id.
        this.id = db.insert("tb_inventario_concepto", null, this.toValues());
    }

    public void update()
    {
        this.fecha_actualizacion.setTime(System.currentTimeMillis());

        SQLiteDatabase db = DB.openWrite();
        String where = "id = ?";

        db.update("tb_inventario_concepto", this.toValues(),
                where, DB.args(this.id));
    }

    /**
     * Updates when a row with this id exists and inserts otherwise. A new concept, whose id is
     * still 0, therefore goes through insert.
     */
    public void guardar()
    {
        InventarioConcepto ic = obtenerPorId(this.id);

        if (ic == null)
            this.insert();
        else
        {
            this.id = ic.id;
            this.update();
        }
    }

    public void delete()
    {
        SQLiteDatabase db = DB.openWrite();
        String where = "id = ?";

        db.delete("tb_inventario_concepto", where, DB.args(this.id));
    }

    /**
     * Deletes every concept attached to the given item in a single statement.
     */
    public static void eliminarConceptosItemId(long idItem)
    {
        SQLiteDatabase db = DB.openWrite();
        String where = "id_inventario_item = ?";

        db.delete("tb_inventario_concepto", where, DB.args(idItem));
    }

    private static InventarioConcepto obtenerPorId(long id)
    {
        SQLiteDatabase db = DB.openRead();

        String query = "SELECT * FROM tb_inventario_concepto WHERE id = ?";

        return DB_Cursor.toEntity(db.rawQuery(query, DB.args(id)), InventarioConcepto.class);
    }

    public static List<InventarioConcepto> list(long idInventarioItem)
    {
        SQLiteDatabase db = DB.openRead();

        // Ordered by most recently changed first.
        String query = "SELECT * FROM tb_inventario_concepto " +
                "WHERE id_inventario_item = ? ORDER BY fecha_actualizacion DESC";

        return DB_Cursor.toList(db.rawQuery(query, DB.args(idInventarioItem)), InventarioConcepto.class);
    }

}
