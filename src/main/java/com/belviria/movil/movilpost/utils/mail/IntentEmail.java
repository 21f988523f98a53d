/*
 * Implements Mail by handing the message to another app. Each setter writes its value into one
 * shared ACTION_SEND_MULTIPLE intent, and attachments are exported to Uris and collected. send
 * adds the Uris to the intent and opens a chooser.
 */
package com.belviria.movil.movilpost.utils.mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.belviria.movil.movilpost.utils.Archivo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IntentEmail implements Mail {
    private String[] to;
    private String subject = "";
    private final Context context;
    private final ArrayList<Uri> files = new ArrayList<>();

    private Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
        .setType("message/rfc822")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    public IntentEmail(Context context) {
        this.context = context;
    }

    @Override
    public String[] getTo() {
        return to;
    }

    @Override
    public void setTo(String... addrs) {
        to = addrs;
        intent.putExtra(Intent.EXTRA_EMAIL, addrs);
    }

    @Override
    public void setSubject(String s) {
        subject = s;
        intent.putExtra(Intent.EXTRA_SUBJECT, s);
    }

    @Override
    public void attachText(String text) {
        // The text is parsed as HTML, so markup becomes styled text in the extra.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
    }

    @Override
    public void attachFile(File file) {
        if (file.exists() && file.canRead()) {
            try {
                Uri uri = Archivo.export(file);

                // The local file is deleted once Archivo.export returns, and only its Uri is kept.
                file.delete();
                Log.d("IntentEmail export", uri.toString());
                files.add(uri);

            } catch (IOException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        } else {
            // A missing or unreadable file throws a RuntimeException, which EmailAsyncTask reports
            // as an unexpected error.
            throw new RuntimeException("Attachment Error");
        }
    }

    @Override
    public boolean send() throws Exception {
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        context.startActivity(Intent.createChooser(intent, "Send email..."));
        // Returning false makes EmailAsyncTask dismiss its snackbar instead of reporting the email
        // as sent.
        return false;
    }
}
