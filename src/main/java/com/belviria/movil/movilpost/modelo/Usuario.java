/*
 * Maps user accounts to tb_usuario through the ORM, gets its DAO from the shared DB instance for
 * lookups, and reads the current user stored in Session.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.utils.Session;

import juno.util.Strings;

import ormx.android.OrmDao;
import ormx.android.OrmModel;
import ormx.android.annot.ColumnInfo;
import ormx.android.annot.TableInfo;

@TableInfo(name = "tb_usuario")
public class Usuario extends OrmModel {
    @ColumnInfo(name = "usuario")
    public String username;
    @ColumnInfo(primaryKey = true, autoIncrement = true)
    public long id;

    public static OrmDao<Usuario> dao() {
        return DB.getInstance().dao(Usuario.class);
    }

    public static Usuario obtenerPorUsername(CharSequence username) {
        // The input is trimmed before it is matched against the usuario column, so surrounding
        // spaces are ignored.
        return dao().findByField("usuario", Strings.trim(username));
    }

    public static Usuario session() {
        return (Usuario) Session.get("usuario");
    }
}
