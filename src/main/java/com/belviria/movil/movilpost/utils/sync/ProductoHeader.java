/*
 * Builds a set of catalog column names, each seeded from the matching field of Conf.inst and then
 * overridden from a properties source whose keys equal the field names. The overloads chain
 * downward: a name with an extension is trimmed and given a ".headers" suffix, a bare name is
 * resolved inside Archivo.dirHeaders(), that file is loaded as UTF-8 properties, and the resulting
 * Prop fills the instance. A file that cannot be read still yields an instance, built from a Prop
 * with nothing loaded.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.util.Log;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.storage.Prop;
import com.belviria.movil.movilpost.utils.Archivo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ProductoHeader {

    private static final String TAG = ProductoHeader.class.getSimpleName();

    /**
     * These initializers run on every construction, so defaults reflect Conf.inst at the moment
     * the instance is created, not when the class was loaded.
     */
    public String
            cat_col_codigo = Conf.inst.cat_col_codigo,
            cat_col_codigo_int= Conf.inst.cat_col_codigo_int,
            cat_col_descripcion = Conf.inst.cat_col_descripcion,
            cat_col_oferta = Conf.inst.cat_col_oferta,
            cat_col_precio = Conf.inst.cat_col_precio,
            cat_col_precio1 = Conf.inst.cat_col_precio1,
            cat_col_precio2 = Conf.inst.cat_col_precio2,
            cat_col_precio3 = Conf.inst.cat_col_precio3,
            cat_col_precio4 = Conf.inst.cat_col_precio4,
            cat_col_precio5 = Conf.inst.cat_col_precio5,
            cat_col_precio6 = Conf.inst.cat_col_precio6,
            cat_col_precio7 = Conf.inst.cat_col_precio7,
            cat_col_precio8 = Conf.inst.cat_col_precio8,
            cat_col_precio9 = Conf.inst.cat_col_precio9,
            cat_col_precio10 = Conf.inst.cat_col_precio10,
            cat_col_unidad = Conf.inst.cat_col_unidad,
            cat_col_ubicacion = Conf.inst.cat_col_ubicacion,
            cat_col_observacion = Conf.inst.cat_col_observacion,
            cat_col_ctrl_concepto = Conf.inst.cat_col_ctrl_concepto;




    /**
     * Each lookup uses the field name as key and passes the field's current value, already taken
     * from Conf.inst, as the second argument of getString.
     */
    public static ProductoHeader of(Prop props){
        ProductoHeader inst = new ProductoHeader();
        inst.cat_col_codigo = props.getString("cat_col_codigo", inst.cat_col_codigo);
        inst.cat_col_codigo_int = props.getString("cat_col_codigo_int", inst.cat_col_codigo_int);
        inst.cat_col_descripcion = props.getString("cat_col_descripcion", inst.cat_col_descripcion);
        inst.cat_col_oferta = props.getString("cat_col_oferta", inst.cat_col_oferta);
        inst.cat_col_precio = props.getString("cat_col_precio", inst.cat_col_precio);
        inst.cat_col_precio1 = props.getString("cat_col_precio1", inst.cat_col_precio1);
        inst.cat_col_precio2 = props.getString("cat_col_precio2", inst.cat_col_precio2);
        inst.cat_col_precio3 = props.getString("cat_col_precio3", inst.cat_col_precio3);
        inst.cat_col_precio4 = props.getString("cat_col_precio4", inst.cat_col_precio4);
        inst.cat_col_precio5 = props.getString("cat_col_precio5", inst.cat_col_precio5);
        inst.cat_col_precio6 = props.getString("cat_col_precio6", inst.cat_col_precio6);
        inst.cat_col_precio7 = props.getString("cat_col_precio7", inst.cat_col_precio7);
        inst.cat_col_precio8 = props.getString("cat_col_precio8", inst.cat_col_precio8);
        inst.cat_col_precio9 = props.getString("cat_col_precio9", inst.cat_col_precio9);
        inst.cat_col_precio10 = props.getString("cat_col_precio10", inst.cat_col_precio10);
        inst.cat_col_unidad = props.getString("cat_col_unidad", inst.cat_col_unidad);
        inst.cat_col_ubicacion = props.getString("cat_col_ubicacion", inst.cat_col_ubicacion);
        inst.cat_col_observacion = props.getString("cat_col_observacion", inst.cat_col_observacion);
        inst.cat_col_ctrl_concepto = props.getString("cat_col_ctrl_concepto", inst.cat_col_ctrl_concepto);
        return inst;
    }

    public static ProductoHeader of(File header){

        Log.d(TAG,"of("+header+")");

        Prop props = new Prop();
        // Any exception while opening or decoding is only logged, so a missing or unreadable file
        // falls through to of(props) with an empty Prop.
        try(FileInputStream in = new FileInputStream(header)){
            props.load(new InputStreamReader(in, "UTF-8"));
        }
        catch (Exception e){
            Log.e(TAG,"file '"+header+"' not found");
        }
        return of(props);
    }

    public static ProductoHeader of(String name){
       return of(new File(Archivo.dirHeaders(), name));
    }


    public static ProductoHeader of(String name, String ext){

        Log.d(TAG,"of(name:'"+name+"',ext:'"+ext+"')");

        // The cut happens at the last occurrence of ext anywhere in the name. For example,
        // "lista.csv" with ext "csv" gives "lista.", the dot is then dropped, and the result is
        // "lista.headers"; with ext ".csv" it gives "lista" directly. If ext is absent, only a
        // trailing dot is removed.
        int lastExt = name.lastIndexOf(ext);
        if(lastExt != -1)name = name.substring(0, lastExt);
        if(name.endsWith("."))name = name.substring(0, name.length()-1);
        return of(name+".headers");
    }

}
