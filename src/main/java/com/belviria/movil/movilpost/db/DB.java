/*
 * Owns the app's single SQLite database. init builds one shared instance and opens it for writing,
 * which makes the Android helper run onCreate on a fresh install or onUpgrade when the stored
 * version differs, and onUpgrade simply calls onCreate again. onCreate declares the tables,
 * indexes, foreign keys and views through the ORM Schema builder in catalog, inventory, picking,
 * client, rompe filas and warehouse sections. Each section lists parent tables before the tables
 * that reference them. Other classes reach the database after init through the static getInstance,
 * openWrite and openRead, and build selection arguments with args; exportDatabase copies the
 * database file to a folder.
 */
package com.belviria.movil.movilpost.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.RompeFilasItem;
import com.belviria.movil.movilpost.utils.Archivo;

import java.io.File;
import java.io.IOException;

import juno.io.Files;
import juno.util.Collect;

import ormx.android.OrmDataBase;

public class DB extends OrmDataBase {
    private static final String TAG = DB.class.getSimpleName();
    /**
     * Shared instance; it stays null until init runs, so getInstance, openWrite and openRead must
     * not be called before init, or openWrite and openRead throw NullPointerException.
     */
    private static DB mDb;
    /**
     * Kept so exportDatabase can locate the live database file with getDatabasePath.
     */
    private Context context;

    private DB(Context context) {
        // Raising Conf.DB_VERSION makes the helper call onUpgrade on existing installs, which
        // re-runs onCreate.
        super(context, Conf.DB_NAME, null, Conf.DB_VERSION);
        this.context = context;
    }

    /**
     * Must run before any data access; each call replaces the shared instance with a new one.
     */
    static public void init(Context context) {
        mDb = new DB(context);
        // Opening for writing here forces onCreate or onUpgrade to run now rather than on the
        // first query elsewhere.
        mDb.getWritableDatabase();
        mDb.setDebug(false);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        db.execSQL("PRAGMA foreign_keys=on;");
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Schema schema = new Schema(db);
        schema.setDebugger(false);

        schema.table("tb_usuario", create -> {
            create.increments("id");
            create.text("usuario");
        });

        // The catalog and its copy get the identical column set and index, so any column change
        // here applies to both tables at once.
        schema.tables(new String[]{"tb_catalogo", "tb_catalogo_copy"}, create -> {
            create.increments("id");
            create.text("codigo");
            create.text("codigo_interno").defaultVal("");
            create.integer("ctrl_serie").defaultVal("0");
            create.text("descripcion");
            create.real("precio");
            create.real("oferta");
            // Adds ten extra price columns, precio1 through precio10, each defaulting to 0.
            for (int c = 1; c <= 10; c++) {
                create.real("precio" + c).defaultVal("0");
            }
            create.text("unidad");
            create.text("ubicacion");
            create.text("observacion");
            create.text("origen").defaultVal("FTP");
            create.integer("estado").defaultVal("Válido");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            // A plain lookup index on codigo built with columns() rather than unique(), so the
            // catalog does not reject a repeated code.
            create.index("index_catalogo").columns("codigo");
        });

        schema.table("tb_grupos", create -> {
            create.increments("id");
            create.text("grupo");
        });

        // The inventory and picking sections live in their own helpers; inventario also backfills
        // default groups after creating its tables.
        inventario(schema);
        picking(schema);

        schema.table("tb_cliente", create -> {
            // Unlike the other tables, tb_cliente is keyed by the client's own codigo instead of
            // an auto-increment id.
            create.integer("codigo").primaryKey();
            create.text("razon_social");
            create.text("rfc");
            create.integer("columna_precio");
            create.integer("fecha_creacion").defaultVal("0");
            create.integer("fecha_actualizacion").defaultVal("0");
        });

        rompeFilas(schema);
        es(schema);
    }

