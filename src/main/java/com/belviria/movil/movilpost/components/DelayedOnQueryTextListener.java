package com.belviria.movil.movilpost.components;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

/**
 * Search listener that waits until typing pauses before asking for the query. Each change
 * cancels the pending one. A submit (Enter or scanner suffix) is delivered at once with true.
 * Both callbacks arrive on the main thread.
 */
public abstract class DelayedOnQueryTextListener implements SearchView.OnQueryTextListener {

    /**
     * Pause in milliseconds after the last change before the query is delivered.
     */
    public static final long DELAY = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendiente;

    /**
     * Called at once on every change or submit, before the delayed callback.
     */
    public abstract void onLoad(String newText);

    /**
     * submit is false after a pause in typing and true when the query was submitted.
     */
    public abstract void onDelayedQueryTextChange(String text, boolean submit);

    @Override
    public boolean onQueryTextChange(final String newText) {
        cancelar();
        onLoad(newText);
        pendiente = () -> {
            pendiente = null;
            onDelayedQueryTextChange(newText, false);
        };
        handler.postDelayed(pendiente, DELAY);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submit replaces any change still waiting, so the query is not delivered twice.
        cancelar();
        onLoad(query);
        onDelayedQueryTextChange(query, true);
        return true;
    }

    private void cancelar() {
        if (pendiente != null) {
            handler.removeCallbacks(pendiente);
            pendiente = null;
        }
    }
}
