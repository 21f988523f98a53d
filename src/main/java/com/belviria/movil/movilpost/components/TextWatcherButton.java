package com.belviria.movil.movilpost.components;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Gives one floating button two roles. While the watched field has text the button saves it (save
 * icon); while the field is empty it opens the report (report icon).
 */
public class TextWatcherButton implements TextWatcher {

    public static final int ICONO_GUARDAR = android.R.drawable.ic_menu_save;
    public static final int ICONO_REPORTE = android.R.drawable.ic_menu_agenda;

    private final FloatingActionButton button;
    private boolean actionSave;

    public TextWatcherButton(FloatingActionButton button) {
        this.button = button;
        // The field starts empty, so the button starts as the report.
        button.setImageResource(ICONO_REPORTE);
    }

    public boolean isActionSave() {
        return actionSave;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean guardar = !TextUtils.isEmpty(s);
        if (guardar != actionSave) {
            actionSave = guardar;
            button.setImageResource(guardar ? ICONO_GUARDAR : ICONO_REPORTE);
        }
    }
}