    /**
     * Builds the chain inventario, grupo, item, concepto. Deleting an inventory cascades to its
     * groups and items (items are tied to both), and deleting an item removes its concepts.
     */
    void inventario(Schema schema) {
        schema.table("tb_inventario", create -> {
            create.increments("id");
            create.text("folio");
            create.text("descripcion");
            create.integer("ctrl_grupo").defaultVal("0");
            create.integer("id_usuario_creo").defaultVal("0");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            // folio is unique, so a second inventory with the same folio is rejected.
            create.index("index_inventario").unique("folio");
        });


        schema.table("tb_inventario_grupo", create -> {
            create.increments("id");
            create.text("nombre");
            create.integer("id_inventario");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            // A group name may repeat across inventories but not inside one inventory.
            create.index("index_inventario_grupo").unique("id_inventario", "nombre");
            create.foreign("id_inventario")
                    .references("id")
                    .on("tb_inventario")
                    .onDelete("CASCADE");
        });

        schema.table("tb_inventario_item", create -> {
            create.increments("id");
            create.text("codigo");
            create.integer("ctrl_serie");
            create.real("cantidad");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.integer("id_inventario");
            create.integer("id_grupo").defaultVal("0");
            create.foreign("id_inventario")
                    .references("id")
                    .on("tb_inventario")
                    .onDelete("CASCADE");
            create.foreign("id_grupo")
                    .references("id")
                    .on("tb_inventario_grupo")
                    .onDelete("CASCADE");
            // Uniqueness is per group: a codigo may appear once in each group, so the same code
            // can still appear in several groups of one inventory.
            create.index("index_inventario_folio").unique("id_grupo", "codigo");
        });

        // Runs after the group and item tables exist and before the views. On a fresh database the
        // query finds no inventories and nothing changes; when onUpgrade re-runs onCreate,
        // inventories already stored without a group receive one here.
        actualizarGrupoEnCero(schema.getDb());

        schema.table("tb_inventario_concepto", create -> {
            create.increments("id");
            create.text("concepto");
            create.text("descripcion");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.integer("id_inventario_item");
            create.foreign("id_inventario_item")
                    .references("id")
                    .on("tb_inventario_item")
                    .onDelete("CASCADE");
        });

        // Views come last, once every table of the section exists; their definitions are supplied
        // by the nested View classes of the models.
        schema.view("view_inventario_grupo", InventarioGrupo.View.class);
        schema.view("view_inventario_item", InventarioItem.View.class);
    }


    /**
     * Gives every inventory that has no group a default group and moves its ungrouped items into
     * it. Example: inventory 5 with no row in tb_inventario_grupo gets a group named
     * InventarioGrupo.DEFAULT_NOMBRE; if that insert returns id 12, the items with id_inventario 5
     * and id_grupo 0 are updated to id_grupo 12.
     */
    void actualizarGrupoEnCero(SQLiteDatabase db) {
        // try-with-resources closes the cursor even when an insert or update inside the loop
        // throws.
        try (Cursor cursor = db.rawQuery(
                "SELECT id FROM tb_inventario WHERE id NOT IN (SELECT id_inventario FROM tb_inventario_grupo )",
                null
        )) {
            while (cursor.moveToNext()) {
                long key = cursor.getLong(cursor.getColumnIndex("id"));

                ContentValues values = new ContentValues();
                values.put("nombre", InventarioGrupo.DEFAULT_NOMBRE);
                values.put("id_inventario", key);
                values.put("fecha_creacion", System.currentTimeMillis());
                values.put("fecha_actualizacion", System.currentTimeMillis());
                long keyGrupo = db.insert("tb_inventario_grupo", null, values);
                // Cleared so the same object carries only id_grupo into the update and does not
                // overwrite the items' other columns.
                values.clear();
                values.put("id_grupo", keyGrupo);
                /* actualizar todos los articulos de id_inventario = (key) y id_grupo = 0 a id_grupo = (keyGrupo)*/
                db.update(
                        "tb_inventario_item",
                        values,
                        "id_inventario = ? AND id_grupo = ?",
                        DB.args(key, 0)
                );
            }
        }
    }

