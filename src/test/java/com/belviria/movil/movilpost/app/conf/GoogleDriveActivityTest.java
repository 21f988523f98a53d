/*
 * Robolectric tests of the Google Drive sync screen against a local `DriveServidor` that serves a
 * temporary folder. `sincronizar` starts that server on a free port and points the app at it
 * through the `movilpost.drive.url` system property. It then registers an account whose auth token
 * matches the server's, opens the screen through the sync intent, answers the account chooser and
 * waits for the report. `antes` moves the default time zone away from UTC and `detener` restores
 * it, clears the property and stops the server, so each test leaves the JVM as it found it.
 */
package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.api.drive.GoogleOAuth;
import com.belviria.movil.movilpost.db.DB;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.sync.TaskSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import servidor.DriveServidor;

/**
 * Drive sync (job 6) against servidor.DriveServidor; the token comes from the AccountManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DriveServidor drive;
    /**
     * Captured when the test instance is built, before `antes` changes the default, so `detener`
     * can put the original zone back.
     */
    TimeZone zona = TimeZone.getDefault();

    @Before
    public void antes() {
        // A device outside UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        Prueba.sesion("caja1");
        AppPref pref = AppPref.get();
        pref.setDeviceId("0a1b2c3d4e5f");
        pref.guardar();
    }

    @After
    public void detener() {
        TimeZone.setDefault(zona);
        System.clearProperty("movilpost.drive.url");
        if (drive != null) drive.stop();
    }

    /** As InventFoliosAct's sync button opens it: no account yet, so the chooser comes first. */
    GoogleDriveActivity sincronizar(File datos) throws Exception {
        // The server root is the parent of `datos`, so the `LDDATA` folder appears inside it, and
        // port 0 lets the OS choose a free one.
        drive = new DriveServidor(datos.getParentFile(), "token-de-prueba", 0).start();
        System.setProperty("movilpost.drive.url", drive.url());

        Account cuenta = new Account("tienda@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(cuenta);
        // Caching the token under the `oauth2:` scope type lets AccountManager return it without
        // asking; it equals the token the server expects.
        accounts.setAuthToken(cuenta, "oauth2: " + GoogleOAuth.SCOPE, "token-de-prueba");

        Intent intent = TaskSync.newIntentSync();
        assertEquals(GoogleDriveActivity.class.getName(), intent.getComponent().getClassName());
        GoogleDriveActivity act = Robolectric.buildActivity(GoogleDriveActivity.class, intent).setup().get();
        // The account chooser is the first activity started for a result; delivering a chosen name
        // and type stands in for the user's pick.
        ShadowActivity.IntentForResult elegir = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(elegir.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, cuenta.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, cuenta.type));

        TextView txt = act.findViewById(R.id.txtInforme);
        assertTrue(Prueba.esperar(() -> txt.getText().length() > 0));
        return act;
    }

    @Test
    public void sincronizarPorDrive() throws Exception {
        File datos = tmp.newFolder("drive", "LDDATA");
        // The catalog is stored as a `.gsheet`, and the report names it without an extension.
        Files.write(new File(datos, "catalogo.gsheet").toPath(),
                "CODIGO,CODIGO_INT,DESCRIPCION,PRECIO\n7500000000011,A001,Agua natural 1 L,12.50\n7500000000028,A002,Refresco 600 ml,18.00\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(datos, "grupos.csv").toPath(), "grupo\nANAQUEL 1\nBODEGA\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(datos, "clientes.csv").toPath(),
                "CODIGO,RAZON_SOCIAL,RFC,LISTA_PRECIOS\n1,Público en general,XAXX010101000,0\n".getBytes(StandardCharsets.UTF_8));
        Producto nuevo = new Producto();
        nuevo.codigo = "7509999999999";
        nuevo.codigo_interno = "N001";
        nuevo.guardarPorCod(false);

        GoogleDriveActivity act = sincronizar(datos);
        String informe = ((TextView) act.findViewById(R.id.txtInforme)).getText().toString();

        assertTrue(informe, informe.contains("Se importo el catalogo catalogo con 2 registros."));
        assertFalse(informe, informe.contains("Error"));
        // The uploaded file replaces its entry in the list, so it is imported once.
        assertEquals(informe, 2, informe.split("Se importo el catalogo up-").length);
        assertEquals("tienda@gmail.com", ((TextView) act.findViewById(R.id.txtCuenta)).getText().toString());
        assertEquals(2, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_grupos"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_cliente"));
        String subido = new String(Files.readAllBytes(new File(datos, TaskSync.upfilename()).toPath()), StandardCharsets.UTF_8);
        assertTrue(subido, subido.contains("7509999999999,N001,"));
        assertEquals(3, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_catalogo"));
        assertEquals(1, DatabaseUtils.queryNumEntries(DB.openRead(), "tb_catalogo", "codigo = ? AND origen = ?",
                new String[]{"7509999999999", Producto.ORIGEN_LOCAL_FTP}));
    }

    @Test
    public void fechasDeDriveEnUtc() throws Exception {
        File datos = tmp.newFolder("drive", "LDDATA");
        File grupos = new File(datos, "grupos.csv");
        Files.write(grupos.toPath(), "grupo\nBODEGA\n".getBytes(StandardCharsets.UTF_8));
        // A fixed epoch time in milliseconds; the log must keep this value even though the device
        // zone is not UTC.
        grupos.setLastModified(1_700_000_000_000L);
        sincronizar(datos);

        // The sync log keeps the file's time as Drive lists it, which SyncTimer compares later.
        assertEquals(1_700_000_000_000L, TaskSync.readLogs().getLong("grupos.csv"));
    }
}
