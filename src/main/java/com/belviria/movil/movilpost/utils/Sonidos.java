package com.belviria.movil.movilpost.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Feedback tones. Whether they sound is kept in preferences, so it survives restarts; while
 * disabled every tone does nothing.
 */
public final class Sonidos {

    private static final String TAG = Sonidos.class.getSimpleName();
    private static final String PREF = "Sonidos";
    private static final String KEY_ENABLE = "enable";

    private static Sonidos sonidos;

    private final SharedPreferences pref;
    private ToneGenerator tono;
    private boolean enable;

    private Sonidos(Context context) {
        pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        enable = pref.getBoolean(KEY_ENABLE, true);
        try {
            tono = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            // Without audio the app still works, only silently.
            Log.e(TAG, "No se pudo crear el generador de tonos", e);
        }
    }

    public static void init(Context context) {
        sonidos = new Sonidos(context.getApplicationContext());
    }

    public static Sonidos getSonidos() {
        return sonidos;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        pref.edit().putBoolean(KEY_ENABLE, enable).apply();
    }

    /**
     * Beep for one item completed.
     */
    public void shortTone() {
        play(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /**
     * Alert for an invalid code or an exceeded quantity.
     */
    public void warning() {
        play(ToneGenerator.TONE_SUP_ERROR, 500);
    }

    /**
     * Sound for a whole picking completed.
     */
    public void finishTone() {
        play(ToneGenerator.TONE_CDMA_CONFIRM, 600);
    }

    private void play(int tipo, int duracionMs) {
        if (!enable || tono == null) return;
        tono.startTone(tipo, duracionMs);
    }
}
