/*
 * Logs one partial-quantity movement per item and partial folio in tb_picking_movimiento_parcial,
 * stored through the ormx ORM. Its es, pl and parcial hold the item's values before the partial
 * was folded in, so escaneados gives the item's total after that movement.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.Formatter;

import java.util.Date;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_picking_movimiento_parcial")
public class PickingMovimientoP extends OrmModel {

    @ColumnInfo(primaryKey = true, autoIncrement = true)
    public long id;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    @ColumnInfo
    public long id_picking_item;

    @ColumnInfo
    public long id_picking_folio_parcial;

    @ColumnInfo
    public String codigo;

    @ColumnInfo
    public String desc;

    @ColumnInfo
    public double es;

    @ColumnInfo
    public double pl;

    @ColumnInfo
    public double parcial;

    public static OrmDao<PickingMovimientoP> dao() {
        return DB.getInstance().dao(PickingMovimientoP.class);
    }

    public double escaneados() {
        return (this.es + this.parcial);
    }

    /**
     * Builds an HTML label: with es 2, parcial 3 and pl 5 it shows ES 5 over PL 5 and Parcial 3,
     * each number formatted by Formatter.fnum.
     */
    @Override
    public String toString (){
        return ("<html><b>ID Movimiento: </b>" + id + "<br>" + codigo +
                "<br><b>ES: </b>" + Formatter.fnum(escaneados()) +
                "<b> / PL: </b>" +  Formatter.fnum(pl)+
                "<font style='text-align:right'> <b>Parcial: </b>" + Formatter.fnum(parcial) + "</font>" +
                "<br><b>Fecha: </b>" + Formatter.fechaHoraLarga(fecha_creacion) +
                "</html>");
    }
}
