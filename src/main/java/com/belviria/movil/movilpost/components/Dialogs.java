package com.belviria.movil.movilpost.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Shows dialogs only while the activity is alive, and builds a small input dialog with OK and
 * Cancel.
 */
public class Dialogs {

    public interface OnClickListener {
        /**
         * aceptar is true for OK and false for Cancel or Back.
         */
        void onClick(Dialogs dialogs, boolean aceptar);
    }

    private final Activity activity;
    private CharSequence title;
    private EditText input;
    private OnClickListener listener;

    public Dialogs(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog is not shown while the activity is finishing or destroyed, because showing it on
     * a closing window fails.
     */
    public static void show(Activity activity, Dialog dialog) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialog.show();
    }

    public Dialogs title(CharSequence title) {
        this.title = title;
        return this;
    }

    /**
     * Adds a password field holding initial.
     */
    public Dialogs inputPsw(String initial) {
        input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        input.setText(initial);
        return this;
    }

    public Dialogs onClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The typed text, or an empty string without an input field.
     */
    public String getInputStr() {
        return input == null ? "" : input.getText().toString();
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> responder(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> responder(false))
                .setOnCancelListener(dialog -> responder(false));
        if (input != null) {
            int margen = (int) (20 * activity.getResources().getDisplayMetrics().density);
            FrameLayout contenedor = new FrameLayout(activity);
            contenedor.setPadding(margen, margen / 2, margen, 0);
            contenedor.addView(input);
            builder.setView(contenedor);
        }
        AlertDialog dialog = builder.create();
        show(activity, dialog);
        return dialog;
    }

    private void responder(boolean aceptar) {
        if (listener != null) listener.onClick(this, aceptar);
    }
}