    /**
     * Builds the picking tables: pickings, their items and item concepts, plus partial folios per
     * picking and partial movements that point at both a partial folio and an item. Deleting a
     * picking cascades to all of these.
     */
    void picking(Schema schema) {
        schema.table("tb_picking", create -> {
            create.increments("id");
            create.text("folio");
            create.text("cliente");
            create.integer("id_usuario_creo").defaultVal("0");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            // folio is unique across pickings, so a repeated folio is rejected.
            create.index("index_picking").unique("folio");
        });

        schema.table("tb_picking_item", create -> {
            create.increments("id");
            create.text("codigo");
            create.integer("ctrl_serie");
            create.real("pl");
            create.real("es");
            create.real("parcial").defaultVal("0");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.integer("id_picking");
            create.foreign("id_picking")
                    .references("id")
                    .on("tb_picking")
                    .onDelete("CASCADE");
            // Each codigo can appear only once per picking.
            create.index("index_picking_folio").unique("id_picking", "codigo");
        });

        schema.table("tb_picking_concepto", create -> {
            create.increments("id");
            create.text("concepto");
            create.text("descripcion");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.integer("id_picking_item");
            create.foreign("id_picking_item")
                    .references("id")
                    .on("tb_picking_item")
                    .onDelete("CASCADE");
        });

        schema.table("tb_picking_folio_parcial", create -> {
            create.increments("id");
            create.integer("id_picking");
            create.integer("fecha_creacion");
            create.foreign("id_picking")
                    .references("id")
                    .on("tb_picking")
                    .onDelete("CASCADE");
        });

        // Each movement references both a partial folio and a picking item, so deleting either one
        // also deletes the movement.
        schema.table("tb_picking_movimiento_parcial", create -> {
            create.increments("id");
            create.integer("id_picking_folio_parcial");
            create.integer("id_picking_item");
            create.text("codigo");
            create.text("desc");
            create.real("pl");
            create.real("es");
            create.real("parcial");
            create.integer("fecha_creacion");
            create.foreign("id_picking_folio_parcial")
                    .references("id")
                    .on("tb_picking_folio_parcial")
                    .onDelete("CASCADE");
            create.foreign("id_picking_item")
                    .references("id")
                    .on("tb_picking_item")
                    .onDelete("CASCADE");
        });

        schema.view("view_picking_item", PickingItem.View.class);
    }

    /**
     * Builds the rompe filas header and its items; cli_codigo, bloqueo and id_usuario_creo default
     * to 0 when not supplied.
     */
    void rompeFilas(Schema schema) {
        schema.table("tb_rompe_filas", create -> {
            create.increments("id");
            create.integer("cli_codigo").defaultVal("0");
            create.integer("bloqueo").defaultVal("0");
            create.integer("id_usuario_creo").defaultVal("0");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            // Plain, non-unique index so several rompe filas can share one client code.
            create.index("index_cli_codigo").columns("cli_codigo");
        });

        schema.table("tb_rompe_filas_item", create -> {
            create.increments("id");
            create.text("codigo");
            create.real("cantidad");
            create.real("precio").defaultVal("0");
            create.integer("columna_precio").defaultVal("0");
            create.integer("up_precio").defaultVal("0");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.integer("id_rompe_filas");
            create.foreign("id_rompe_filas")
                    .references("id")
                    .on("tb_rompe_filas")
                    .onDelete("CASCADE");
            // A codigo can appear only once within one rompe filas.
            create.index("index_rompe_folio").unique("id_rompe_filas", "codigo");
        });

        schema.view("view_rompe_filas_item", RompeFilasItem.View.class);
    }

