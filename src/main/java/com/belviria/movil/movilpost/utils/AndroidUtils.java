/*
 * Small static helpers for views, the soft keyboard, toasts, the clipboard, vibration and MIME
 * lookups. System services come from App.getService and toasts use App.getApp, so callers never
 * pass a Context. The methods share no state and can be called in any order.
 */
package com.belviria.movil.movilpost.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.belviria.movil.movilpost.App;

@SuppressWarnings("unused")
public final class AndroidUtils {

    /**
     * Private constructor keeps the class from being instantiated; every member is static.
     */
    private AndroidUtils() {}


    /**
     * Habilita o deshabilita la vista y, si es un grupo, todos sus widgets hijos
     * (al igual que los botones u otros widgets de entrada).
     *
     * @param habilitado estado que se aplica a la vista y a sus hijos.
     */
    public static void habilitarVista(View view, boolean habilitado) {
        view.setEnabled(habilitado);
        if (view instanceof ViewGroup) {
            ViewGroup grupo = ((ViewGroup)view);
            for (int i = 0; i < grupo.getChildCount(); i++) {
                // Recursion reaches nested groups at any depth, so disabling a layout also
                // disables the buttons inside its inner containers.
                habilitarVista(grupo.getChildAt(i), habilitado);
            }
        }
    }

    public static void ocultarTecladoVirtual(View view) {
        InputMethodManager imm = App.getService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view only supplies the window token; with flags 0 the keyboard is hidden
            // whichever way it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void mostrarTecladoVirtual(View view) {
        InputMethodManager imm = App.getService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first because the input method is asked to show the keyboard for
            // this particular view.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    public static void showLongToast(CharSequence mensaje) {
        Toast toast = Toast.makeText(App.getApp(), mensaje, Toast.LENGTH_LONG);
        // All four toast helpers place the toast at the top of the screen, 5 pixels down, and
        // differ only in duration and in taking text or a string resource id.
        toast.setGravity(Gravity.TOP, 0, 5);
        toast.show();
    }

    public static void showLongToast(int mensaje) {
        Toast toast = Toast.makeText(App.getApp(), mensaje, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 5);
        toast.show();
    }

    public static void showShortToast(CharSequence mensaje) {
        Toast toast = Toast.makeText(App.getApp(), mensaje, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 5);
        toast.show();
    }

    public static void showShortToast(int mensaje) {
        Toast toast = Toast.makeText(App.getApp(), mensaje, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 5);
        toast.show();
    }

    public static void copiarEnPortapapeles(CharSequence text) {
        ((ClipboardManager) App.getService(Context.CLIPBOARD_SERVICE)).setText(text);
        // The copied text is echoed back in a short toast as confirmation.
        showShortToast(text);
    }

    public static void vibrar(long milliseconds) {
        Vibrator v = App.getService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // Cancelling first makes a new call replace any vibration still running instead of
            // waiting behind it.
            v.cancel();
            v.vibrate(milliseconds);
        }
    }

    public static String getMimeType(String url) {
        // Returns null when the platform map knows no MIME type for the URL's extension;
        // Archivo.getMimeType does the same lookup from a file path instead.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = null;
        if(ext != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mime;
    }

}
