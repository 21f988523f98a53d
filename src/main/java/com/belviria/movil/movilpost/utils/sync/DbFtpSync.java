/*
 * Syncs catalog files with an FTP or FTPS server whose address, port and login come from the
 * FTPLogin preferences. open connects, logs in and switches to binary transfers, with TLS on data
 * connections for FTPS. readFiles lists the working directory, and inputStream opens a retrieval
 * stream that leaves a pending transfer for complet to finish. upload appends local products as
 * CSV to the upload file, writing the header only for a new file. Local products are deleted only
 * after the server confirms the transfer. close logs out and disconnects, ignoring errors.
 */
package com.belviria.movil.movilpost.utils.sync;

import android.content.SharedPreferences;
import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.modelo.Producto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class DbFtpSync extends DbSync {
    private final static String TAG=DbFtpSync.class.getSimpleName();
    private final static Charset ENCODING = Charset.forName("UTF-8");
    public final static String IP_DEFAULT = "ftp.tienda.example", DOMINIO_DEFAULT = "@tienda.example";
    public final static int PUERTO_DEFAULT = 21;
    public final FTPClient client;
    public String _ip;
    public int _puerto;
    public String _usuario;
    public String _pass;

    public DbFtpSync() {
        super();
        final SharedPreferences sPref = App.getSharedPreferences("FTPLogin");
        _ip = sPref.getString("ip", IP_DEFAULT);
        _puerto = sPref.getInt("puerto", PUERTO_DEFAULT);
        _usuario = sPref.getString("usuario", "") + sPref.getString("usuario_dom", DOMINIO_DEFAULT);
        _pass = sPref.getString("pass", "");
        final boolean ftps = sPref.getBoolean("tls", false);
        // Plain or TLS is fixed when the object is built, so a changed tls preference needs a new
        // instance.
        client = ftps ? new FTPSClient() : new FTPClient();
        if (ftps) {
            // The platform's trust store and host name check.
            ((FTPSClient) client).setTrustManager(null);
            ((FTPSClient) client).setEndpointCheckingEnabled(true);
        }
    }

    @Override
    public void open() throws IOException {
        msg("Conectando a '" + _ip + "':" + _puerto);
        // Connection attempts give up after 14000 ms.
        client.setConnectTimeout(14000);
        client.setControlEncoding("UTF-8");
        client.setAutodetectUTF8(true);
        client.connect(_ip, _puerto);
        // Passive mode is set after connect because the commons-net client resets the data
        // connection mode on connecting; the type after login, since servers refuse it before.
        client.enterLocalPassiveMode();
        msg("Validando a '" + _usuario + "'");
        // A rejected login throws while the socket is still connected; close then logs out and
        // disconnects it.
        if (!client.login(_usuario, _pass)) {
            throw new IOException("Acceso denegado.");
        }
        client.setFileType(FTP.BINARY_FILE_TYPE);
        if (client instanceof FTPSClient) {
            // Data connections go over TLS too.
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
    }

    @Override
    public void close() {
        // Logout and disconnect failures are swallowed so disconnect is still tried after a failed
        // logout; nothing is done when not connected.
        if (client.isConnected()) {
            try {
                client.logout();
            } catch (Exception ex) {

            }
            try {
                client.disconnect();
            } catch (Exception ex) {

            }
        }
    }

    @Override
    protected void complet() {
        // Finishes the transfer left open by a retrieval stream.
        completCommand();
    }

    @Override
    public InputStream inputStream(FileSync file) throws IOException {
        return openReadSocket(file.name);
    }

    @Override
    public void readFiles() throws Exception {
        Log.d(TAG, "readFiles");
        clear();
        // Lists the server's current working directory, after clear has emptied the previous list.
        final FTPFile[] list = client.listFiles();
        for (FTPFile file : list) {
            add(new FileSync(file));
        }
    }

    @Override
    protected void upload() throws Exception {
        Log.d(TAG, "upload");
        final List<Producto> stock = Producto.listarPorOrigen("Local");
        if (stock.isEmpty()) {
            return;
        }
        String filename = TaskSync.upfilename();
        // Checked before opening the stream, because appending to a missing name creates the file;
        // this decides whether the header is written.
        boolean append = hasFile(filename);
        try (OutputStream out = client.appendFileStream(filename)) {
            final CSVPrinter printer = new CSVPrinter(new PrintWriter(out), CSVFormat.DEFAULT);
            if (!append) {
                Producto.append_header_csv(printer);
            }
            Producto.append_records_csv(printer, stock);
            printer.flush();
        } finally {
            msg("Completando escritura");
        }
        // Runs after the try has closed the stream, which commons-net requires before completing
        // the command. Local products are deleted only once the server confirms the transfer.
        if (!completCommand()) {
            throw new IOException("No se pudo completar la escritura de '" + filename + "'");
        }
        Producto.eliminarTodoLocal();
    }

    /**
     * The caller must close the returned stream and then complete the pending command before
     * sending other commands.
     */
    public InputStream openReadSocket(String file) throws IOException {
        msg("Leyendo '" + file + "'");
        return client.retrieveFileStream(file);
    }

    private boolean completCommand() {
        // Returns the server's confirmation of the transfer; a failure is rethrown unchecked
        // unless the task was cancelled, in which case it returns false.
        try {
            return client.completePendingCommand();
        } catch (Exception ex) {
            if (!isCancelled()) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
        return false;
    }

    private void descargarArchivo(String file, File root) throws IOException {
        final File dest = new File(root, file);
        try (FileOutputStream fout = new FileOutputStream(dest)) {
            msg("Descargando '" + file + "' en '" + root + "'");
            client.retrieveFile(file, fout);
            if (!dest.exists()) {
                throw new IOException("No se pudo guardar '" + dest + "'");
            }
        }
    }

    private boolean hasFile(String filename) throws IOException {
        // Exact, case-sensitive name match against the working directory listing.
        for (String file : client.listNames()) {
            if (file.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String name() {
        return "ftp";
    }
}
