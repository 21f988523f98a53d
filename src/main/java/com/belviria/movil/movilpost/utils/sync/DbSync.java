/*
 * Sorts the files found in a remote source into configuration, groups, clients, catalogs, headers,
 * label formats and a logo, then replaces the local data with their contents. add fills the slots
 * one file at a time, and syncFiles then clears each kind of local data before it imports the
 * matching file. The order is config first, then groups, clients, headers, catalogs, logo and
 * formats. Each procesar method records success or failure on its FileSync instead of throwing, so
 * one bad file does not stop the rest. Subclasses supply the bytes through inputStream and can
 * react to progress through the complet hook.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.reporte.internal.ReportTxt;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.CSVRecords;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import juno.io.IOUtils;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public abstract class DbSync extends TaskSync implements Comparator<FileSync> {
    private static final String TAG = DbSync.class.getSimpleName();
    private static final Charset ENCODING = Charset.forName("UTF-8");

    public FileSync config;
    public FileSync grupos;
    public FileSync clientes;
    public FileSync logo;
    public Set<FileSync> formatos = new HashSet<>();
    public Set<FileSync> headers = new HashSet<>();
    /**
     * Ordered by this class's compare, so catalogs import in name order with "up-" files last; a
     * catalog whose name equals one already held is dropped by the TreeSet.
     */
    public Set<FileSync> catalogos = new TreeSet<>(this);

    // config.properties
    // clientes.csv
    // grupos.csv
    // logo.png
    // catalogo.csv
    // *.eti

    public boolean add(FileSync file) {
        // Matching ignores case, and the checks run in a fixed order: "config.properties" wins
        // before the CSV test, and a CSV or Google spreadsheet goes to groups or clients only by
        // its name prefix, otherwise to catalogs. A later match for a single slot such as grupos
        // or logo replaces the earlier file.
        String name = file.name.toLowerCase();
        if (name.equals("config.properties")) config = file;
        else if (name.endsWith(".csv") || file.mimeType.equals("application/vnd.google-apps.spreadsheet")) {
            if (name.startsWith("grupos")) grupos = file;
            else if (name.startsWith("clientes")) clientes = file;
            else catalogos.add(file);
        } else if (name.endsWith(".eti")) formatos.add(file);
        else if (name.endsWith(".headers")) headers.add(file);
        else if (name.endsWith(".png") || name.endsWith(".jpg")) logo = file;
        else return false;
        // False means the file fits no known kind and is left out of the sync.
        return true;
    }

    /**
     * Resets every slot so the same instance can collect a fresh listing.
     */
    public void clear() {
        Log.d(TAG, "clear()");
        config = null;
        clientes = grupos = logo = null;
        formatos.clear();
        headers.clear();
        catalogos.clear();
    }

    public Set<FileSync> files() {
        Log.d(TAG, "files()");
        // The LinkedHashSet keeps the insertion order below, config, clients, groups, headers,
        // catalogs, formats and logo; the 4 sizes room for those single slots.
        Set<FileSync> set = new LinkedHashSet<>(4 + headers.size() + catalogos.size() + formatos.size());
        if (config != null) set.add(config);
        if (clientes != null) set.add(clientes);
        if (grupos != null) set.add(grupos);
        set.addAll(headers);
        set.addAll(catalogos);
        set.addAll(formatos);
        if (logo != null) set.add(logo);
        return set;
    }

    public abstract InputStream inputStream(FileSync sync) throws Exception;

    /**
     * When true, each CSV import runs in one SQLite transaction, so a failure part way through
     * rolls back every row of that file; when false, rows written before the failure stay.
     */
    public boolean dbTransaction = true;

    @Override
    public List<FileSync> syncFiles() throws Exception {
        Log.d(TAG, "syncFiles");
        final List<FileSync> list = new ArrayList<>();
        // Config goes first because procesarCAT reads the catalog encoding from Conf; without an
        // active key the file is only flagged in the report.
        if (config != null) {
            msg("Procesando archivo de configuración");
            if (KeyGen.get().llave_activa()) list.add(procesarConfig(config));
            else list.add(FileSync.solofree(config));
        }

        msg("Eliminando Grupos");
        // Existing groups, clients, products, logo and formats are deleted even when no new file
        // of that kind was found, so the sync fully replaces local data.
        Grupo.dao().deleteAll();
        if (grupos != null) {
            msg("Procesando archivo de grupos");
            list.add(procesarGrupos(grupos));
        }

        msg("Eliminando clientes");
        Cliente.dao().deleteAll();
        if (clientes != null) {
            msg("Procesando clientes");
            list.add(procesarClientes(clientes));
        }
        msg("Eliminando Headers");
        Producto.eliminarTodo(true);
        if (!catalogos.isEmpty()) {
            msg("Procesando Headers");
            for (FileSync h : headers) list.add(procesarHeader(h));
        }
        msg("Eliminando antiguo Catalogo");
        Producto.eliminarTodo(true);
        if (!catalogos.isEmpty()) {
            msg("Procesando Catalogo");
            for (FileSync cat : catalogos) list.add(procesarCAT(cat));
        }
        Producto.syncTableOfCopy();
        msg("Eliminando el logo");
        File logoFile = Archivo.logo();
        if (logoFile.exists()) logoFile.delete();
        if (logo != null) {
            msg("Procesando Logo");
            list.add(procesarImagen(logo));
        }

        File dir = Archivo.dirFormatos();
        msg("Eliminando formatos de '" + dir + "'");
        Archivo.borrar(dir);
        if (!formatos.isEmpty()) {
            msg("Procesando Formatos");
            for (FileSync formato : formatos) list.add(procesarETI(formato));
        }
        msg("Proceso de informe terminado.");
        writeLogs(list);
        return list;
    }

    @Override
    public int compare(FileSync f1, FileSync f2) {
        String s1 = f1.name;
        String s2 = f2.name;
        if (s1.startsWith("up-") != s2.startsWith("up-")) return s1.startsWith("up-") ? 1 : -1;
        return s1.compareTo(s2);
    }

    /**
     * Downloads the image into the private files directory and stores its name in AppPref as the
     * current logo.
     */
    public FileSync procesarImagen(FileSync file) {
        file.type = "Logo";
        try {
            descargarEnCarpeta(file, Archivo.privateFilesDir());
            final AppPref pref = AppPref.get();
            pref.logo = file.name;
            pref.guardar();
            file.setDesc("Se importo el logo <strong>" + file.name + "</strong>");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong> ", e);
        }
        return file;
    }

    public FileSync procesarETI(FileSync file) {
        file.type = "Etiqueta";
        try {
            descargarEnCarpeta(file, Archivo.dirFormatos());
            file.setDesc("Se importo el formato <strong>" + file.name + "</strong>");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        }
        return file;
    }

    public FileSync procesarHeader(FileSync file) {
        file.type = "Header";
        try {
            descargarEnCarpeta(file, Archivo.dirHeaders());
            file.setDesc("Se importo el encabezado <strong>" + file.name + "</strong>");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        }
        return file;
    }

    /**
     * Reads the file as UTF-8 properties into Conf and saves it, then hands the same preferences
     * to the QR mask and text report settings; complet runs once whether or not this succeeded.
     */
    public FileSync procesarConfig(FileSync file) {
        file.type = "Configuración";
        try (final InputStream inputStream = inputStream(file)) {
            final Conf conf = Conf.inst;
            final SharedPreferences preferences = conf.leerProp(new InputStreamReader(inputStream, ENCODING));
            conf.guardar();
            MascaraCapQR.escibirProp(preferences);
            ReportTxt.Conf.escibirProp(preferences);
            file.setDesc("Se importo el archivo <strong>" + file.name + "</strong>");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        } finally {
            msg("Completando '" + file.name + "'");
        }
        complet();
        return file;
    }

    public FileSync procesarGrupos(FileSync file) {
        file.type = "Grupos";
        try (final InputStream inputStream = inputStream(file)) {
            // Every parsed record becomes a Grupo inserted through its DAO; the table was emptied
            // in syncFiles, so no update path is needed.
            final CSVParser parser = CSVRecords.records(inputStream);
            final SQLiteDatabase db = DB.openWrite();
            try {
                if (dbTransaction) db.beginTransaction();
                for (CSVRecord rec : parser) {
                    final Grupo grupo = Grupo.csvToGrupo(rec);
                    Grupo.dao().insert(grupo);
                }
                if (dbTransaction) db.setTransactionSuccessful();
            } finally {if (dbTransaction)db.endTransaction();}
            file.setDesc("Se importo el grupo <strong>" + file.name + "</strong>");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        } finally {
            msg("Completando '" + file.name + "'");
        }
        complet();
        return file;
    }

    public FileSync procesarClientes(FileSync file) {
        file.type = "Clientes";
        try (final InputStream inputStream = inputStream(file)) {
            final CSVParser parser = CSVRecords.records(inputStream);
            final SQLiteDatabase db = DB.openWrite();
            int count = 0;
            try {
                if (dbTransaction) db.beginTransaction();
                for (CSVRecord rec : parser) {
                    final Cliente cli = Cliente.csvToCliente(rec);
                    // Only records whose sync() returns true are counted for the report.
                    if (cli.sync()) count++;
                }
                if (dbTransaction) db.setTransactionSuccessful();
            } finally {if (dbTransaction)db.endTransaction();}
            file.setDesc("Se importo el catalogo <strong>" + file.name + "</strong> con <strong>" + count + "</strong> registros.");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        } finally {
            msg("Completando '" + file.name + "'");
        }
        complet();
        return file;
    }

    public FileSync procesarCAT(FileSync file) {
        file.type = "Catalogo";
        try (final InputStream inputStream = inputStream(file)) {
            // Uses the encoding set in Conf, which syncFiles has already reloaded from
            // config.properties when one was present.
            final CSVRecords records = new CSVRecords(inputStream, Conf.inst.cat_encoding);
            final SQLiteDatabase db = DB.openWrite();
            int count = 0;
            try {
                if (dbTransaction) db.beginTransaction();
                final boolean esDeUnaTerminal = Producto.esDeUnaTerminal(records);
                // The header is chosen from the catalog's file name and extension and is shared by
                // every product row of this file.
                final ProductoHeader header = ProductoHeader.of(file.name, file.ext);
                while (records.hasNext()) if (Producto.csvToProducto(records, header, esDeUnaTerminal).sync()) count++;
                if (dbTransaction) db.setTransactionSuccessful();
            } finally {if (dbTransaction)db.endTransaction();}
            file.setDesc("Se importo el catalogo <strong>" + file.name + "</strong> con <strong>" + count + "</strong> registros.");
        } catch (Exception e) {
            file.setError("No se pudo importar el archivo <strong>" + file.name + "</strong>", e);
        } finally {
            msg("Completando '" + file.name + "'");
        }
        complet();
        return file;
    }

    /**
     * Copies the file's stream into dir under its own name after checking that the resolved path
     * stays inside dir; for example a name like "../x.eti" resolves to the parent folder and is
     * rejected.
     */
    public void descargarEnCarpeta(FileSync file, File dir) throws Exception {
        File dest = new File(dir, file.name);
        String basePath = dir.getCanonicalPath();
        // The trailing separator stops a sibling folder such as "formatos2" from passing the
        // prefix test for "formatos".
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!dest.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Nombre de archivo no valido '" + file.name + "'");
        }
        msg("Descargando '" + file.name + "' en '" + dir + "'");
        try (final InputStream inputStream = inputStream(file);
             final FileOutputStream outputStream = new FileOutputStream(dest)) {
            IOUtils.copy(inputStream, outputStream);
        } finally {complet();}
        // A missing file after the copy is reported as an error to the calling procesar method.
        if (!dest.exists()) throw new IOException("No se pudo guardar '" + dest + "'");
    }

    /**
     * Empty hook called once per processed file; subclasses may override it to track progress.
     */
    protected void complet() {
    }
}
