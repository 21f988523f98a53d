/*
 * Applies one stock movement to the product existence of the folio's warehouse, then logs the
 * movement with the stock before and after. crearMovimiento reads folio.id and folio.operacion, so
 * the folio must already be saved and its operation set. The cantidad must already carry its sign,
 * as AlmacenFolio.cant produces.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name = "tb_almacen_movimiento" )
public class AlmacenMovimiento extends OrmModel
{

    @ColumnInfo( primaryKey = true, autoIncrement = true )
    public long id;

    @ColumnInfo
    public long id_almacen_folio;

    @ColumnInfo
    public long id_producto_existencia;

    @ColumnInfo
    public String codigo;

    @ColumnInfo
    public String nombre;

    @ColumnInfo
    public double cantidad;

    @ColumnInfo
    public double existencia_anterior;

    @ColumnInfo
    public double existencia;


    public static OrmDao<AlmacenMovimiento> dao()
    { return DB.getInstance().dao(AlmacenMovimiento.class); }

    /**
     * Adds the signed cantidad to the existence. For example, stock 10 and cantidad -3 store
     * existencia_anterior 10 and existencia 7. The same signed amount is added to entradas for an
     * Entrada, to salidas_rf or salidas for a Salida depending on rompeFilas, and to neither
     * counter for any other operation.
     */
    public void crearMovimiento(AlmacenFolio folio, boolean rompeFilas) 
    {
        ProductoExistencia existencia = ProductoExistencia.existencia
                (folio.id_almacen, this.codigo);
        
        double cantidadAnt = existencia.existencias;
        
        existencia.existencias += this.cantidad;

        if (folio.operacion.equals(AlmacenFolio.ENTRADA))
            existencia.entradas += this.cantidad;
        else if (folio.operacion.equals(AlmacenFolio.SALIDA))
        {
            if (rompeFilas)
                existencia.salidas_rf += this.cantidad;
            else
                existencia.salidas += this.cantidad;
        }

        // The existence is saved before the movement is filled in, so that its id can be stored in
        // id_producto_existencia.
        ProductoExistencia.dao().save(existencia);

        this.id_almacen_folio       = folio.id;
        this.id_producto_existencia = existencia.id;
        this.existencia_anterior    = cantidadAnt;
        this.existencia             = existencia.existencias;

        AlmacenMovimiento.dao().insert(this);
    }

}
