/*
 * Holds the app's settings as public fields on one shared instance. leer copies each field from a
 * SharedPreferences store, using hard-coded defaults for missing keys, and guardar writes the same
 * fields under the same keys. The no-argument leer and guardar use the app's preferences file
 * named by TAG, and leerProp fills the fields from a properties stream instead. The email password
 * is stored encrypted: guardar encrypts it with Cifrar and leer decrypts it through
 * descifrarString. codigo applies the leading-zero settings to scanned codes.
 */
package com.belviria.movil.movilpost.config;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.storage.Prop;
import com.belviria.movil.movilpost.utils.Cifrar;
import com.belviria.movil.movilpost.utils.sync.SyncTimer;

import java.io.IOException;
import java.io.Reader;

import juno.util.Numbers;
import juno.util.Strings;

public final class Conf
{
    private static final String TAG = "Config";
    public static final boolean DEBUG = false;
    public static final int DB_VERSION = 12;
    public static final String DB_NAME = "pos.db";

    /**
     * Single shared instance; the constructor is private, so callers reach the settings through
     * this field.
     */
    public static final Conf inst = new Conf();
    public static final String APP_NAME = "Suite Mobile POS Legacy";
    public static final String APP_VERSION = "3.4.5";
    public static final String APP_KEY = "APP_KEY_PLACEHOLDER";

    //Valores por default para notificaciones
    public static final String EMAIL_HOST="mail.example";
    public static final Integer EMAIL_PORT=465;
    public static final Integer EMAIL_SPORT=EMAIL_PORT;
    public static final String  EMAIL_FROM="no-reply@mail.example";
    public static final String EMAIL_PERSONAL="Notificaciones Suite Mobile POS";
    public static final String EMAIL_PSW   ="EMAIL_PASSWORD_PLACEHOLDER";



    /**
     * The first entry is the default value of concepto in leer.
     */
    public static final String[] CONCEPTOS = new String[]{ "Número de serie", "Lote", "Descripción" };

    /**
     * Neither leer nor guardar touches this flag, so it keeps its initial false unless code sets
     * it at run time.
     */
    public boolean modo_programador = false;
    public String psw_admin = "admin";

    //Inventario
    public boolean inv_con_teclado;
    public boolean inv_con_ctrl_concepto;
    public boolean inv_con_cod_cant;
    public boolean inv_abrir_cat;
    public boolean inv_permiso_eliminar_todo;
    public boolean inv_ctrl_grupos;
    public boolean inv_ctrl_grupos_validar;

    //Pickeo
    public boolean pick_con_teclado;
    public boolean pick_con_ctrl_concepto;
    public boolean pick_con_cod_cant;
    public boolean pick_reporte_correo;
    public boolean pick_bloquear_limit;
    public boolean pick_bloquear_eliminar_item;
    public boolean pick_permiso_eliminar_todo;
    public boolean pick_admin_teclado;

    //Captura rapida
    public boolean rf_con_teclado;
    public boolean rf_abrir_cat;
    public boolean rf_con_cod_cant;
    public boolean rf_reporte_correo;
    public boolean rf_permiso_eliminar_todo;
    /**
     * Read and written with getInt/putInt; leer defaults it to 0.
     */
    public int     rf_limit_folio;
    public boolean rf_editar_precio;
    public boolean rf_bloquear_folio;

    //Entrada y salida de almacen
    public boolean es_con_teclado;
    public boolean es_con_cod_cant;
    public boolean es_abrir_cat;
    public boolean es_reporte_correo;
    public boolean es_valid_existencia;
    public boolean es_eliminar_almacen;

    //Concepto
    public String concepto;
    public boolean concepto_auto_cerrar;
    public boolean scan_nativo;

    //Sincronizacion de ftp
    public int ftp_sync_min = 0;

    //Catálogo
    public boolean cat_ver_precios_lista;
    public boolean cat_codigos_nuevos;
    public String cat_encoding;
    public boolean cod_agr_cero_izq_7;
    public boolean cod_agr_cero_izq_11;

