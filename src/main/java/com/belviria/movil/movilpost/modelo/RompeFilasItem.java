/*
 * Persists one item belonging to a RompeFilas in tb_rompe_filas_item. The cursor constructor reads
 * a stored row, toValues writes every column except id, and insert, update, guardar and delete act
 * on the row keyed by id. The static lookups run raw SQL through DB and map the result with
 * DB_Cursor. The nested View adds catalog columns from a left join on codigo, and works out the
 * catalog price for the chosen column and any offer below that price.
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

public class RompeFilasItem {
    /**
     * Primary key. It is left out of toValues so the database assigns it on insert, and update and
     * delete use it to pick the row.
     */
    public long id;
    public String codigo;
    public double cantidad;
    public double precio;
    /**
     * A 1-based index into the ten catalog price columns, used by View.cat_precio. Values outside
     * 1 to 10 fall back to the default price.
     */
    public int columna_precio;
    public int up_precio;
    /**
     * Final, so the reference never changes. Its time is set in place by the cursor constructor,
     * insert and update; otherwise it holds the construction time.
     */
    public final Date fecha_creacion = new Date();
    public final Date fecha_actualizacion = new Date();
    public long id_rompe_filas;

    public RompeFilasItem(DB_Cursor cursor) {
        this.id = cursor.getLong("id");
        this.codigo = cursor.getString("codigo");
        this.cantidad = cursor.getDouble("cantidad");
        this.precio = cursor.getDouble("precio");
        this.columna_precio = cursor.getInt("columna_precio");
        this.up_precio = cursor.getInt("up_precio");
        this.fecha_creacion.setTime(cursor.getLong("fecha_creacion"));
        this.fecha_actualizacion.setTime(cursor.getLong("fecha_actualizacion"));
        this.id_rompe_filas = cursor.getLong("id_rompe_filas");
    }

    /**
     * Starts an unsaved item linked to the given RompeFilas. Its id stays 0 and the other fields
     * keep Java defaults until the caller sets them.
     */
    public RompeFilasItem(RompeFilas rompeFilas) {
        this.id_rompe_filas = rompeFilas.id;
    }

    /**
     * Dates are stored as epoch milliseconds, which matches the getLong reads in the cursor
     * constructor.
     */
    public ContentValues toValues() {
        final ContentValues values = new ContentValues();
        values.put("codigo", this.codigo);
        values.put("cantidad", this.cantidad);
        values.put("precio", this.precio);
        values.put("columna_precio", this.columna_precio);
        values.put("up_precio", this.up_precio);
        values.put("fecha_creacion", this.fecha_creacion.getTime());
        values.put("fecha_actualizacion", this.fecha_actualizacion.getTime());
        values.put("id_rompe_filas", this.id_rompe_filas);
        return values;
    }

    /**
     * Exposed to JSON as precio_x_cant. For precio 2.5 and cantidad 4 it gives 10.0.
     */
    @JsonProperty("precio_x_cant")
    public double precio_x_cant() {
        return (this.precio * this.cantidad);
    }

    public void insert() {
        this.fecha_creacion.setTime(System.currentTimeMillis());
        this.fecha_actualizacion.setTime(this.fecha_creacion.getTime());
        // SQLiteDatabase.insert returns the new row id. That value becomes this item's id, so
        // later update and delete calls reach the same row.
        this.id = DB.openWrite().insert("tb_rompe_filas_item", null, toValues());
    }

    public void update() {
        // Only fecha_actualizacion is refreshed; fecha_creacion is written back with whatever
        // value this object holds.
        this.fecha_actualizacion.setTime(System.currentTimeMillis());
        DB.openWrite().update("tb_rompe_filas_item", toValues(),
                "id = ?", DB.args(this.id));
    }

    public void guardar() {
        // Decides by a lookup on id. A new item with id 0 is inserted unless a row with id 0
        // exists; otherwise the stored row is overwritten.
        if (obtenerPorId(this.id) == null) {
            insert();
        } else {
            update();
        }
    }

    public void delete() {
        DB.openWrite().delete("tb_rompe_filas_item",
                "id = ?", DB.args(this.id));
    }

    public static RompeFilasItem obtenerPorId(long id) {
        final Cursor q = DB.openRead().rawQuery(
                "SELECT * FROM tb_rompe_filas_item WHERE id = ?", DB.args(id));
        return DB_Cursor.toEntity(q, RompeFilasItem.class);
    }

    public static RompeFilasItem obtenerPorCodigo(RompeFilas filas, String cod) {
        final Cursor q = DB.openRead().rawQuery(
                "SELECT * FROM tb_rompe_filas_item WHERE id_rompe_filas = ? AND codigo = ?",
                DB.args(filas.id, cod));
        return DB_Cursor.toEntity(q, RompeFilasItem.class);
    }

    /**
     * The ifnull defaults give 0 or an empty string when no catalog row matches the code. GROUP BY
     * item.id keeps one row per item when several catalog rows share that code.
     */
    @DatabaseView("SELECT "
        + " item.*"
        + "  ,ifnull(cat.id, 0) as cat_id"
        + "  ,ifnull(cat.codigo_interno, '') as cat_cod_int"
        + "  ,ifnull(cat.descripcion, '') as cat_desc"
        + "  ,ifnull(cat.precio, 0) as cat_precio"
        + "  ,ifnull(cat.oferta, 0) as cat_oferta"
        + "  ,ifnull(cat.precio1, 0) as cat_precio1"
        + "  ,ifnull(cat.precio2, 0) as cat_precio2"
        + "  ,ifnull(cat.precio3, 0) as cat_precio3"
        + "  ,ifnull(cat.precio4, 0) as cat_precio4"
        + "  ,ifnull(cat.precio5, 0) as cat_precio5"
        + "  ,ifnull(cat.precio6, 0) as cat_precio6"
        + "  ,ifnull(cat.precio7, 0) as cat_precio7"
        + "  ,ifnull(cat.precio8, 0) as cat_precio8"
        + "  ,ifnull(cat.precio9, 0) as cat_precio9"
        + "  ,ifnull(cat.precio10, 0) as cat_precio10"
        + "  ,ifnull(cat.unidad, '') as cat_unidad"
        + "  ,ifnull(cat.ubicacion, '') as cat_ubica"
        + "  ,ifnull(cat.observacion, '') as cat_obs"
        + "  ,ifnull(cat.origen, '') as cat_origen"
        + "  ,ifnull(cat.estado, '') as cat_estado"
        + " FROM"
        + "   tb_rompe_filas_item AS item"
        + " LEFT JOIN tb_catalogo cat ON item.codigo = cat.codigo"
        + " GROUP BY item.id")
    public static class View extends RompeFilasItem {
        public long cat_id;
        /**
         * The default catalog price. JSON gets it through precioDefault, while cat_precio()
         * applies the chosen column instead.
         */
        private double cat_precio;
        public double cat_oferta;
        private final double[] cat_precios = new double[10];
        public String cat_desc;
        public String cat_ubica;
        public String cat_unidad;
        public String cat_obs;

        public View(DB_Cursor cursor) {
            super(cursor);
            this.cat_id = cursor.getLong("cat_id");
            this.cat_desc = cursor.getString("cat_desc");
            this.cat_precio = cursor.getDouble("cat_precio");
            this.cat_oferta = cursor.getDouble("cat_oferta");
            this.cat_unidad = cursor.getString("cat_unidad");
            this.cat_ubica = cursor.getString("cat_ubica");
            this.cat_obs = cursor.getString("cat_obs");
            // Column cat_precio1 goes into slot 0, and so on up to cat_precio10 in slot 9.
            for (int i = 1; i <= 10; ++i) {
                this.cat_precios[i - 1] = cursor.getDouble("cat_precio" + i);
            }
        }

        @JsonProperty("cat_precio")
        public double precioDefault() {
            return cat_precio;
        }

        // Precio de la columna elegida; si no existe o vale 0 se usa el precio por defecto
        public double cat_precio() {
            final double precioDefault = precioDefault();
            // Example: columna_precio 3 gives index 2, which is cat_precio3. Columna_precio 0
            // gives -1 and returns the default.
            final int index = (this.columna_precio - 1);
            if (index > -1 && index < cat_precios.length) {
                final double val = cat_precios[index];
                return (val == 0) ? precioDefault : val;
            }
            return precioDefault;
        }

        public boolean cat_tieneOferta(double precio) {
            // An offer counts only when it is positive and strictly below the price, so an offer
            // of 0 or one equal to the price is ignored.
            return (cat_oferta > 0 && cat_oferta < precio);
        }

        public boolean cat_tieneOferta() {
            return cat_tieneOferta(this.cat_precio());
        }

        public double precio_oferta() {
            final double precio = cat_precio();
            // Example: with a price of 12, an offer of 10 returns 10, while an offer of 15 returns
            // 12.
            return cat_tieneOferta(precio) ? cat_oferta : precio;
        }

        public static RompeFilasItem.View obtenerPorCodigo(RompeFilas filas, String cod) {
            final Cursor q = DB.openRead().rawQuery(
                "SELECT * FROM view_rompe_filas_item WHERE id_rompe_filas = ? AND codigo = ?",
                DB.args(filas.id, cod));
            return DB_Cursor.toEntity(q, RompeFilasItem.View.class);
        }

        /**
         * Newest updates come first, because fecha_actualizacion holds epoch milliseconds.
         */
        public static List<View> list(RompeFilas filas) {
            final Cursor q = DB.openRead().rawQuery(
                "SELECT * FROM view_rompe_filas_item WHERE id_rompe_filas = ? " +
                    "ORDER BY fecha_actualizacion DESC",
                DB.args(filas.id));
            return DB_Cursor.toList(q, RompeFilasItem.View.class);
        }
    }

}
