/*
 * Stores inventory-count headers in tb_inventario through the project's DB_Model/DB_Dao layer:
 * entry maps a cursor row onto fields, and values writes the fields back. The creator is taken
 * from the current session at construction. The class offers a paged search, a duplicate-folio
 * check, access to groups and items, and a por_sync flag recomputed for each loaded row.
 */
package com.belviria.movil.movilpost.modelo;

import android.content.ContentValues;

import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.db.DB_Cursor;
import com.belviria.movil.movilpost.db.DB_Dao;
import com.belviria.movil.movilpost.db.DB_Model;

import java.util.List;

import juno.util.Strings;

public class Inventario extends DB_Model.Basic<Inventario>
{

    public static final String KEY_ID = "id_inventario";
    /**
     * Shared by every instance and passed to each constructor; building it creates an Inventario
     * while the class initializes.
     */
    public static final DB_Dao<Inventario> dao = new DB_Dao<>(new Inventario(), "tb_inventario", "id");


    public String folio;
    public String descripcion;
    public boolean ctrl_grupo;
    public long id_usuario_creo;

    /**
     * Not stored: values never writes it, and entry recomputes it with a count query for each row
     * it loads.
     */
    public boolean por_sync;


    public Inventario()
    {
        super(dao);

        // Runs for every instance, including the prototype the static dao is built with, so it
        // reads the session each time.
        id_usuario_creo = Usuario.session().id;
    }


    @Override
    protected void entry(DB_Cursor db)
    {
        id          = db.getLong("id");
        folio       = db.getString("folio");
        descripcion = db.getString("descripcion");
        // Stored as 1/0 in an integer column.
        ctrl_grupo  = db.getInt("ctrl_grupo") == 1;

        id_usuario_creo = db.getLong("id_usuario_creo");

        fecha_creacion.setTime(db.getLong("fecha_creacion"));
        fecha_actualizacion.setTime(db.getLong("fecha_actualizacion"));

        por_sync = por_sync(this.id);
    }

    @Override
    protected void values(ContentValues values, boolean actualizar)
    {
        values.put("folio", folio);
        values.put("descripcion", descripcion);
        values.put("ctrl_grupo", ctrl_grupo ? 1 : 0);
        values.put("id_usuario_creo", id_usuario_creo);

        values.put("fecha_creacion", fecha_creacion.getTime());
        values.put("fecha_actualizacion", fecha_actualizacion.getTime());
    }

    /**
     * Returns this inventory's stored group with that name, or a new, unsaved group that carries
     * the name. An empty name skips the lookup and always yields a new group.
     */
    public InventarioGrupo grupo(String grupo)
    {
        InventarioGrupo ig = null;

        if (Strings.isNotEmpty(grupo))
            ig = InventarioGrupo.obtenerPorNombre(this.id, grupo);

        if (ig == null)
        {
            ig = new InventarioGrupo();
            ig.id_inventario = this.id;
            ig.nombre = grupo;
        }

        return ig;
    }

    public static List<Inventario> query(String descripcion, int offset, int limit)
    {
        String query =  "%"+ Strings.trim(descripcion) +"%";

        // In SQLite, LIMIT offset, limit skips offset rows and returns up to limit rows; for
        // example, 20, 10 returns rows 21 to 30, most recently updated first.
        String sql = "SELECT * FROM tb_inventario WHERE " +
                "folio LIKE ? OR " +
                "descripcion LIKE ? ORDER BY fecha_actualizacion DESC LIMIT " +
                offset +", "+ limit;

        return dao.list(sql, DB.args(query, query));
    }

    /**
     * Same pattern as Almacen.existe: excluding inventarioId lets an inventory keep its own folio
     * when edited.
     */
    public static boolean existe(long inventarioId, String folio)
    {
        String sql = "SELECT COUNT(*) AS COUNT " +
                "FROM tb_inventario " +
                "WHERE id != ? AND " +
                "folio = ?";

        return dao.longForQuery(sql, DB.args(inventarioId, folio)) > 0;
    }

    public List<InventarioItem.View> items()
    { return InventarioItem.View.list(this.id); }

    public List<InventarioGrupo.View> grupos()
    { return InventarioGrupo.View.list(this.id); }

    /**
     * True when the inventory has at least one item in view_inventario_item whose origin is
     * 'Local' and whose state is 'No Válido'.
     */
    public static boolean por_sync(long idInventario)
    {
        String sql = "SELECT " +
                "COUNT(*)AS cods_no_valid " +
                "FROM view_inventario_item " +
                "WHERE id_inventario = ? AND " +
                "cat_origen = 'Local'  AND " +
                "cat_estado = 'No Válido'";

        return dao.longForQuery(sql, DB.args(idInventario)) > 0;
    }

    public Usuario usuarioCreo()
    {
        Usuario usuario = Usuario.dao().findById(this.id_usuario_creo);
        // Falls back to the session user when the creator's row is not found.
        return (usuario == null) ? Usuario.session() : usuario;
    }

}
