/*
 * Sends an email in the background while a persistent snackbar reports progress. Callers fill
 * adjuntados and call execute, which shows the snackbar before background work starts.
 * doInBackground generates each valid attachment, adds it to the Mail and calls send. The result
 * comes back through onResponse or onFailure, which replace the snackbar text and, where there is
 * detail, add an OK action that opens a dialog with it.
 */
package com.belviria.movil.movilpost.utils.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.belviria.movil.movilpost.components.InputDialogMail;
import com.belviria.movil.movilpost.utils.Archivo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import juno.concurrent.AbstractAsync;
import juno.util.Collect;

public class EmailAsyncTask extends AbstractAsync<Boolean> {
    public static final String TAG = EmailAsyncTask.class.getSimpleName();
    /**
     * Attachment source whose files are generated only at send time; entries whose isValid returns
     * false are skipped.
     */
    public interface Adjuntar {
        boolean isValid();
        File generarArchivo() throws IOException;
    }
    public final List<Adjuntar> adjuntados = new ArrayList<>();
    public final Activity activity;
    public final Snackbar snackbar;
    public final Mail mail;

    public EmailAsyncTask(Activity act, View view, Mail mail) {
        activity = act;
        // The indefinite duration keeps the snackbar up until onResponse dismisses it or the user
        // acts on it. Its text starts empty and is filled by msg and onMsg.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        this.mail = mail;
    }

    public EmailAsyncTask(Activity act, View view) {
        this(act, view, SMTPMail.notificaciones());
    }

    public EmailAsyncTask(Activity act) {
        this(act, act.findViewById(android.R.id.content));
    }

    public void msg(final String header) {
        // Background code goes through delivery to update the snackbar, while onFailure and
        // onResponse call onMsg directly.
        delivery(() -> onMsg(header));
    }

    public void msg(final String header, final String detalle) {
        delivery(() -> onMsg(header, detalle));
    }

    protected void onMsg(String header) {
        snackbar.setText(header);
    }

    protected void onMsg(String header, final String detalle) {
        snackbar.setText(header);
        snackbar.setAction(android.R.string.ok, (View view) ->
                new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(header)
                .setMessage(detalle)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                     dialog.dismiss();
                }).create().show()
        );
    }

    @Override
    public void execute() {
        snackbar.show();
        super.execute();
    }

    @Override
    public Boolean doInBackground() throws Exception {
        msg("Generando Archivo(s)...");

        for (Adjuntar adjunto : adjuntados) {
            if (adjunto.isValid()) {
                // An IOException from generarArchivo stops the loop before send is called, and the
                // task ends in onFailure.
                mail.attachFile(adjunto.generarArchivo());
            }
        }

        msg("Enviando email...");
        return mail.send();
    }

    @Override
    public void onFailure(Exception ex) {
        // AuthenticationFailedException extends MessagingException, so it must be tested first or
        // it would get the generic "not sent" message.
        if (ex instanceof AuthenticationFailedException) {
            Log.e(TAG, ex.getMessage(), ex);
            onMsg("Autenticación fallida.", ex.getMessage());

        } else if (ex instanceof MessagingException) {
            Log.e(TAG, ex.getMessage(), ex);
            onMsg("Email no enviado.", ex.getMessage());

        } else {
            Log.e(TAG, ex.getMessage(), ex);
            onMsg("Se produjo un error inesperado.", ex.getMessage());
        }
    }

    @Override
    public void onResponse(Boolean enviado) throws Exception {
        // IntentEmail.send always returns false, so that path lands here and just dismisses the
        // snackbar.
        if (enviado) {
            onMsg("Email enviado.", Collect.join(mail.getTo()));

        } else {
            snackbar.dismiss();
        }

        // Temporary files are removed on this path only; onFailure leaves them in place.
        Archivo.eliminarTemporales();
    }

    public void showDialog() {
        InputDialogMail input = new InputDialogMail(activity, this);
        input.showDialog();
    }
}
