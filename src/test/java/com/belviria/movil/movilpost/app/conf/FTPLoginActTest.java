/*
 * Robolectric tests of the FTP login and sync screen against an Apache FtpServer started
 * in-process for each test. `arrancar` writes seed files into a temporary home folder and
 * optionally turns on TLS with a keystore generated on the spot. It also installs an ftplet that
 * enforces encrypted data connections or simulates a full disk, registers one user with write
 * permission, and stores the bound port. `escribirLogin` fills the form with that port,
 * `sincronizar` taps the sync button, and `informe` waits for the report text. The fields
 * `server`, `home`, `port` and `lleno` are shared between `arrancar`, the ftplet and the tests,
 * and `detener` undoes the JVM-wide TLS properties and stops the server.
 */
package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.sync.SyncTimer;
import com.belviria.movil.movilpost.utils.sync.TaskSync;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * FTP sync (job 5) against an Apache FtpServer on 127.0.0.1; user "caja1" + "@tienda.example".
 */
@RunWith(RobolectricTestRunner.class)
public class FTPLoginActTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by `arrancar` and stopped in `detener`; it stays null in tests that start no server.
     */
    FtpServer server;
    /**
     * The FTP user's root folder, where the tests read the file the app uploads and rewrite files
     * between syncs.
     */
    File home;
    /**
     * Filled only after the server starts, because the listener asks for any free port.
     */
    int port;
    /**
     * Read by the ftplet on every APPE command, so it must be true before the sync runs for the
     * upload to be refused.
     */
    boolean lleno;

    @Before
    public void sesion() {
        Prueba.sesion("caja1");
        AppPref pref = AppPref.get();
        // A fixed device id keeps the upload file name from `TaskSync.upfilename()` the same on
        // every run.
        pref.setDeviceId("0a1b2c3d4e5f");
        pref.guardar();
    }

    @After
    public void detener() {
        // The trust store properties set by `arrancar` are JVM-wide, so they are cleared to keep
        // later tests from inheriting them.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        if (server != null) server.stop();
    }

    void arrancar(boolean tls, String... archivos) throws Exception {
        home = tmp.newFolder("ftp");
        // `archivos` holds name and content pairs; for example ("grupos.csv", "grupo\nBODEGA\n")
        // writes one file, and an odd count would index past the end.
        for (int i = 0; i < archivos.length; i += 2)
            Files.write(new File(home, archivos[i]).toPath(), archivos[i + 1].getBytes(StandardCharsets.UTF_8));
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the OS pick a free port, which is read back once the server is running.
        listener.setPort(0);
        if (tls) {
            // Self-signed certificate made now with the JDK's keytool; the client trusts it as the
            // device would one installed by the user.
            File ks = new File(tmp.getRoot(), "ftp.jks");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secreto", "-keypass", "secreto")
                    .redirectErrorStream(true).start();
            // A non-zero keytool exit means no keystore was written, so the test stops here
            // instead of failing later in the handshake.
            assertEquals(0, p.waitFor());
            // The client side trusts the new certificate through the JVM default trust store
            // properties.
            System.setProperty("javax.net.ssl.trustStore", ks.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "secreto");
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(ks);
            ssl.setKeystorePassword("secreto");
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.getFtplets().put("reglas", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // With TLS, as servers that require it on the data connections too.
                if (tls && request.getCommand().matches("LIST|NLST|RETR|APPE") && !session.getDataConnection().isSecure()) {
                    session.write(new DefaultFtpReply(522, "Data connections must be encrypted"));
                    return FtpletResult.SKIP;
                }
                if (lleno && request.getCommand().equals("APPE")) {
                    // A full disk: the data is received, then the transfer is refused.
                    session.write(new DefaultFtpReply(150, "Abriendo"));
                    try {
                        // The upload is read to its end and discarded, so the client finishes
                        // sending before it gets the refusal; other exceptions are wrapped to fit
                        // the ftplet signature.
                        session.getDataConnection().openConnection().transferFromClient(session, OutputStream.nullOutputStream());
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    session.getDataConnection().closeDataConnection();
                    // The 552 reply comes after the data connection is closed, so the client sees
                    // the error only as the final transfer status.
                    session.write(new DefaultFtpReply(552, "Sin espacio"));
                    return FtpletResult.SKIP;
                }
                // Every other command goes to the server's normal handling.
                return FtpletResult.DEFAULT;
            }
        });
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("caja1@tienda.example");
        user.setPassword("secreto");
        user.setHomeDirectory(home.getPath());
        // Write permission lets the app append and store its upload; without it every upload would
        // be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // The cast to `DefaultFtpServer` gives access to the listener and its actual bound port.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /** Types the login as the user does on the screen opened from ConfMenuAct. */
    FTPLoginAct escribirLogin(String pass, boolean tls) {
        // Each call builds a new activity, and the typed values overwrite anything it loaded from
        // earlier saves.
        FTPLoginAct act = Robolectric.buildActivity(FTPLoginAct.class).setup().get();
        ((EditText) act.findViewById(R.id.editIp)).setText("127.0.0.1");
        ((EditText) act.findViewById(R.id.editPuerto)).setText(String.valueOf(port));
        ((EditText) act.findViewById(R.id.editUsuario)).setText("caja1");
        ((EditText) act.findViewById(R.id.editPass)).setText(pass);
        ((android.widget.CheckBox) act.findViewById(R.id.cbTls)).setChecked(tls);
        return act;
    }

    /** Sincronizar tapped after the login; the report it shows. */
    String sincronizar(String pass, boolean tls) throws InterruptedException {
        FTPLoginAct act = escribirLogin(pass, tls);
        act.findViewById(R.id.btnSincronizar).performClick();
        return informe(act);
    }

    static String informe(FTPLoginAct act) throws InterruptedException {
        TextView txt = act.findViewById(R.id.txtInforme);
        // The report is written asynchronously; `esperar` waits until it has text, and the
        // assertion fails if it never does.
        assertTrue(Prueba.esperar(() -> txt.getText().length() > 0));
        return txt.getText().toString();
    }

    static long contar(String tabla) {
        return DatabaseUtils.queryNumEntries(DB.openRead(), tabla);
    }

    @Test
    public void sincronizarPorFtps() throws Exception {
        arrancar(true,
                "catalogo.csv", "CODIGO,CODIGO_INT,DESCRIPCION,PRECIO\n7500000000011,A001,Agua natural 1 L,12.50\n7500000000028,A002,Refresco 600 ml,18.00\n",
                "grupos.csv", "grupo\nANAQUEL 1\nBODEGA\n",
                "clientes.csv", "CODIGO,RAZON_SOCIAL,RFC,LISTA_PRECIOS\n1,Público en general,XAXX010101000,0\n");
        Producto nuevo = new Producto();
        nuevo.codigo = "7509999999999";
        nuevo.codigo_interno = "N001";
        nuevo.descripcion = "Creado en la terminal";
        // Saves a product on the device so the sync has a row to upload.
        nuevo.guardarPorCod(false);

        FTPLoginAct login = escribirLogin("secreto", true);
        // The first menu item saves the login and closes the screen, so the sync setting below now
        // names FTP.
        assertTrue(shadowOf(login).clickMenuItem(0));
        assertTrue(login.isFinishing());

        // As InventFoliosAct's sync button and SyncTimer open it.
        Intent intent = TaskSync.newIntentSync();
        assertEquals(FTPLoginAct.class.getName(), intent.getComponent().getClassName());
        // Opened from the sync intent, the screen starts the sync on its own; the report is
        // awaited without any button tap.
        FTPLoginAct act = Robolectric.buildActivity(FTPLoginAct.class, intent).setup().get();
        String informe = informe(act);

        assertTrue(informe, informe.contains("Se importo el catalogo catalogo.csv con 2 registros."));
        assertFalse(informe, informe.contains("Error"));
        assertEquals(2, contar("tb_grupos"));
        assertEquals(1, contar("tb_cliente"));
        // The local product went up in up-<device>.csv and came back from it as "Local FTP".
        String subido = new String(Files.readAllBytes(new File(home, TaskSync.upfilename()).toPath()), StandardCharsets.UTF_8);
        assertTrue(subido, subido.startsWith("CODIGO,CODIGO_INT,FECHA,USUARIO") && subido.contains("7509999999999,N001,"));
        // Three rows: the two from `catalogo.csv` plus the device product brought back from the
        // upload file.
        assertEquals(3, contar("tb_catalogo"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_catalogo", "codigo = ? AND origen = ?",
                new String[]{"7509999999999", Producto.ORIGEN_LOCAL_FTP}));
        assertEquals(0, contar("tb_catalogo_copy"));
        // The saved sync name is what `TaskSync.newIntentSync()` used above to pick this screen.
        assertEquals("ftp", act.getSharedPreferences("SyncTask", 0).getString("name", null));

        // Job 7: SyncTimer compares the server with the sync log and would reopen this screen.
        assertFalse(SyncTimer.getAppTimer().hayCambios());
        Files.write(new File(home, "grupos.csv").toPath(), "grupo\nMOSTRADOR\n".getBytes(StandardCharsets.UTF_8));
        // Moving the modification time two minutes (120,000 ms) ahead makes the server listing
        // differ from the logged time.
        new File(home, "grupos.csv").setLastModified(System.currentTimeMillis() + 120_000);
        assertTrue(SyncTimer.getAppTimer().hayCambios());
    }

    @Test
    public void ftpsConCertificadoDesconocidoNoSincroniza() throws Exception {
        arrancar(true, "catalogo.csv", "CODIGO,DESCRIPCION\n7500000000011,Agua\n");
        // The server's certificate is not among those the device trusts.
        System.clearProperty("javax.net.ssl.trustStore");
        String informe = sincronizar("secreto", true);

        assertTrue(informe, informe.startsWith("Error"));
        // A failed handshake imports nothing, so the catalog table stays empty.
        assertEquals(0, contar("tb_catalogo"));
    }

    @Test
    public void ceroALaIzquierdaSoloEnSuLongitud() throws Exception {
        // With this flag the 7-digit code 1234567 is stored as 01234567, while the 11-digit code
        // keeps its digits unchanged.
        Conf.inst.cod_agr_cero_izq_7 = true;
        arrancar(false, "catalogo.csv", "CODIGO,DESCRIPCION\n1234567,Agua\n12345678901,Refresco\n");
        String informe = sincronizar("secreto", false);

        assertTrue(informe, informe.contains("con 2 registros"));
        assertTrue(Producto.existeCodigo("01234567"));
        assertTrue(Producto.existeCodigo("12345678901"));
    }

    @Test
    public void logoSeDescargaSinCambios() throws Exception {
        String png = "\u0089PNG\r\n\u001a\n";
        arrancar(false, "logo.png", png);
        String informe = sincronizar("secreto", false);

        assertTrue(informe, informe.contains("Se importo el logo"));
        // The content is encoded as UTF-8 both when written and when read back, so equal strings
        // mean the logo file was copied unchanged.
        assertEquals(png, new String(Files.readAllBytes(Archivo.logo().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void subidaRechazadaConservaProductos() throws Exception {
        // The ftplet reads `lleno` at command time, so setting it before the server starts is
        // enough.
        lleno = true;
        arrancar(false);
        Producto nuevo = new Producto();
        nuevo.codigo = "7509999999999";
        nuevo.guardarPorCod(false);
        String informe = sincronizar("secreto", false);

        assertTrue(informe, informe.startsWith("Error"));
        // After the refused upload, the product keeps its "Local" origin instead of being marked
        // as synced.
        assertEquals(1, Producto.listarPorOrigen("Local").size());
    }

    @Test
    public void configSinLlaveNoSeAplica() throws Exception {
        arrancar(false,
                "config.properties", "formato_moneda=MXN %moneda%\n",
                "catalogo.csv", "CODIGO,DESCRIPCION\n7500000000011,Agua\n");
        String informe = sincronizar("secreto", false);

        assertTrue(informe, informe.contains("config.properties") && informe.contains("Solo disponible en la versión PRO"));
        // The currency format keeps its default, while the catalog in the same folder is still
        // imported.
        assertEquals("$ %moneda%", Conf.inst.formato_moneda);
        assertEquals(1, contar("tb_catalogo"));
    }

    @Test
    public void accesoDenegado() throws Exception {
        arrancar(false);
        // A wrong password yields exactly this report and no other text.
        assertEquals("Error: Acceso denegado.", sincronizar("otra", false));
    }

    @Test
    public void servidorVacioNoSeGuarda() {
        FTPLoginAct act = Robolectric.buildActivity(FTPLoginAct.class).setup().get();
        EditText ip = act.findViewById(R.id.editIp);
        ip.setText("");
        act.findViewById(R.id.btnSincronizar).performClick();

        assertNotNull(ip.getError());
        // With an empty server field the form shows an error and saves nothing under the
        // `FTPLogin` preferences.
        assertFalse(act.getSharedPreferences("FTPLogin", 0).contains("ip"));
    }
}
