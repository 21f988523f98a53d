/*
 * Stores a "rompe filas" ticket in tb_rompe_filas, tied to a client code and the user who created
 * it. Each insert trims the oldest rows down to Conf.inst.rf_limit_folio. crearFolio inserts this
 * record first and then, given a warehouse id, creates an outgoing AlmacenFolio and an
 * AlmacenFolioRF row linking the two. View adds client and warehouse data through LEFT joins and
 * builds items priced from the catalogue using the client's price column.
 */
package com.belviria.movil.movilpost.modelo;

import android.database.DatabaseUtils;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.storage.AppPref;

import java.util.Date;
import java.util.List;

import juno.util.Strings;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.QueryBuilder;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_rompe_filas")
public class RompeFilas extends OrmModel {

    public static final String KEY_ID = "id_rompe_filas";

    public static OrmDao<RompeFilas> dao() {
        return DB.getInstance().dao(RompeFilas.class);
    }

    @ColumnInfo(autoIncrement = true, primaryKey = true)
    public long id;

    @ColumnInfo
    public long cli_codigo;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public Date fecha_actualizacion = new Date();

    /**
     * The creator is taken from the session user when the object is constructed, not when it is
     * saved.
     */
    @ColumnInfo
    public long id_usuario_creo = Usuario.session().id;

    @ColumnInfo
    public int bloqueo;

    /**
     * Eliminamos el rastro del folio si se configura un límite
     */
    @Override
    protected void onInsert(Object genId) {
        super.onInsert(genId);
        // Trimming runs after the row is written, so the count includes the new ticket.
        deleteLimit();
    }

    private static void deleteLimit() {
        // A limit of 0 or less turns trimming off.
        if (Conf.inst.rf_limit_folio > 0) {
            // Example: a limit of 50 with 53 rows gives n = 3, and the first three ids returned by
            // the subquery are deleted. The subquery has no ORDER BY, so SQLite's scan order
            // decides which rows go.
            long n = RompeFilas.count() - Conf.inst.rf_limit_folio;
            if (n > 0)
                DB.openWrite().execSQL("DELETE FROM tb_rompe_filas WHERE id IN(SELECT id FROM tb_rompe_filas LIMIT " + n + ")");
        }
    }

    public static class View extends RompeFilas {

        @ColumnInfo
        public String cli_razon_social;
        @ColumnInfo
        public String cli_rfc;
        @ColumnInfo
        public int cli_columna_precio;

        @ColumnInfo
        public String alm_nombre;

        /**
         * Joins the client by code, then the link table, the folio and the warehouse, all as LEFT
         * joins, so tickets without a client or folio still appear with empty-string defaults.
         */
        public static QueryBuilder query(){
            return DB.getInstance()
                    .queryBuilder()

                    .select("rf.*",
                            "ifnull(cli.razon_social, '')   AS cli_razon_social",
                            "ifnull(cli.rfc, '')            AS cli_rfc",
                            "ifnull(cli.columna_precio, '') AS cli_columna_precio",
                            "ifnull(almacen.nombre, '')     AS alm_nombre ")

                    .from("tb_rompe_filas             AS rf")
                    .join("tb_cliente           AS cli", "rf.cli_codigo = cli.codigo", "LEFT")
                    .join("tb_almacen_folio_rf  AS af_rf", "rf.id = af_rf.id_rompe_filas", "LEFT")
                    .join("tb_almacen_folio     AS almacen_f", "af_rf.id_almacen_folio = almacen_f.id", "LEFT")
                    .join("tb_almacen           AS almacen", "almacen_f.id_almacen = almacen.id", "LEFT")
                    ;
        }

        public static View obtenerPorId(long id) {
            return query()
                    .where("rf.id", id)
                    .get_first(View.class);
        }

        public RompeFilasItem itemPorCodigo(String codigo) {
            // Because nuevo is false, p is never null, even for codes missing from the catalogue.
            final Producto p = Producto.obtenerPorCodigo(codigo, false); //Buscamos en el catálogo por si se tiene que crear el prod.
            RompeFilasItem item = Strings.isNotEmpty(codigo) ? RompeFilasItem.obtenerPorCodigo(this, codigo) : null;
            if (item == null) {
                item = new RompeFilasItem(this);
                item.codigo = codigo;
                item.columna_precio = this.cli_columna_precio;
                // A new item is priced with the client's price column and the offer rule. Example:
                // column 2 at 20 with an offer of 18 gives 18.
                item.precio = p.precio_oferta(this.cli_columna_precio);
            }
            return item;
        }

        public static List<View> list(final String key) {
            // Matches the key against the ticket id, client code, business name and RFC. The list
            // is capped by the same limit that trims old tickets.
            final String _key = "%" + Strings.trim(key) + "%";

            QueryBuilder query = query()
                    .like("rf.id", _key)
                    .or_like("cli_codigo", _key)
                    .or_like("cli_razon_social", _key)
                    .or_like("cli_rfc", _key)
                    .order_by("rf.fecha_actualizacion", "DESC")
                    ;

            if (Conf.inst.rf_limit_folio > 0)
                query.limit(Conf.inst.rf_limit_folio);

            return query.get_list(View.class);
        }

    }

    /**
     * Crea el folio y obtiene la referencia del mismo
     */
    public AlmacenFolio crearFolio(long id_almacen) {
        // The insert must come first so this.id exists for the link row. With id_almacen of 0 or
        // less, only the ticket is saved and null is returned.
        dao().insert(this); //Guardamos el para obtener el id de forma dinamica

        if (id_almacen > 0) {
            final AlmacenFolio afolio = new AlmacenFolio();
            afolio.id_almacen = id_almacen;
            // The folio records the device and the current session user as the outgoing operation.
            afolio.id_dispositivo = AppPref.get().deviceId();
            afolio.id_usuario_creo = Usuario.session().id;
            afolio.operacion = AlmacenFolio.SALIDA;
            AlmacenFolio.dao().insert(afolio);

            final AlmacenFolioRF aRompeFilas = new AlmacenFolioRF();
            aRompeFilas.id_rompe_filas = this.id;
            // Both ids are read after their own inserts, so the link row points to the two rows
            // just written.
            aRompeFilas.id_almacen_folio = afolio.id;
            AlmacenFolioRF.dao().insert(aRompeFilas);
            return afolio;
        }

        return null;
    }

    public AlmacenFolio obtenerAlmacenFolio() {
        return AlmacenFolioRF.obtenerFolioByRompeFilas(this.id);
    }

    public List<RompeFilasItem.View> items() {
        return RompeFilasItem.View.list(this);
    }

    public static long count() {
        return DatabaseUtils.queryNumEntries(DB.openRead(), "tb_rompe_filas");
    }

    public Usuario usuarioCreo() {
        final Usuario usuario = Usuario.dao().findById(id_usuario_creo);
        // If the creating user no longer exists, the current session user is returned instead.
        return usuario != null ? usuario : Usuario.session();
    }

}
