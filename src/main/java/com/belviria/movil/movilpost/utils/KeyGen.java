package com.belviria.movil.movilpost.utils;

import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.storage.AppPref;

import java.io.File;
import java.security.MessageDigest;

import juno.util.Dates;
import juno.util.Strings;

/**
 * Licence key check (singleton).
 * <p>
 * The expected key of this device is derived from {@link Conf#APP_KEY}, the device id and the
 * licence data stored by the last successful activation (AppPref codAct, fecha_inicio,
 * fecha_fin): that text is encrypted with {@link Cifrar} and the first 8 bytes of its SHA-256
 * digest make a positive long. The licence server returns the same value as "llave" when it
 * activates the device; the licence is active only while the stored {@code AppPref.llave}
 * equals it and {@link AppPref#vigente()} holds.
 * <p>
 * Without a licence the app may be tried for {@link #DIAS_PRUEBA} days from its first use. The
 * trial start and the last day of use are kept, encrypted, in the hidden marker
 * {@link Archivo#prueba()}; a clock set back before the last day of use ends the trial.
 */
public final class KeyGen {

    /** Length of the trial, in days, counted from the first use. */
    public static final int DIAS_PRUEBA = 15;

    private static final long DIA = 24L * 60 * 60 * 1000;
    private static final String PREFIJO_PRUEBA = "@_#";
    private static final KeyGen INSTANCE = new KeyGen();

    /** Expected key of this device; 0 while generarLlave has not run successfully. */
    private volatile long esperada;

    private KeyGen() {
    }

    public static KeyGen get() {
        return INSTANCE;
    }

    /**
     * Derives this device's expected key. Called at every start and after each activation.
     */
    public void generarLlave(String deviceId) throws Exception {
        esperada = 0;
        if (Strings.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Sin identificador de dispositivo");
        }
        AppPref pref = AppPref.get();
        String codigo = Strings.trim(pref.codAct);
        String datos = Conf.APP_KEY + "|" + Utils.limpiarMac(deviceId) + "|" + codigo
                + "|" + pref.fecha_inicio + "|" + pref.fecha_fin;
        byte[] cifrado = new Cifrar().cifra(Cifrar.bytes(datos));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cifrado);
        long llave = 0;
        for (int i = 0; i < 8; i++) {
            llave = (llave << 8) | (hash[i] & 0xff);
        }
        llave &= Long.MAX_VALUE;
        esperada = llave == 0 ? 1 : llave;
    }

    /**
     * True only when the key stored by an activation matches this device's expected key and the
     * licence period is current. False, never an exception, when generarLlave has not run.
     */
    public boolean llave_activa() {
        long llave = esperada;
        if (llave == 0) {
            return false;
        }
        try {
            AppPref pref = AppPref.get();
            return pref.llave == llave && pref.vigente();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * True while the licence is active or the trial has not ended. The first call starts the
     * trial.
     */
    public boolean puedeProbar() {
        return llave_activa() || pruebaVigente();
    }

    private synchronized boolean pruebaVigente() {
        try {
            if (Archivo.publicFilesDir() == null) {
                return false;
            }
            long hoy = Dates.calendarWithoutTime().getTimeInMillis();
            File marca = Archivo.prueba();
            long inicio;
            long uso;
            if (!marca.exists()) {
                inicio = hoy;
                uso = -1;
            } else {
                String txt = Cifrar.descifrar(Archivo.read(marca).trim(), null);
                if (txt == null || !txt.startsWith(PREFIJO_PRUEBA)) {
                    return false;
                }
                String[] partes = txt.substring(PREFIJO_PRUEBA.length()).split(";");
                inicio = Long.parseLong(partes[0]);
                uso = Long.parseLong(partes[1]);
            }
            // Clock set back before the last recorded day of use.
            if (uso > hoy || inicio > hoy) {
                return false;
            }
            long dias = Math.round((hoy - inicio) / (double) DIA);
            if (dias >= DIAS_PRUEBA) {
                return false;
            }
            if (uso != hoy) {
                String txt = Cifrar.cifrar(PREFIJO_PRUEBA + inicio + ";" + hoy, null);
                // A trial that cannot be recorded is not granted.
                return txt != null && Archivo.write(marca, txt, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
