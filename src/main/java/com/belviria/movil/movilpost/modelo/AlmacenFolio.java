/*
 * Records stock folios: a header row tagged Entrada or Salida that owns the movements applied to
 * one warehouse's product existences. crearMovimientos runs each movement's crearMovimiento inside
 * one SQLite transaction, and crearMovimientosRF first turns rompe-filas items into movements
 * whose quantities are signed by cant. The nested View joins each folio with its optional
 * tb_almacen_folio_rf link and renders it as HTML. Related rows are fetched on demand through each
 * model's dao().
 */
package com.belviria.movil.movilpost.modelo;

import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name="tb_almacen_folio" )
public class AlmacenFolio extends OrmModel
{

    public static final String KEY_ID = "id_almacen_folio";
    public static final String KEY_OPERACION = "operacion";

    /**
     * The operacion field is compared against these values with exact, case-sensitive equals, both
     * in cant and in AlmacenMovimiento.crearMovimiento.
     */
    public static final String ENTRADA = "Entrada";
    public static final String SALIDA = "Salida";


    @ColumnInfo( primaryKey = true, autoIncrement = true )
    public long id;

    @ColumnInfo
    public long id_almacen;

    @ColumnInfo
    public long id_usuario_creo;

    /**
     * The default value is overwritten in onPreInsert, so the stored value is the moment of
     * insertion.
     */
    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public String id_dispositivo;

    @ColumnInfo
    public String operacion;

    public static class View extends AlmacenFolio
    {

        /**
         * Filled by the LEFT JOIN in foliosByAlmacen. It stays 0 when the folio has no link row,
         * and toString then leaves out the rompe-filas line.
         */
        @ColumnInfo
        public long id_rompe_filas;

        @Override
        public String toString()
        {
            // Builds HTML for display; a Salida folio 12 gives "<html><b>Folio:
            // </b>12<br><b>Operación: </b>Salida<br><b>Fecha: </b>…". A rompe-filas line is
            // appended only when the folio is linked.
            StringBuilder builder = new StringBuilder();

            builder.append("<html><b>");
            builder.append("Folio: ");
            builder.append("</b>");

            builder.append(this.id);

            builder.append("<br><b>");
            builder.append("Operación: ");
            builder.append("</b>");

            builder.append(this.operacion);

            builder.append("<br><b>");
            builder.append("Fecha: ");
            builder.append("</b>");

            builder.append(Formatter.fechaHoraLarga(this.fecha_creacion));

            if (this.id_rompe_filas > 0)
            {
                builder.append("<br><b>");
                builder.append("Rompe filas: ");
                builder.append("</b>");

                builder.append(this.id_rompe_filas);
            }

            builder.append("</html>");

            return builder.toString();
        }

        public static List<View> foliosByAlmacen(long almacenId)
        {
            DB db = DB.getInstance();

            // The LEFT join keeps folios that have no rompe-filas link. Only id_rompe_filas is
            // taken from the link table, so its own id column cannot collide with the folio's id.
            // Results are newest first.
            return db.queryBuilder()
                    .select("tb_almacen_folio.*", "tb_almacen_folio_rf.id_rompe_filas")
                    .from("tb_almacen_folio")
                    .join("tb_almacen_folio_rf", "tb_almacen_folio.id = tb_almacen_folio_rf.id_almacen_folio", "LEFT")
                    .where("tb_almacen_folio.id_almacen", almacenId)
                    .order_by("tb_almacen_folio.id", "DESC")
                    .get_list(View.class);
        }
    }


    public static OrmDao<AlmacenFolio> dao()
    { return DB.getInstance().dao(AlmacenFolio.class); }

    @Override
    protected void onPreInsert()
    {
        super.onPreInsert();

        // The date is changed in place at insert time, so the initial value set at construction
        // never reaches the table.
        this.fecha_creacion.setTime(System.currentTimeMillis());
    }

    /**
     * Signs a quantity by operation: SALIDA returns it negated and anything else returns it
     * unchanged. For example, cant(5) on a Salida folio is -5, so adding it to existencias lowers
     * stock by 5.
     */
    public double cant(double cantidad)
    {
        return this.operacion.equals(SALIDA) ? -cantidad : cantidad;
    }

    public void crearMovimientos(Iterable<AlmacenMovimiento> movimientos, boolean rompeFilas)
            throws Exception
    {
        SQLiteDatabase db = DB.openWrite();

        try
        {
            // If any crearMovimiento throws, setTransactionSuccessful is skipped. endTransaction
            // in the finally block then rolls back the whole batch, and the exception propagates
            // to the caller.
            db.beginTransaction();

            for (AlmacenMovimiento movimiento : movimientos)
                movimiento.crearMovimiento(this, rompeFilas);

            db.setTransactionSuccessful();
        }
        finally
        { db.endTransaction(); }
    }

    /**
     * Books the movements with rompeFilas false, so salidas are counted in the ordinary salidas
     * total.
     */
    public void crearMovimientos(Iterable<AlmacenMovimiento> movimientos)
            throws Exception
    { this.crearMovimientos(movimientos, false); }

    /**
     * Converts items into signed movements and books them with rompeFilas true. With
     * validarExistencias, every item is checked before anything is written. The first item whose
     * stock in this folio's warehouse is below its quantity aborts with an exception naming the
     * code and the current stock; for example, stock 2 against a quantity of 5 throws.
     */
    public void crearMovimientosRF(Iterable<RompeFilasItem.View> items, boolean validarExistencias)
            throws Exception
    {
        List<AlmacenMovimiento> movimientos = new ArrayList<>();

        for (RompeFilasItem.View item : items)
        {
            if (validarExistencias)
            {
                ProductoExistencia existencias = ProductoExistencia.existencia
                        (this.id_almacen, item.codigo);

                if (existencias.existencias < item.cantidad)
                    throw new Exception("El código '" + item.codigo + "' tiene '" +
                            Formatter.fnum(existencias.existencias) + "' existencias.");
            }

            AlmacenMovimiento movimiento = new AlmacenMovimiento();

            movimiento.codigo       = item.codigo;
            movimiento.nombre       = item.cat_desc;
            movimiento.cantidad     = this.cant(item.cantidad);

            movimientos.add(movimiento);
        }

        this.crearMovimientos(movimientos, true);
    }

    public List<AlmacenMovimiento> movimientos()
    {
        // Returns every movement whose id_almacen_folio is this folio's id.
        return AlmacenMovimiento.dao().queryForEq("id_almacen_folio", this.id);
    }

    public Almacen almacen()
    {
        return Almacen.dao().findById(this.id_almacen);
    }

    public Usuario usuarioCreo()
    {
        return Usuario.dao().findById(this.id_usuario_creo);
    }

}
