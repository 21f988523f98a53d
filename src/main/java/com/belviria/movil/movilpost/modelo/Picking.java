/*
 * Stores a picking order header in tb_picking through the ormx ORM, with helpers that reach its
 * items, partial folios and creating user. Items are handled by PickingItem, and partial
 * deliveries are PickingFolioP rows linked by id_picking. The lifecycle hooks keep both dates
 * current whenever the ORM writes the row. The nested View adds per-picking totals.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import java.util.Date;
import java.util.List;

import juno.util.Strings;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_picking")
public class Picking extends OrmModel {

    public static final String KEY_ID = "id_picking";

    @ColumnInfo(primaryKey = true, autoIncrement = true)
    public long id;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public Date fecha_actualizacion = new Date();

    /**
     * Defaults to the session user's id at the moment the object is constructed.
     */
    @ColumnInfo
    public long id_usuario_creo = Usuario.session().id;

    @ColumnInfo
    public String folio;

    @ColumnInfo
    public String cliente;

    public static OrmDao<Picking> dao() {
        return DB.getInstance().dao(Picking.class);
    }

    @Override
    protected void onPreInsert() {
        super.onPreInsert();
        fecha_creacion.setTime(System.currentTimeMillis());
        fecha_actualizacion.setTime(fecha_creacion.getTime());
    }

    @Override
    protected void onPreUpdate() {
        super.onPreUpdate();
        fecha_actualizacion.setTime(System.currentTimeMillis());
    }

    /**
     * True when a different picking already uses this folio. Excluding the picking's own id lets
     * it be saved again with an unchanged folio, and a new picking with id 0 is checked against
     * every row.
     */
    public static boolean existe(long id, String folio) {
        return dao().queryBuilder()
                .where("id", "!=", id)
                .where("folio", "=", folio)
                .exists();
    }

    /**
     * Returns the stored item for this code, or else an unsaved view filled from the product
     * catalogue with its serial flag, description and location. An empty code skips the item
     * lookup and goes straight to the product branch.
     */
    public PickingItem.View itemViewPorCodigo(String codigo) {

        PickingItem.View item = null;
        if (Strings.isNotEmpty(codigo))
            item = PickingItem.View.obtenerPorCodigo(this, codigo);
        if (item == null) {
            Producto producto = Producto.obtenerPorCodigo(codigo,false);
            item = new PickingItem.View(this);
            item.codigo = codigo;
            item.ctrl_serie = producto.ctrl_serie;
            item.cat_desc = producto.descripcion;
            item.cat_ubica = producto.ubicacion;
        }

        return item;
    }

    public PickingItem itemPorCodigo(String codigo) {
        PickingItem item = null;
        if (Strings.isNotEmpty(codigo))
            item = PickingItem.obtenerPorCodigo(this, codigo);
        if (item == null) {
            item = new PickingItem(this);
            item.codigo = codigo;
        }
        return item;
    }

    public List<PickingItem.View> items() {
        return PickingItem.View.list(this);
    }

    public Usuario usuarioCreo() {
        Usuario usuario = Usuario.dao().findById(this.id_usuario_creo);
        if (usuario == null)
            usuario = Usuario.session();

        return usuario;
    }

    public PickingFolioP ultimoFolioP(){
        return PickingFolioP.dao().queryBuilder()
                .where("id_picking",id)
                .order_by("id","DESC")
                .get_first(PickingFolioP.class);
    }

    public List<PickingFolioP> foliosp() {
        return PickingFolioP.dao().queryBuilder()
                .where("id_picking",id).order_by("id","DESC")
                .get_list(PickingFolioP.class);
    }


    public static class View extends Picking {

        @ColumnInfo
        public double pl;
        @ColumnInfo
        public double escaneados;

        /**
         * escaneados adds es and parcial only for items with a nonzero pl. For items (pl 3, es 1,
         * parcial 1) and (pl 0, es 2), the row gets pl 3 and escaneados 2. The filter matches
         * folio or client anywhere in the text, and the LEFT JOIN keeps pickings that have no
         * items.
         */
        public static List<View> listSemaforos(String filtro) {
            String busca = "%" + Strings.trim(filtro) + "%";
            return DB.getInstance().query(
                    "SELECT tb_picking.*, SUM(tb_picking_item.pl) as pl,"
                            + " SUM("
                            + "    CASE WHEN tb_picking_item.pl = 0 THEN 0 ELSE"
                            + " tb_picking_item.es + tb_picking_item.parcial END) as escaneados"
                            + " FROM tb_picking"
                            + " LEFT JOIN tb_picking_item ON tb_picking.id = tb_picking_item.id_picking"
                            + " WHERE tb_picking.folio LIKE ? OR tb_picking.cliente LIKE ?"
                            + " GROUP BY tb_picking.id"
                            + " ORDER BY tb_picking.fecha_actualizacion DESC ",
                    busca, busca)
                    .list(View.class);
        }
    }
}