    /**
     * The cat_col_* fields name catalogue columns; each one defaults in leer to an upper-case name
     * such as CODIGO or PRECIO3.
     */
    public String cat_col_codigo;
    public String cat_col_codigo_int;
    public String cat_col_descripcion;
    public String cat_col_oferta;
    public String cat_col_precio;
    public String cat_col_precio1;
    public String cat_col_precio2;
    public String cat_col_precio3;
    public String cat_col_precio4;
    public String cat_col_precio5;
    public String cat_col_precio6;
    public String cat_col_precio7;
    public String cat_col_precio8;
    public String cat_col_precio9;
    public String cat_col_precio10;
    public String cat_col_unidad;
    public String cat_col_ubicacion;
    public String cat_col_observacion;
    public String cat_col_ctrl_concepto;

    //Correo de notificacion
    public String email_host;
    /**
     * Kept as Strings; leer's defaults come from the Integer constants through toString, for
     * example 465 becomes "465".
     */
    public String email_port;
    public String email_sport;
    public String email_from;
    public String email_personal;
    public String email_psw;
    public String email_to;

    //Menu
    public boolean menu_rf;
    public boolean menu_inv;
    public boolean menu_pick;
    public boolean menu_consulta_p;
    public boolean menu_imp_marbetes;
    public boolean menu_es;
    public boolean menu_conf;

    public boolean teclear_usr;

    public String formato_moneda;


    private Conf() {}

