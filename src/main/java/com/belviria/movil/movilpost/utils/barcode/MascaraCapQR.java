/*
 * Builds the text encoded into QR codes from lists of objects. Each screen has a mask whose $key
 * and %key% placeholders are filled from an object's properties and whose [NAME] symbols become
 * control characters. fabrica picks the screen and its default mask. Settings live in one
 * SharedPreferences file per screen; they are read directly and written through a single Editor
 * that holds changes until commit. particionar splits a list, and qr turns each part into one
 * string by formatting every object, joining the results and appending the suffix.
 */
package com.belviria.movil.movilpost.utils.barcode;

import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.util.List;
import java.util.Map;

import juno.util.Collect;

public class MascaraCapQR {

    private ObjectMapper _mapper;

    public static final String INVENTARIO = "inv", PICKING = "pick",
        PICKING_MOVIMIENTOSP = "pick_movimientos_p", ROMPE_FILAS = "rf",
        DEFAULT_FORMAT_NONE = "$codigo[CR]";

    protected final String name;
    protected final String defaultMascara;
    /**
     * Setters only queue values in out, and getters keep returning the stored values until commit
     * is called.
     */
    protected final SharedPreferences in;
    protected final SharedPreferences.Editor out;

    private MascaraCapQR(String name, String defaultMascara) {
        this.name = name;
        this.defaultMascara = defaultMascara;

        in = App.getSharedPreferences("MascaraCapQR." + name);
        out = in.edit();
    }

    /**
     * Any identifier other than the four constants throws a RuntimeException.
     */
    public static MascaraCapQR fabrica(String identificador) {
        switch (identificador) {
            case INVENTARIO:
                return new MascaraCapQR(INVENTARIO, "$codigo[HT]$cantidad[CR]");
            case PICKING:
                return new MascaraCapQR(PICKING, "$codigo[HT]%escaneados%[CR]");
            case PICKING_MOVIMIENTOSP:
                return new MascaraCapQR(PICKING_MOVIMIENTOSP, "$codigo[HT]%parcial%[CR]");
            case ROMPE_FILAS:
                return new MascaraCapQR(ROMPE_FILAS, "$codigo[HT]$cantidad[CR]");
            default:
                throw new RuntimeException("El identificador: " + identificador + " no es válido");
        }
    }

    /**
     * Copies the same keys from source for three screens, keeping each current value when source
     * lacks the key, and commits each screen separately. PICKING_MOVIMIENTOSP is not copied.
     */
    public static void escibirProp(SharedPreferences source) {
        for (MascaraCapQR qr : new MascaraCapQR[]{fabrica(INVENTARIO), fabrica(PICKING), fabrica(ROMPE_FILAS)}) {
            qr.setAnchoCelda(source.getInt(qr.name + "_largo_qr", qr.getAnchoCelda()));
            qr.setItemsXQR(source.getInt(qr.name + "_items_x_qr", qr.getItemsXQR()));
            qr.setMargenInferiorQR(source.getFloat(qr.name + "_margen_inferior_qr", qr.getMargenInferiorQR()));
            qr.setRegistroPorCant(source.getBoolean(qr.name + "_registro_por_cant", qr.esRegistroPorCant()));
            qr.setMascara(source.getString(qr.name + "_mascara_qr", qr.getMascara()));
            qr.setSufijo(source.getString(qr.name + "_sufijo_qr", qr.getSufijo()));

            qr.commit();
        }
    }


    public static final int DEFAULT_ANCHO_CELDA = 4;

    public int getAnchoCelda() {
        return in.getInt(name + "_largo_qr", DEFAULT_ANCHO_CELDA);
    }

    public void setAnchoCelda(int anchoCelda) {
        out.putInt(name + "_largo_qr", anchoCelda);
    }

    public static final int DEFAULT_ITEMS_X_QR = 30;

    public int getItemsXQR() {
        return in.getInt(name + "_items_x_qr", DEFAULT_ITEMS_X_QR);
    }

    public void setItemsXQR(int itemsXQR) {
        out.putInt(name + "_items_x_qr", itemsXQR);
    }

    public float getMargenInferiorQR() {
        return in.getFloat(name + "_margen_inferior_qr", 0);
    }

    public void setMargenInferiorQR(float margenInferiorQR) {
        out.putFloat(name + "_margen_inferior_qr", margenInferiorQR);
    }