    /**
     * Warehouse section with stock rows per warehouse, folios per warehouse, and movements that
     * tie a folio to a stock row. Deleting a warehouse cascades to its stock rows and folios, and
     * through those to their movements and folio_rf links.
     */
    public void es(Schema schema) {
        schema.table("tb_almacen", create -> {
            create.increments("id");
            create.text("nombre");
            create.text("des");
            create.integer("rompe_filas").defaultVal("0");
        });

        schema.table("tb_producto_existencia", create -> {
            create.increments("id");
            create.integer("id_almacen");
            create.text("codigo");
            create.real("existencias");
            create.real("entradas");
            create.real("salidas");
            create.real("salidas_rf");
            create.integer("fecha_creacion");
            create.integer("fecha_actualizacion");
            create.foreign("id_almacen").references("id").on("tb_almacen").onDelete("CASCADE");
        });

        schema.table("tb_almacen_folio", create -> {
            create.increments("id");
            create.integer("id_almacen");
            create.text("operacion");
            create.integer("fecha_creacion");
            create.integer("id_usuario_creo");
            create.text("id_dispositivo");
            create.foreign("id_almacen").references("id").on("tb_almacen").onDelete("CASCADE");
        });

        schema.table("tb_almacen_folio_rf", create -> {
            create.increments("id");
            create.integer("id_almacen_folio");
            // Only id_almacen_folio is constrained here; id_rompe_filas is a plain integer without
            // a foreign key, so deleting a rompe filas leaves these rows in place.
            create.integer("id_rompe_filas");
            create.foreign("id_almacen_folio").references("id").on("tb_almacen_folio").onDelete("CASCADE");
        });

        schema.table("tb_almacen_movimiento", create -> {
            create.increments("id");
            create.integer("id_almacen_folio");
            create.integer("id_producto_existencia");
            create.text("codigo");
            create.text("nombre");
            create.real("cantidad");
            create.real("existencia_anterior");
            create.real("existencia");
            create.foreign("id_almacen_folio").references("id").on("tb_almacen_folio").onDelete("CASCADE");
            create.foreign("id_producto_existencia").references("id").on("tb_producto_existencia").onDelete("CASCADE");
        });
    }


    /**
     * Rebuilds by running onCreate again rather than migrating step by step, so every statement in
     * onCreate, including the backfill in actualizarGrupoEnCero, runs against a database that
     * already holds data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            onCreate(db);
        }

    }

    public static DB getInstance() {
        return mDb;
    }

    /**
     * The helper keeps the opened database, so repeated calls return the same connection instead
     * of reopening the file.
     */
    public static SQLiteDatabase openWrite() {
        return getInstance().getWritableDatabase();
    }

    public static SQLiteDatabase openRead() {
        return getInstance().getReadableDatabase();
    }

    /**
     * Packs the values into the String[] that rawQuery, update and delete take as selection
     * arguments, for example args(key, 0) in actualizarGrupoEnCero.
     */
    public static String[] args(Object... params) {
        return Collect.toArrayString(params);
    }

    /**
     * The default target is a databases folder under the public files directory that Archivo
     * resolves.
     */
    public boolean exportDatabase() throws IOException {
        return exportDatabase(Archivo.path(Archivo.publicFilesDir(), "databases"));
    }

    /**
     * Guarda una copia de la base de datos en la carpeta indicada.
     *
     * @return true si la copia se realizo.
     * @throws IOException si no tiene permisos de escritura o falla la copia
     */
    public boolean exportDatabase(File rutaBackup) throws IOException {
        // sd is only logged; the file actually copied is currentDB below.
        File sd = Environment.getDataDirectory();

        Log.w(TAG, "destino => " + rutaBackup);
        Log.w(TAG, "origen => " + sd);

        boolean exito = false;
        // A missing or read-only folder throws instead of returning false, so the method either
        // returns true or throws.
        if (rutaBackup.canWrite()) {
            File currentDB = context.getDatabasePath(Conf.DB_NAME);
            // The copy keeps the name Conf.DB_NAME inside rutaBackup.
            File backupDB = new File(rutaBackup, Conf.DB_NAME);

            try {
                Files.copy(currentDB, backupDB);
                exito = true;
            } catch (IOException e) {
                throw e;
            }
        } else {
            throw new IOException("No tiene permisos de escritura.");
        }
        return exito;
    }

}
