/*
 * Stores product groups in tb_grupos, with an exact-name existence check and a constructor from a
 * CSV record.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;

import org.apache.commons.csv.CSVRecord;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.QueryBuilder;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo( name = "tb_grupos" )
public class Grupo extends OrmModel
{

    @ColumnInfo( primaryKey = true, autoIncrement = true )
    public long id;

    @ColumnInfo
    public String grupo;


    public static OrmDao<Grupo> dao()
    { return DB.getInstance().dao(Grupo.class); }

    /**
     * Uses an exact = comparison with no trimming, so pass names trimmed the same way csvToGrupo
     * trims them.
     */
    public static boolean existe(String grupo)
    {
        QueryBuilder query = dao().queryBuilder()
                .where("grupo", "=", grupo);
        return query.exists();
    }

    public static Grupo csvToGrupo(CSVRecord csv)
    {
        Grupo grupo = new Grupo();

        // Reads the "grupo" column and trims it; a record whose "grupo" value is null would throw
        // here.
        grupo.grupo = csv.get("grupo").trim();

        return grupo;
    }

}
