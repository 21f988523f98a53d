/*
 * Describes one remote file, taken from an FTP listing, a Google Drive entry or given fields, and
 * carries the result of importing it. The sync code sets type, plus descr on success or error on
 * failure. append and the static toString turn these into HTML for the sync report shown to the
 * user.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.text.Html;
import android.text.Spanned;

import com.belviria.movil.movilpost.api.drive.GoogleDrive;
import com.belviria.movil.movilpost.utils.Archivo;

import java.util.List;

import juno.util.Strings;

import org.apache.commons.net.ftp.FTPFile;

public class FileSync {
    private static final String TAG = FileSync.class.getSimpleName();

    public final String id;
    public final String name;
    public final long timestamp;
    public final String mimeType;
    public final String ext;

    public FileSync(String id, String name, long timestamp, String mimeType, String ext) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
        this.ext = ext;
    }

    /**
     * The FTP name serves as both id and name, and mimeType is empty, so DbSync classifies these
     * files by extension alone.
     */
    public FileSync(FTPFile ff) {
        this.id = ff.getName();
        this.name = ff.getName();
        this.timestamp = ff.getTimestamp().getTimeInMillis();
        this.mimeType = "";
        this.ext = Archivo.ext(ff.getName());
    }

    public FileSync(GoogleDrive.File file) {
        this.id = file.id;
        this.name = file.name;
        this.timestamp = file.modifiedTime.getTime();
        this.mimeType = file.mimeType;
        this.ext = file.fileExtension;
    }

    /**
     * Report fields that the import step fills after construction; they start null.
     */
    public String type;
    public String descr;
    public String error;

    /**
     * The exception message is appended to the text, so a null message shows as "null".
     */
    public void setError(String msg, Exception e) {error = "Error: " + msg + " " + e.getMessage();}

    public void setDesc(String desc) {this.descr = "Detalles: " + desc;}

    /**
     * The type line is written only when type is not empty; when error is set it is shown in red
     * and descr is skipped, otherwise descr is shown in green.
     */
    public void append(StringBuilder sb) {
        if (Strings.isNotEmpty(type)) sb.append("<font color='#273746'>").append(type).append("</font>").append("<br>");
        if (error != null) sb.append("<font color='#C70039'>").append(error).append("</font>");
        else sb.append("<font color='#138D75'>").append(descr).append("</font>");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb);
        return sb.toString();
    }

    /**
     * Builds one report with a title and each file's block separated by blank lines, then parses
     * the HTML into a Spanned for display.
     */
    public static Spanned toString(List<FileSync> files) {
        StringBuilder sb = new StringBuilder();
        sb.append("<h3>").append("Informe de sincronización").append("</h3><br>");
        for (int i = 0; i < files.size(); i++) {
            if(i > 0) sb.append("<br><br>");
            files.get(i).append(sb);
        }

        return Html.fromHtml(sb.toString());
    }

    /**
     * Sets only error, so the report shows this file in red; the file itself is not imported.
     */
    public static FileSync solofree(FileSync f) {
        f.error = "Se detectó el archivo <strong>" + f.name + "</strong> <br/> Solo disponible en la versión PRO";
        return f;
    }
}
