/*
 * Links a folio to a rompe-filas id in tb_almacen_folio_rf, and resolves a rompe-filas id back to
 * its folio.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name = "tb_almacen_folio_rf" )
public class AlmacenFolioRF extends OrmModel
{

    @ColumnInfo( primaryKey = true, autoIncrement = true )
    public long id;

    @ColumnInfo
    public long id_almacen_folio;

    @ColumnInfo
    public long id_rompe_filas;


    public static OrmDao<AlmacenFolioRF> dao()
    { return DB.getInstance().dao(AlmacenFolioRF.class); }


    /**
     * Makes two lookups: first the link row by id_rompe_filas, then the folio by the id that row
     * stores. Returns null when no link row exists for the id.
     */
    public static AlmacenFolio obtenerFolioByRompeFilas(long idRompeFilas)
    {
        AlmacenFolioRF fr = dao().findByField("id_rompe_filas", idRompeFilas);

        if (fr == null)
            return null;

        return AlmacenFolio.dao().findById(fr.id_almacen_folio);
    }

}