    /**
     * Every field is read with a literal key and default, and the key strings must match the ones
     * used in guardar. A missing key takes its default, for example inv_con_cod_cant becomes true
     * and rf_limit_folio becomes 0.
     */
    public void leer(SharedPreferences pref)
    {
        psw_admin = pref.getString("psw_admin", "admin");

        //Inventario
        inv_con_teclado           = pref.getBoolean("inv_con_teclado", false);
        inv_con_ctrl_concepto     = pref.getBoolean("inv_con_ctrl_concepto", false);
        inv_con_cod_cant          = pref.getBoolean("inv_con_cod_cant", true);
        inv_abrir_cat             = pref.getBoolean("inv_abrir_cat", true);
        inv_permiso_eliminar_todo = pref.getBoolean("inv_permiso_eliminar_todo", true);
        inv_ctrl_grupos           = pref.getBoolean("inv_ctrl_grupos", false);
        inv_ctrl_grupos_validar   = pref.getBoolean("inv_ctrl_grupos_validar", false);

        //Pickeo
        pick_con_teclado           = pref.getBoolean("pick_con_teclado", false);
        pick_con_ctrl_concepto     = pref.getBoolean("pick_con_ctrl_concepto", false);
        pick_con_cod_cant          = pref.getBoolean("pick_con_cod_cant", true);
        pick_reporte_correo        = pref.getBoolean("pick_reporte_correo", true);
        pick_bloquear_limit        = pref.getBoolean("pick_bloquear_limit", false);
        pick_bloquear_eliminar_item= pref.getBoolean("pick_bloquear_eliminar_item", false);
        pick_permiso_eliminar_todo = pref.getBoolean("pick_permiso_eliminar_todo", true);
        pick_admin_teclado         = pref.getBoolean("pick_admin_teclado", false);

        //Captura rapida
        rf_con_teclado           = pref.getBoolean("rf_con_teclado", false);
        rf_con_cod_cant          = pref.getBoolean("rf_con_cod_cant", true);
        rf_abrir_cat             = pref.getBoolean("rf_abrir_cat", true);
        rf_reporte_correo        = pref.getBoolean("rf_reporte_correo", true);
        rf_permiso_eliminar_todo = pref.getBoolean("rf_permiso_eliminar_todo", true);
        rf_limit_folio           = pref.getInt("rf_limit_folio", 0);
        rf_editar_precio         = pref.getBoolean("rf_editar_precio", false);
        rf_bloquear_folio        = pref.getBoolean("rf_bloquear_folio", false);

        //Entrada y salida de almacen
        es_con_teclado           = pref.getBoolean("es_con_teclado", false);
        es_con_cod_cant          = pref.getBoolean("es_con_cod_cant", true);
        es_abrir_cat             = pref.getBoolean("es_abrir_cat", true);
        es_reporte_correo        = pref.getBoolean("es_reporte_correo", true);
        es_valid_existencia      = pref.getBoolean("es_valid_existencia", true);
        es_eliminar_almacen      = pref.getBoolean("es_eliminar_almacen", false);

        // With no stored value, this is CONCEPTOS[0].
        concepto              = pref.getString("concepto", CONCEPTOS[0]);
        concepto_auto_cerrar  = pref.getBoolean("concepto_auto_cerrar", true);
        scan_nativo    = pref.getBoolean("scan_nativo", true);

        //Catálogo
        cat_ver_precios_lista  = pref.getBoolean("cat_ver_precios_lista", false);
        cat_codigos_nuevos     = pref.getBoolean("cat_codigos_nuevos", true);
        cat_encoding           = pref.getString("cat_encoding", "UTF-8");
        cod_agr_cero_izq_7     = pref.getBoolean("cod_agr_cero_izq_7", false);
        cod_agr_cero_izq_11     = pref.getBoolean("cod_agr_cero_izq_11", false);
        cat_col_codigo         = pref.getString("cat_col_codigo", "CODIGO");
        cat_col_codigo_int     = pref.getString("cat_col_codigo_int", "CODIGO_INT");
        cat_col_descripcion    = pref.getString("cat_col_descripcion", "DESCRIPCION");
        cat_col_oferta         = pref.getString("cat_col_oferta", "OFERTA");
        cat_col_precio         = pref.getString("cat_col_precio", "PRECIO");
        cat_col_precio1        = pref.getString("cat_col_precio1", "PRECIO1");
        cat_col_precio2        = pref.getString("cat_col_precio2", "PRECIO2");
        cat_col_precio3        = pref.getString("cat_col_precio3", "PRECIO3");
        cat_col_precio4        = pref.getString("cat_col_precio4", "PRECIO4");
        cat_col_precio5        = pref.getString("cat_col_precio5", "PRECIO5");
        cat_col_precio6        = pref.getString("cat_col_precio6", "PRECIO6");
        cat_col_precio7        = pref.getString("cat_col_precio7", "PRECIO7");
        cat_col_precio8        = pref.getString("cat_col_precio8", "PRECIO8");
        cat_col_precio9        = pref.getString("cat_col_precio9", "PRECIO9");
        cat_col_precio10       = pref.getString("cat_col_precio10", "PRECIO10");
        cat_col_unidad         = pref.getString("cat_col_unidad", "UNIDAD");
        cat_col_ubicacion      = pref.getString("cat_col_ubicacion", "UBICACION");
        cat_col_observacion    = pref.getString("cat_col_observacion", "OBSERVACION");
        cat_col_ctrl_concepto  = pref.getString("cat_col_ctrl_concepto", "CTRL_CONCEPTO");

        //EMAIL
        email_host    = pref.getString("email_host",  EMAIL_HOST);
        email_port    = pref.getString("email_port",  EMAIL_PORT.toString());
        email_sport   = pref.getString("email_sport", EMAIL_SPORT.toString());
        email_from    = pref.getString("email_from",  EMAIL_FROM);
        email_personal= pref.getString("email_personal",  EMAIL_PERSONAL);
        // The stored value is ciphertext written by guardar, so it goes through descifrarString
        // rather than getString.
        email_psw     = descifrarString(pref, "email_psw", EMAIL_PSW);
        email_to      = pref.getString("email_to",  "");

        // When the stored host equals this one server value, all seven email fields revert to the
        // class constants and email_to becomes empty. The stored values stay in the preferences
        // until guardar runs again.
        if (email_host.equals("old-mail.example")) { //Con este servidor se restauran los valores por default
            email_host    = EMAIL_HOST;
            email_port    = EMAIL_PORT.toString();
            email_sport   = EMAIL_SPORT.toString();
            email_from    = EMAIL_FROM;
            email_personal= EMAIL_PERSONAL;
            email_psw     = EMAIL_PSW;
            email_to      = "";
        }

        //Menu
        menu_rf           = pref.getBoolean("menu_rf", true);
        menu_inv          = pref.getBoolean("menu_inv", true);
        menu_pick         = pref.getBoolean("menu_pick", true);
        menu_consulta_p   = pref.getBoolean("menu_consulta_p", true);
        menu_imp_marbetes = pref.getBoolean("menu_imp_marbetes", true);
        menu_es           = pref.getBoolean("menu_es", true);
        menu_conf         = pref.getBoolean("menu_conf", true);

        //Reguladores para usuario
        teclear_usr      = pref.getBoolean("teclear_usr", true);

        formato_moneda    = pref.getString("formato_moneda",  "$ %moneda%");

        //Sincronización con ftp
        ftp_sync_min    = pref.getInt("ftp_sync_min", 0);
    }

