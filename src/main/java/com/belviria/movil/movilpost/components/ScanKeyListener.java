package com.belviria.movil.movilpost.components;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.config.Conf;

/**
 * Reads the codes typed or scanned into one EditText. A scanner in keyboard mode ends each code
 * with Enter, so every Enter (key or IME action) hands the field's text to OnRead, once per
 * press.
 *
 * With Conf.scan_nativo the device's own scanner is also read through a broadcast: an intent with
 * action ACTION_SCAN and the code in EXTRA_DATA is written into the field and read the same way.
 * activarSdk/desactivarSdk start and stop that reader; it listens only while the activity is
 * resumed.
 */
public class ScanKeyListener implements View.OnKeyListener, TextView.OnEditorActionListener {

    public static final String ACTION_SCAN = "com.belviria.movil.movilpost.SCAN";
    public static final String EXTRA_DATA = "data";

    public interface OnRead {
        void onRead(String texto);
    }

    private final EditText editText;
    private final OnRead listener;
    private boolean sdkActivo = true;
    private boolean registrado;
    private boolean enFrente;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra(EXTRA_DATA);
            if (data == null) return;
            editText.setText(data.trim());
            editText.setSelection(editText.length());
            leer();
        }
    };

    private ScanKeyListener(EditText editText, OnRead listener) {
        this.editText = editText;
        this.listener = listener;
    }

    public static ScanKeyListener of(EditText editText, OnRead listener) {
        ScanKeyListener scan = new ScanKeyListener(editText, listener);
        editText.setOnKeyListener(scan);
        editText.setOnEditorActionListener(scan);
        // The scanner reader listens only while the field's activity is in front, so a screen
        // left underneath never gets the codes meant for the one on top.
        Activity activity = activityDe(editText.getContext());
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(scan.new Ciclo(activity));
        }
        return scan;
    }

    private static Activity activityDe(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        // Key down is consumed so no line break or editor action follows; the read happens on key
        // up only.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            leer();
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // An action that comes with a key event is an Enter key; only its key up reads.
        if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) leer();
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_NONE) return false;
        leer();
        return true;
    }

    private void leer() {
        listener.onRead(editText.getText().toString());
    }

    /**
     * Clears the text and the error, and puts the focus back for the next code.
     */
    public void limpiarEditText() {
        editText.setText("");
        editText.setError(null);
        editText.requestFocus();
    }

    public void activarSdk() {
        sdkActivo = true;
        actualizarReceiver();
    }

    public void desactivarSdk() {
        sdkActivo = false;
        quitarReceiver();
    }

    private void actualizarReceiver() {
        if (sdkActivo && enFrente && Conf.inst.scan_nativo) {
            ponerReceiver();
        } else {
            quitarReceiver();
        }
    }

    private void ponerReceiver() {
        if (registrado) return;
        IntentFilter filtro = new IntentFilter(ACTION_SCAN);
        Context context = editText.getContext();
        // The scanner service is another app, so the receiver must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filtro, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filtro);
        }
        registrado = true;
    }

    private void quitarReceiver() {
        if (!registrado) return;
        editText.getContext().unregisterReceiver(receiver);
        registrado = false;
    }

    /**
     * Follows the field's activity: in front between resume and pause, forgotten once destroyed.
     */
    private class Ciclo implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;

        Ciclo(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a != activity) return;
            enFrente = true;
            actualizarReceiver();
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a != activity) return;
            enFrente = false;
            quitarReceiver();
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a != activity) return;
            quitarReceiver();
            a.getApplication().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    }
}
