/*
 * Stores customers in tb_cliente, keyed by their own code rather than a generated id. Customers
 * are built from CSV records, upserted with sync, and searched page by page. onPreInsert and
 * onPreUpdate keep the creation and update timestamps current.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import java.util.Date;
import java.util.List;

import juno.util.Convert;
import juno.util.Strings;

import org.apache.commons.csv.CSVRecord;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name = "tb_cliente" )
public class Cliente extends OrmModel
{

    public static final String KEY_ID = "id_cliente";

    /**
     * The key is not generated: the imported code is the key, and sync relies on it to find an
     * existing row to update.
     */
    @ColumnInfo( primaryKey = true, autoIncrement = false )
    public long codigo;

    @ColumnInfo
    public String rfc;

    @ColumnInfo
    public String razon_social;

    @ColumnInfo
    public int columna_precio;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public Date fecha_actualizacion = new Date();


    public static OrmDao<Cliente> dao()
    { return DB.getInstance().dao(Cliente.class); }

    @Override
    protected void onPreInsert()
    {
        super.onPreInsert();

        this.fecha_creacion.setTime(System.currentTimeMillis());
        // On insert both dates are set to the same instant.
        this.fecha_actualizacion.setTime(this.fecha_creacion.getTime());
    }

    @Override
    protected void onPreUpdate()
    {
        super.onPreUpdate();

        this.fecha_actualizacion.setTime(System.currentTimeMillis());
    }

    /**
     * Columns missing from the CSV fall back to 0 or "". For example, a record without CODIGO
     * yields codigo 0, and one without LISTA_PRECIOS yields columna_precio 0.
     */
    public static Cliente csvToCliente(CSVRecord csv)
    {
        Cliente cliente = new Cliente();

        cliente.codigo          = csv.isMapped("CODIGO") ?
                Convert.toLong(csv.get("CODIGO")) : 0;
        cliente.razon_social    = csv.isMapped("RAZON_SOCIAL") ?
                Strings.trim(csv.get("RAZON_SOCIAL")) : "";
        cliente.rfc             = csv.isMapped("RFC") ?
                Strings.trim(csv.get("RFC")) : "";
        cliente.columna_precio  = csv.isMapped("LISTA_PRECIOS") ?
                Convert.toInt(csv.get("LISTA_PRECIOS")) : 0;

        return cliente;
    }

    /**
     * Tries an update first and inserts only when no row was updated. For example, an existing
     * code 100 updates one row and returns true, while a new code falls through to insert and
     * returns its result.
     */
    public boolean sync()
    { return (this.dao().update(this) == 0) ? this.dao().insert(this) : true; }

    /**
     * The trimmed text is matched anywhere in the code, razon_social or rfc. Results are ordered
     * by least recently updated first and paged by offset and limit.
     */
    public static List<Cliente> list(String descripcion, int offset, int limit)
    {
        String query =  "%"+ Strings.trim(descripcion) +"%";

        return dao().queryBuilder()
                .like("codigo", query)
                .or_like("razon_social", query)
                .or_like("rfc", query)
                .order_by("fecha_actualizacion", "ASC")
                .limit(offset, limit)
                .get_list(Cliente.class);
    }

}