    /**
     * Only puts values into the editor and never commits; the no-argument guardar commits, and any
     * other caller must commit or apply itself.
     */
    public void guardar(SharedPreferences.Editor ed)
    {
        ed.putString("psw_admin", psw_admin);

        //Inventario
        ed.putBoolean("inv_con_teclado", inv_con_teclado);
        ed.putBoolean("inv_con_ctrl_concepto", inv_con_ctrl_concepto);
        ed.putBoolean("inv_con_cod_cant", inv_con_cod_cant);
        ed.putBoolean("inv_abrir_cat", inv_abrir_cat);
        ed.putBoolean("inv_permiso_eliminar_todo", inv_permiso_eliminar_todo);
        ed.putBoolean("inv_ctrl_grupos", inv_ctrl_grupos);
        ed.putBoolean("inv_ctrl_grupos_validar", inv_ctrl_grupos_validar);

        //Pickeo
        ed.putBoolean("pick_con_teclado", pick_con_teclado);
        ed.putBoolean("pick_con_ctrl_concepto", pick_con_ctrl_concepto);
        ed.putBoolean("pick_con_cod_cant", pick_con_cod_cant);
        ed.putBoolean("pick_reporte_correo", pick_reporte_correo);
        ed.putBoolean("pick_bloquear_limit", pick_bloquear_limit);
        ed.putBoolean("pick_bloquear_eliminar_item", pick_bloquear_eliminar_item);
        ed.putBoolean("pick_permiso_eliminar_todo", pick_permiso_eliminar_todo);
        ed.putBoolean("pick_admin_teclado", pick_admin_teclado);

        //Captura rapida
        ed.putBoolean("rf_con_teclado", rf_con_teclado);
        ed.putBoolean("rf_abrir_cat", rf_abrir_cat);
        ed.putBoolean("rf_con_cod_cant", rf_con_cod_cant);
        ed.putBoolean("rf_reporte_correo", rf_reporte_correo);
        ed.putBoolean("rf_permiso_eliminar_todo", rf_permiso_eliminar_todo);
        ed.putInt("rf_limit_folio", rf_limit_folio);
        ed.putBoolean("rf_editar_precio", rf_editar_precio);
        ed.putBoolean("rf_bloquear_folio", rf_bloquear_folio);

        //Entrada y salida de almacen
        ed.putBoolean("es_con_teclado", es_con_teclado);
        ed.putBoolean("es_con_cod_cant", es_con_cod_cant);
        ed.putBoolean("es_abrir_cat", es_abrir_cat);
        ed.putBoolean("es_reporte_correo", es_reporte_correo);
        ed.putBoolean("es_valid_existencia", es_valid_existencia);
        ed.putBoolean("es_eliminar_almacen", es_eliminar_almacen);

        ed.putString("concepto", concepto);
        ed.putBoolean("concepto_auto_cerrar", concepto_auto_cerrar);
        ed.putBoolean("scan_nativo", scan_nativo);

        //Catálogo
        ed.putBoolean("cat_ver_precios_lista", cat_ver_precios_lista);
        ed.putBoolean("cat_codigos_nuevos", cat_codigos_nuevos);
        ed.putString("cat_encoding", cat_encoding);
        ed.putBoolean("cod_agr_cero_izq_7", cod_agr_cero_izq_7);
        ed.putBoolean("cod_agr_cero_izq_11", cod_agr_cero_izq_11);
        ed.putString("cat_col_codigo", cat_col_codigo);
        ed.putString("cat_col_codigo_int", cat_col_codigo_int);
        ed.putString("cat_col_descripcion", cat_col_descripcion);
        ed.putString("cat_col_oferta", cat_col_oferta);
        ed.putString("cat_col_precio", cat_col_precio);
        ed.putString("cat_col_precio1", cat_col_precio1);
        ed.putString("cat_col_precio2", cat_col_precio2);
        ed.putString("cat_col_precio3", cat_col_precio3);
        ed.putString("cat_col_precio4", cat_col_precio4);
        ed.putString("cat_col_precio5", cat_col_precio5);
        ed.putString("cat_col_precio6", cat_col_precio6);
        ed.putString("cat_col_precio7", cat_col_precio7);
        ed.putString("cat_col_precio8", cat_col_precio8);
        ed.putString("cat_col_precio9", cat_col_precio9);
        ed.putString("cat_col_precio10", cat_col_precio10);
        ed.putString("cat_col_unidad", cat_col_unidad);
        ed.putString("cat_col_ubicacion", cat_col_ubicacion);
        ed.putString("cat_col_observacion", cat_col_observacion);
        ed.putString("cat_col_ctrl_concepto", cat_col_ctrl_concepto);

        //EMAIL
        ed.putString("email_host", email_host);
        ed.putString("email_port",  email_port);
        ed.putString("email_sport", email_sport);
        ed.putString("email_from",  email_from);
        ed.putString("email_personal", email_personal);
        // Encrypted before storing, so that leer can restore it through descifrarString.
        ed.putString("email_psw",      Cifrar.cifrar(email_psw, null));
        ed.putString("email_to",  email_to);

        //Menu
        ed.putBoolean("menu_rf", menu_rf);
        ed.putBoolean("menu_inv", menu_inv);
        ed.putBoolean("menu_pick", menu_pick);
        ed.putBoolean("menu_consulta_p", menu_consulta_p);
        ed.putBoolean("menu_imp_marbetes", menu_imp_marbetes);
        ed.putBoolean("menu_es", menu_es);
        ed.putBoolean("menu_conf", menu_conf);

        //Reguladores para usuario
        ed.putBoolean("teclear_usr", teclear_usr);

        ed.putString("formato_moneda", formato_moneda);

        //Sincronización con ftp
        ed.putInt("ftp_sync_min", ftp_sync_min);
    }





