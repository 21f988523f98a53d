/*
 * Holds the app's activation and validity data in one shared instance, read once from the
 * "regedit" preferences when the class loads. Callers change the public fields in memory and call
 * guardar to write every field back. vigente checks today against the stored date window and
 * records the day of use. The device id is kept only in encrypted form and is decrypted on each
 * read.
 */
package com.belviria.movil.movilpost.storage;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.Cifrar;
import com.belviria.movil.movilpost.utils.Utils;

import juno.util.Dates;

public final class AppPref {

    private static final AppPref INSTANCE;
    private static final String TAG = "regedit";

    static {
        SharedPreferences preferences = App.getSharedPreferences(TAG);
        INSTANCE = new AppPref(preferences);
    }

    public String versionAct;
    public String codAct;
    public String emailCli;
    public long llave;
    private String deviceId;
    public int activaciones;
    public String logo;
    // vigencia
    public long fecha_inicio;
    public long fecha_uso;
    public long fecha_fin;

    private AppPref(SharedPreferences preferences) {
        versionAct = preferences.getString("versionAct", null);
        codAct = preferences.getString("codAct", "");
        emailCli = preferences.getString("emailCli", "");
        llave = preferences.getLong("llave", 0);
        deviceId = preferences.getString("addr", null);
        // -1 means no count was stored; llave and the dates default to 0.
        activaciones = preferences.getInt("activaciones", -1);
        // logo
        logo = preferences.getString("logo", null);
        // vigencia
        fecha_inicio = preferences.getLong("fecha_inicio", 0);
        fecha_fin = preferences.getLong("fecha_fin", 0);
        fecha_uso = preferences.getLong("fecha_uso", 0);
    }

    public void guardar(SharedPreferences.Editor editor) {
        editor.putString("versionAct", versionAct);
        editor.putString("codAct", codAct);
        editor.putString("emailCli", emailCli);
        editor.putLong("llave", llave);
        editor.putString("addr", deviceId);
        editor.putInt("activaciones", activaciones);
        // logo
        editor.putString("logo", logo);
        // vigencia
        editor.putLong("fecha_inicio", fecha_inicio);
        editor.putLong("fecha_fin", fecha_fin);
        editor.putLong("fecha_uso", fecha_uso);
    }

    public boolean guardar() {
        SharedPreferences.Editor editor = App.getSharedPreferences(TAG).edit();
        guardar(editor);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static AppPref get() {
        return INSTANCE;
    }

    public String deviceId(String ifNull) {
        if (deviceId == null)
            return ifNull;
        String dec = Cifrar.descifrar(deviceId, ifNull);
        // The marker prefix added by setDeviceId is removed; a null from descifrar is returned as
        // null.
        return dec == null ? null : dec.replace("@_#", "");
    }

    public String deviceId() {
        return deviceId(null);
    }

    public void setDeviceId(String deviceId) {
        // The stored value is the cleaned MAC with the "@_#" prefix, encrypted.
        this.deviceId = Cifrar.cifrar("@_#" + Utils.limpiarMac(deviceId), null);
    }

    public boolean vigente() {

        long hoy = Dates.calendarWithoutTime().getTimeInMillis();
        // Fails if the last-use day is later than today, e.g. after the device clock was set back.
        // With all dates left at 0, hoy > fecha_fin also makes it false.
        if (fecha_uso > hoy)
            return false;
        if (hoy > fecha_fin)
            return false;
        // guardar fecha
        if (fecha_uso != hoy) {
            // Saved only when the day changes, so repeated checks on the same day do not write
            // again.
            fecha_uso = hoy;
            guardar();
        }
        return true;
    }
}
