/*
 * Records one partial delivery of a picking in tb_picking_folio_parcial. crearFolio saves it in
 * one database transaction together with one PickingMovimientoP for each item that carries a
 * partial quantity. movimientos reads those rows back by the folio's id, and toString renders a
 * short HTML label.
 */
package com.belviria.movil.movilpost.modelo;

import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.Formatter;

import java.util.Date;
import java.util.List;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_picking_folio_parcial")
public class PickingFolioP extends OrmModel {

    public static final String KEY_ID = "id_picking_folio_parcial";

    @ColumnInfo(primaryKey = true, autoIncrement = true)
    public long id;

    @ColumnInfo
    public long id_picking;

    @ColumnInfo
    public Date fecha_creacion = new Date();

    public static OrmDao<PickingFolioP> dao() {
        return DB.getInstance().dao(PickingFolioP.class);
    }

    @Override
    public String toString (){
        return ("<html><b>ID Parcial: </b>" + id +
                "<br><b>Fecha: </b>" + Formatter.fechaHoraLarga(fecha_creacion) +
                "</html>");
    }

    /**
     * Returns false if the folio insert fails or anything throws, and in both cases endTransaction
     * runs without setTransactionSuccessful, so the transaction rolls back. The folio is inserted
     * first because each movement stores its id.
     */
    public boolean crearFolio(List<PickingItem.View> items){

        boolean crear;
        SQLiteDatabase db = dao().db().getWritableDatabase();

        try {
            db.beginTransaction();

            crear = dao().insert(this);
            if (!crear)
                return false;

            // Solo los items con cantidad parcial generan movimiento
            for (PickingItem.View item : items) {
                if(item.parcial > 0)
                    item.crearMovimiento(this);
            }

            db.setTransactionSuccessful();
            return true;

        }catch (Exception e){
            return false;
        } finally{
            db.endTransaction();
        }

    }

    public List<PickingMovimientoP> movimientos() {
        return PickingMovimientoP.dao().queryBuilder()
                .where("id_picking_folio_parcial",id)
                .get_list(PickingMovimientoP.class);
    }
}