    /**
     * Normalizes a scanned code. A numeric code of 7 or 11 characters gets one leading zero when
     * the padding flag for its length is on. For example, "1234567" becomes "01234567" and
     * "12345678901" becomes "012345678901". Codes of any other length, or with non-digits, are
     * returned trimmed but otherwise unchanged.
     */
    public String codigo(String codigo)
    {
        // The code is trimmed first, so surrounding spaces do not count toward the 7 or 11 length
        // test.
        codigo = Strings.trim(codigo);

        // An empty code is returned right away, without the numeric check.
        if (Strings.isEmpty(codigo))
            return codigo;

        // If both padding flags are off, the number check is skipped and the trimmed code is
        // returned.
        if ((cod_agr_cero_izq_7 || cod_agr_cero_izq_11) && Numbers.isNumber(codigo))
        {
            // && binds tighter than ||, so each length is paired with its own flag. With only
            // cod_agr_cero_izq_11 on, "1234567" stays as it is and "12345678901" becomes
            // "012345678901".
            if (codigo.length() == 7 && cod_agr_cero_izq_7 || codigo.length() == 11 && cod_agr_cero_izq_11)
                codigo = '0' + codigo;
        }
        return codigo;
    }


    /**
     * Reads from the preferences file named by TAG, the same one the no-argument guardar writes.
     */
    public void leer() {
        leer( App.getSharedPreferences(TAG) );
    }

    /**
     * Fills an editor for the TAG preferences file and commits it synchronously; the result is
     * commit's success flag.
     */
    public boolean guardar() {
        SharedPreferences.Editor ed = App.getSharedPreferences(TAG).edit();
        guardar(ed);
        return ed.commit();
    }

    /**
     * The loaded properties act as a SharedPreferences, which is the return type.
     * cifrar("email_psw") runs before leer, and leer decrypts that key through descifrarString.
     * The sync timer starts only after leer has set ftp_sync_min. Nothing is written to the app's
     * preferences file here; guardar does that.
     */
    public SharedPreferences leerProp(Reader reader) throws IOException
    {
        Prop pref = new Prop();
        pref.load(reader);
        pref.cifrar("email_psw");
        leer(pref);
        SyncTimer.getAppTimer().startIfNecesary(ftp_sync_min);
        return pref;
    }

    /**
     * Takes a value Strings.isEmpty reports as empty as absent and returns defaultValue without
     * calling Cifrar. Otherwise the value goes to Cifrar.descifrar, with defaultValue also passed
     * along.
     */
    public static String descifrarString(SharedPreferences pref, String name, String defaultValue)
    {
        String value = pref.getString(name, null);

        if (Strings.isEmpty(value)) {
            return defaultValue;
        } else {
            return Cifrar.descifrar(value, defaultValue);
        }
    }
}
