/*
 * Maps a catalogue product between rows of tb_catalogo or tb_catalogo_copy, CSV records and
 * ContentValues, and works out selling prices from a base price, ten price columns and an offer.
 * Rows are read through the DB_Cursor constructor and the static finders, and every write builds
 * its row with toValues. CSV import builds products with csvToProducto and stores them in the copy
 * table through sync. syncTableOfCopy then replaces the main table with the copy and empties the
 * copy, so the copy must be filled before it is called. CSV export writes the same four header
 * names that esDeUnaTerminal checks for when a file is read back.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;
import com.belviria.movil.movilpost.utils.CSVRecords;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.sync.ProductoHeader;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import juno.util.Strings;
import juno.util.Validate;

import org.apache.commons.csv.CSVPrinter;

public class Producto {

    public static final String ORIGEN_LOCAL = "Local";
    public static final String ORIGEN_FTP = "FTP";
    public static final String ORIGEN_LOCAL_FTP = "Local FTP";

    public static final String ESTADO_NO_VALIDO = "No Válido";
    public static final String ESTADO_POR_VALIDAR = "Por Validar";
    public static final String ESTADO_VALIDO = "Válido";

    public long id;
    public String codigo = "";
    public String codigo_interno = "";
    public boolean ctrl_serie;
    public String descripcion = "";
    public double precio;
    public double oferta;
    /**
     * Price columns 1..10 are stored at indexes 0..9. A zero entry means precio(int) falls back to
     * the base precio.
     */
    public final double[] precios = new double[10];
    public String unidad = "";
    public String ubicacion = "";
    public String observacion = "";

    /**
     * Defaults for products entered by hand; csvToProducto overwrites both origen and estado.
     */
    public String origen = ORIGEN_LOCAL;
    public String estado = ESTADO_NO_VALIDO;
    public final Date fecha_creacion = new Date();
    public final Date fecha_actualizacion = new Date();

    public Producto() {
        super();
    }

    /**
     * Reads each column by name; the ten price columns are named precio1 through precio10, filling
     * precios[0] through precios[9].
     */
    public Producto(DB_Cursor cursor) {
        this.id = cursor.getLong("id");
        this.codigo = cursor.getString("codigo");
        this.codigo_interno = cursor.getString("codigo_interno");
        // ctrl_serie is stored as an integer, and only the value 1 reads back as true.
        this.ctrl_serie = cursor.getInt("ctrl_serie") == 1;
        this.descripcion = cursor.getString("descripcion");
        this.precio = cursor.getDouble("precio");
        this.oferta = cursor.getDouble("oferta");
        for (int i = 1; i <= 10; i++)
            this.precios[i - 1] = cursor.getDouble("precio" + i);
        this.unidad = cursor.getString("unidad");
        this.ubicacion = cursor.getString("ubicacion");
        this.observacion = cursor.getString("observacion");

        this.origen = cursor.getString("origen");
        this.estado = cursor.getString("estado");
        // Both dates are stored as epoch milliseconds, matching what toValues writes.
        this.fecha_creacion.setTime(cursor.getLong("fecha_creacion"));
        this.fecha_actualizacion.setTime(cursor.getLong("fecha_actualizacion"));
    }

    /**
     * With full false only codigo, codigo_interno, origen and estado are written, so an update
     * keeps the row's description, prices and dates. guardarPorCod uses this partial form for
     * products that came from a terminal file.
     */
    public ContentValues toValues(boolean full) {
        ContentValues v = new ContentValues();
        v.put("codigo", codigo);
        v.put("codigo_interno", codigo_interno);
        v.put("origen", origen);
        v.put("estado", estado);

        if (full) {
            v.put("ctrl_serie", ctrl_serie ? 1 : 0);
            v.put("descripcion", descripcion);
            v.put("precio", precio);
            v.put("oferta", oferta);
            for (int i = 1; i <= 10; i++)
                v.put("precio" + i, Validate.ifNull(precios[i - 1], 0d));
            v.put("unidad", unidad);
            v.put("ubicacion", ubicacion);
            v.put("observacion", observacion);
            v.put("fecha_creacion", fecha_creacion.getTime());
            v.put("fecha_actualizacion", fecha_actualizacion.getTime());
        }

        return v;
    }

    /**
     * @param columnaPrecio Numero de columa de precio 1..10
     * @return Precio por columna, si la columna tiene valor igual a cero o no existe se toma
     * el precio base
     */
    public double precio(int columnaPrecio) {
        // Example: with column 3 and precios[2] = 12.5 the result is 12.5. If precios[2] is 0, or
        // the column is 0 or 11 (outside 1..10), the base precio is returned.
        double p = precio;
        if (columnaPrecio - 1 > -1 && columnaPrecio - 1 < precios.length) {
            double t = precios[columnaPrecio - 1];
            p = t != 0d ? t : p;
        }
        return p;
    }

    /**
     * An offer counts only when it is positive and strictly below the compared price. For example,
     * offer 8 against price 10 is true, and offer 10 against price 10 is false.
     */
    public boolean tieneOferta(double precio) {
        return oferta > 0d && oferta < precio;
    }

    public double precio_oferta(int columnaPrecio) {
        // Example: column 2 price 15 with offer 12 gives 12. If column 2 is 0 and the base price
        // is 10, an offer of 12 is not below 10, so the result is 10.
        double precioSel = precio(columnaPrecio);
        return tieneOferta(precioSel) ? oferta : precioSel;
    }

    /**
     * Same rule as tieneOferta(double), but compared against the base price only.
     */
    public boolean tieneOferta() {
        return oferta > 0d && oferta < precio;
    }

    public double precio_oferta() {
        return tieneOferta() ? oferta : precio;
    }

    /**
     * Crea el producto en la tabla tb_catalogo
     */
    public void insert() {
        // Both dates are set to the same instant before the full row is written. The id is
        // whatever SQLiteDatabase.insert returns, which is -1 when the insert fails.
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
        this.id = DB.openWrite().insert("tb_catalogo", null, toValues(true));
    }

    /**
     * Act. el producto en la tabla tb_catalogo
     */
    public void updateById() {
        // Only the modification time is refreshed. fecha_creacion is written back from this
        // object, so the object should come from a loaded row.
        fecha_actualizacion.setTime(System.currentTimeMillis());
        DB.openWrite().update("tb_catalogo", toValues(true), "id = ?", DB.args(id));
    }

    /**
     * Crea el producto en la tabla especificada si no existe por el campo codigo
     *
     * @return El numero de registros guardados o actualizados
     */
    public int guardarPorCod(boolean copia) {
        String tb_producto = copia ? "tb_catalogo_copy" : "tb_catalogo";
        SQLiteDatabase db  = DB.openWrite();

        fecha_actualizacion.setTime(System.currentTimeMillis());

        // The update matches by codigo. The extra "length(?) > 0" is bound to codigo, so an empty
        // code matches no row and always falls through to an insert. For terminal-file products
        // only the four key fields are overwritten.
        int rows = db.update(tb_producto, toValues(!esDeUnaTerminal), "codigo=? AND length(?) > 0", DB.args(codigo, codigo));
        // When no row matched, a full row is inserted with fresh creation and update times.
        if (rows == 0) {
            fecha_creacion.setTime(System.currentTimeMillis());
            fecha_actualizacion.setTime(fecha_creacion.getTime());
            this.id = db.insert(tb_producto, null, toValues(true));
            rows = 1;
        }

        return rows;
    }

    /**
     * Proc. que sincrona la tabla de catalogo con tb_catalogo_copy
     */
    public static void syncTableOfCopy() {
        // The steps must run in this order: clear the main table, copy into it, then empty the
        // copy. INSERT ... SELECT * copies by column position, so both tables need the same column
        // layout.
        SQLiteDatabase db = DB.openWrite();

        db.execSQL("DELETE FROM tb_catalogo;");
        db.execSQL("INSERT INTO tb_catalogo SELECT * FROM tb_catalogo_copy;");
        db.execSQL("DELETE FROM tb_catalogo_copy;");
    }

    /**
     * Set only by csvToProducto. It decides whether guardarPorCod updates all columns or only the
     * key fields.
     */
    private boolean esDeUnaTerminal;

    public boolean sync() {
        // Rows with neither code are skipped. A row with only codigo_interno has an empty codigo,
        // so it is always inserted as a new row in the copy table.
        if (Strings.isEmpty(this.codigo) && Strings.isEmpty(this.codigo_interno))
            return false;

        return guardarPorCod(true) > 0;
    }

    public static Producto csvToProducto(CSVRecords csvRecords, ProductoHeader cols, boolean esDeUnaTerminal) {
        Producto p = new Producto();
        p.codigo = csvRecords.isMapped(cols.cat_col_codigo) ? Conf.inst.codigo(csvRecords.get(cols.cat_col_codigo)) : "";
        p.codigo_interno = csvRecords.isMapped(cols.cat_col_codigo_int) ? Conf.inst.codigo(csvRecords.get(cols.cat_col_codigo_int)) : "";
        p.descripcion = csvRecords.isMapped(cols.cat_col_descripcion) ? Strings.trim(csvRecords.get(cols.cat_col_descripcion)) : "";
        p.precio = csvRecords.isMapped(cols.cat_col_precio) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio)) : 0d;
        p.oferta = csvRecords.isMapped(cols.cat_col_oferta) ? Formatter.toDouble(csvRecords.get(cols.cat_col_oferta)) : 0d;
        p.unidad = csvRecords.isMapped(cols.cat_col_unidad) ? Strings.trim(csvRecords.get(cols.cat_col_unidad)) : "";
        p.ubicacion = csvRecords.isMapped(cols.cat_col_ubicacion) ? Strings.trim(csvRecords.get(cols.cat_col_ubicacion)) : "";
        p.observacion = csvRecords.isMapped(cols.cat_col_observacion) ? Strings.trim(csvRecords.get(cols.cat_col_observacion)) : "";
        p.precios[0] = csvRecords.isMapped(cols.cat_col_precio1) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio1)) : 0;
        p.precios[1] = csvRecords.isMapped(cols.cat_col_precio2) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio2)) : 0;
        p.precios[2] = csvRecords.isMapped(cols.cat_col_precio3) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio3)) : 0;
        p.precios[3] = csvRecords.isMapped(cols.cat_col_precio4) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio4)) : 0;
        p.precios[4] = csvRecords.isMapped(cols.cat_col_precio5) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio5)) : 0;
        p.precios[5] = csvRecords.isMapped(cols.cat_col_precio6) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio6)) : 0;
        p.precios[6] = csvRecords.isMapped(cols.cat_col_precio7) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio7)) : 0;
        p.precios[7] = csvRecords.isMapped(cols.cat_col_precio8) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio8)) : 0;
        p.precios[8] = csvRecords.isMapped(cols.cat_col_precio9) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio9)) : 0;
        p.precios[9] = csvRecords.isMapped(cols.cat_col_precio10) ? Formatter.toDouble(csvRecords.get(cols.cat_col_precio10)) : 0;
        // Serial control is true only when the trimmed value is "S" in either case. An unmapped
        // column defaults to "N", giving false.
        p.ctrl_serie = (csvRecords.isMapped(cols.cat_col_ctrl_concepto) ? Strings.trim(csvRecords.get(cols.cat_col_ctrl_concepto)) : "N").toUpperCase().equals("S");
        p.esDeUnaTerminal = esDeUnaTerminal;
        // Products from a terminal file become "Local FTP" and "Por Validar"; all other files give
        // "FTP" and "Válido".
        p.origen = esDeUnaTerminal ? Producto.ORIGEN_LOCAL_FTP : Producto.ORIGEN_FTP;
        p.estado = esDeUnaTerminal ? Producto.ESTADO_POR_VALIDAR : Producto.ESTADO_VALIDO;
        return p;
    }

    /**
     * Recognises files written by append_header_csv: the header must hold both configured code
     * column names plus FECHA and USUARIO. Extra columns do not change the result.
     */
    public static boolean esDeUnaTerminal(CSVRecords csvRecords) {
        Map<String, Integer> headers = csvRecords.headers;
        return headers.containsKey(Conf.inst.cat_col_codigo) &&
                headers.containsKey(Conf.inst.cat_col_codigo_int) &&
                headers.containsKey("FECHA") &&
                headers.containsKey("USUARIO");
    }

    /**
     * Guarda las cabeceras del csv
     */
    public static void append_header_csv(CSVPrinter writer) throws IOException {
        writer.printRecord(
                Conf.inst.cat_col_codigo,
                Conf.inst.cat_col_codigo_int,
                "FECHA",
                "USUARIO"
        );
    }

    /**
     * Guarda los registros del csv
     */
    public static void append_records_csv(CSVPrinter writer, List<Producto> productos) throws IOException {
        // The same session user is written on every row. Each record's column order matches
        // append_header_csv: code, internal code, creation date-time and username.
        final Usuario usuario = Usuario.session();
        for (Producto p : productos) {
            writer.printRecord(
                    p.codigo,
                    p.codigo_interno,
                    Formatter.fechaHoraLarga(p.fecha_creacion),
                    usuario.username
            );
        }
    }

    /**
     * Elimina todos los datos de la tabla catálogo
     *
     * @param copia Si se verdadero se elimina todos los datos de la tabla copia
     */
    public static void eliminarTodo(boolean copia) {
        String tb_producto = copia ? "tb_catalogo_copy" : "tb_catalogo";
        DB.openWrite().delete(tb_producto, null, null);
    }

    public static void eliminarTodoLocal() {
        // Deletes only rows whose origen is exactly "Local", so rows with "Local FTP" or "FTP" are
        // kept.
        DB.openWrite().delete("tb_catalogo", "origen = ?", DB.args(ORIGEN_LOCAL));
    }

    public static Producto obtenerPorId(long id) {
        return DB_Cursor.toEntity(
                DB.openRead().rawQuery("SELECT * FROM tb_catalogo WHERE id = ?", DB.args(id)),
                Producto.class
        );
    }

    /**
     * Devuelve el primer producto encontrado buscado por su código
     * @param codigo Codigo del prod.
     * @param nuevo Si toma el valor verdadero indica que no se creará un producto nuevo si no se
     *              encuentra el código
     */
    public static Producto obtenerPorCodigo(String codigo, boolean nuevo) {
        // If no row matches and nuevo is false, an unsaved product with id 0 and the given codigo
        // is returned. If nuevo is true, the result is null.
        Producto p = DB_Cursor.toEntity(
                DB.openRead().rawQuery("SELECT * FROM tb_catalogo WHERE codigo = ?", DB.args(codigo)),
                Producto.class
        );
        if (p == null && !nuevo) {
            p = new Producto();
            p.codigo = codigo;
        }
        return p;
    }

    public static List<Producto> list(String query, int offset, int size) {
        // An empty query becomes "%%" and matches every row with non-null text. offset and size
        // form SQLite's "LIMIT offset, count".
        query = "%" + Strings.trim(query) + "%";
        final String sql = "SELECT * FROM tb_catalogo "
                + " WHERE codigo LIKE ? "
                + " OR codigo_interno LIKE ? "
                + " OR descripcion LIKE ? "
                + " OR observacion LIKE ?"
                + " ORDER BY descripcion"
                + " LIMIT " + offset + ", " + size
                ;
        return DB_Cursor.toList(
                DB.openRead().rawQuery(sql, DB.args(query, query, query, query)),
                Producto.class
        );
    }

    public static List<Producto> listarPorOrigen(String origen) {
        return DB_Cursor.toList(
                DB.openRead().rawQuery("SELECT * FROM tb_catalogo WHERE origen = ?", DB.args(origen)),
                Producto.class
        );
    }

    public static boolean tieneCtrlSerie(String codigo) {
        // ctrl_serie is compared with 1, matching how toValues stores the flag.
        return DatabaseUtils.queryNumEntries(DB.openRead(), "tb_catalogo", "codigo = ? AND ctrl_serie = ?", DB.args(codigo, 1)) > 0;
    }

    /**
     * @return Verdadero si existe un prod con el código especificado
     */
    public static boolean existeCodigo(String codigo) {
        return DatabaseUtils.queryNumEntries(DB.openRead(), "tb_catalogo", "codigo = ?", DB.args(codigo)) > 0;
    }

}