    /**
     * Defaults to true only for ROMPE_FILAS.
     */
    public boolean esRegistroPorCant() {
        boolean def = name.equals(ROMPE_FILAS);
        return in.getBoolean(name + "_registro_por_cant", def);
    }

    public void setRegistroPorCant(boolean registroPorCant) {
        out.putBoolean(name + "_registro_por_cant", registroPorCant);
    }

    public String getDefaultMascara() {
        return defaultMascara;
    }

    public String getMascara() {
        return getMascara(getDefaultMascara());
    }

    /**
     * The stored mask is used only when KeyGen.get().llave_activa() is true. Otherwise def is
     * returned even if a mask was saved.
     */
    public String getMascara(String def) {
        if (KeyGen.get().llave_activa()) {
            return in.getString(name + "_mascara_qr", def);
        }
        return def;
    }

    public void setMascara(String patron) {
        out.putString(name + "_mascara_qr", patron);
    }

    public String getSufijo() {
        return in.getString(name + "_sufijo_qr", "");
    }

    public void setSufijo(String sufijo) {
        out.putString(name + "_sufijo_qr", sufijo);
    }

    public <V> List<List<V>> particionar(List<V> list) {
        return Collect.partition(list, getItemsXQR());
    }

    /**
     * formatearLista already trims, and the whole string is trimmed again here, so a suffix made
     * only of whitespace or control characters up to U+0020 is dropped.
     */
    public <V> String qr(List<V> part) {
        String raw = formatearLista(part);
        raw += getSufijo();
        return raw.trim();
    }

    /**
     * The ObjectMapper is created on first use and then reused. convertValue turns the object's
     * properties into a key-to-value map.
     */
    public <V> Map<String, Object> toMap(V obj) {
        if (_mapper == null) {
            _mapper = new ObjectMapper();
        }
        return _mapper.convertValue(obj, new TypeReference<Map<String, Object>>() {
        });
    }

    public <V> String formatearLista(List<V> partition) {
        StringBuilder qrText = new StringBuilder();
        for (int i = 0; i < partition.size(); i++) {
            qrText.append(formatearObjeto(partition.get(i)));
        }
        // trim removes every leading and trailing character up to U+0020, so the [CR] or [HT] that
        // ends the last record is stripped, while DEL is kept.
        return qrText.toString().trim();
    }

    /**
     * Convierte un objeto a String
     *
     * @param target a ser cargado dentro de la mascara de registro
     * @return String do objeto formateado
     */
    public String formatearObjeto(Object target) {
        return formatearObjeto(toMap(target));
    }

    /**
     * Convierte un {@link Map} a String
     *
     * @param target mapa cargado en el Qr deacuerdo a la mascara de registro
     * @return String do objeto formateado
     */
    public String formatearObjeto(Map<String, Object> target) {
        // Per-quantity records fall back to "$codigo[CR]" instead of the screen default when no
        // mask is stored.
        String pattern = (esRegistroPorCant()) ?
            getMascara(DEFAULT_FORMAT_NONE) :
            getMascara();

        String qrText = pattern;
        for (Map.Entry<String, Object> entry : target.entrySet()) {
            final String percentKey = "%" + entry.getKey() + "%";
            final String dollarKey = "$" + entry.getKey();
            final String value = limpiarValor(entry.getValue());
            // Each key is replaced as %key% if that form is present, otherwise as $key, and every
            // occurrence is replaced. With mask "$codigo[HT]$cantidad[CR]" and {codigo=A1,
            // cantidad=2.0}, this yields "A1[HT]" plus the formatted 2.0 and "[CR]". Placeholders
            // with no matching key stay in the text.
            qrText = qrText.replace(
                (qrText.contains(percentKey)) ? percentKey : dollarKey, value
            );
        }

        // Symbols are converted only after all values are substituted, so a value containing [CR]
        // also becomes a carriage return.
        return CharCtrl.remplazarSimbolos(qrText);
    }

    public String limpiarValor(Object val) {
        if (val == null) {
            return "";
        }
        final String value;
        if (val instanceof Double) {
            value = Formatter.fnum((Double) val);
        } else if (val instanceof Float) {
            value = Formatter.fnum(((Float) val).floatValue());
        } else {
            value = val.toString();
        }
        return value;
    }

    /**
     * Under the Editor contract, the clear is applied on commit before any queued puts, whatever
     * the call order.
     */
    public void clear() {
        out.clear();
    }

    /**
     * Writes synchronously and returns whether the write succeeded.
     */
    public boolean commit() {
        return out.commit();
    }
}
