/*
 * Robolectric tests for the settings menu screen: the sound, concept and scanner toggles, closing
 * without a session, redirects to Licencia for an expired trial and for entries that need a key,
 * and the hidden database export to a file and by mail. Each test builds the activity through
 * `abrir` and drives it only through the list. `tocar` clicks a child entry by id and `tocarGrupo`
 * clicks a group header by title. `setUp` reloads the shared `Conf.inst` settings and opens a
 * session first, so the order is always settings, session, then activity.
 */
package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.list.ConfExpandableList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.Cifrar;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Sonidos;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import juno.util.Dates;

/**
 * Jobs 38 and 42: the general settings, the entries behind the key, and the hidden database
 * export.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfMenuActTest {

    @Before
    public void setUp() {
        // Re-reads the shared settings instance, so each test starts from stored values rather
        // than whatever the singleton held in memory.
        Conf.inst.leer();
        Prueba.sesion("ana");
    }

    static ConfMenuAct abrir() {
        // `setup()` drives the activity through create, start and resume, so the menu list is
        // built and filled before any tap.
        return Robolectric.buildActivity(ConfMenuAct.class).setup().get();
    }

    /** Taps the entry with this id as the user does; false when the screen does not show it. */
    static boolean tocar(ConfMenuAct act, int id) {
        ExpandableListView lista = act.findViewById(R.id.listView);
        ExpandableListAdapter adapter = lista.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Every child in the adapter is assumed to be a `ConfExpandableList.Child`; any
                // other type would throw here.
                if (((ConfExpandableList.Child) adapter.getChild(g, c)).getId() != id)
                    continue;
                // `performItemClick` on an `ExpandableListView` takes a flat list position, so the
                // group and child indexes are packed and then flattened.
                int pos = lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                // A fresh row view is built from the adapter because the click needs a view and no
                // recycled row is passed in.
                View fila = adapter.getChildView(g, c, false, null, lista);
                lista.performItemClick(fila, pos, adapter.getChildId(g, c));
                // Runs the work the click posted to the main thread, such as toasts and dialogs,
                // so the caller can assert on it right away.
                ShadowLooper.idleMainLooper();
                return true;
            }
        }
        // No group holds a child with this id; the tests use this to check that an entry is
        // hidden.
        return false;
    }

    static void tocarGrupo(ConfMenuAct act, String titulo) {
        ExpandableListView lista = act.findViewById(R.id.listView);
        ExpandableListAdapter adapter = lista.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((ConfExpandableList.Group) adapter.getGroup(g)).getTitle().toString().equals(titulo)) {
                int pos = lista.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                // A group header is clicked with no view and with the group index as its id.
                lista.performItemClick(null, pos, g);
                return;
            }
        }
        // Fails the test at once rather than tapping nothing silently.
        throw new AssertionError("Sin grupo " + titulo);
    }

    /** Eight taps on "Catálogos" unlock the developer mode; then its group is opened. */
    static void modoProgramador(ConfMenuAct act) {
        for (int i = 0; i < 8; i++)
            tocarGrupo(act, "Catálogos");
        // Opening this group exposes the developer entries 1000 and 1001 that the export tests
        // tap.
        tocarGrupo(act, "Base de datos");
    }

    @Test
    public void ajustesGenerales() {
        ConfMenuAct act = abrir();
        // Sounds start enabled, so the first tap on entry 1 must turn them off.
        assertTrue(Sonidos.getSonidos().isEnable());

        tocar(act, 1);
        assertEquals("Sonidos desactivados", ShadowToast.getTextOfLatestToast());
        // Sonidos is initialised again from the application before the check, so the disabled
        // state has to hold after that.
        Sonidos.init(RuntimeEnvironment.getApplication());
        assertFalse(Sonidos.getSonidos().isEnable());

        tocar(act, 3);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 3 opens a single-choice list: position 1 is picked and OK stores
        // `Conf.CONCEPTOS[1]`.
        dialogo.getListView().performItemClick(null, 1, 1);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancel keeps the stored choice.
        tocar(act, 3);
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is picked this time, but the negative button follows, so the assertion below
        // still expects index 1.
        dialogo.getListView().performItemClick(null, 2, 2);
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Conf.CONCEPTOS[1], Conf.inst.concepto);

        // The native scanner is on by default; the tap turns it off and stores the settings.
        assertTrue(Conf.inst.scan_nativo);
        tocar(act, 4);
        // Reloading from storage proves that both the scanner flag and the earlier concept choice
        // were saved, not only changed in memory.
        Conf.inst.leer();
        assertFalse(Conf.inst.scan_nativo);
        assertEquals(Conf.CONCEPTOS[1], Conf.inst.concepto);
    }

    @Test
    public void sinSesionSeCierra() {
        Prueba.cerrarSesion();
        // With no open session, the activity finishes during setup.
        assertTrue(abrir().isFinishing());
    }

    @Test
    public void pruebaVencidaAbreLicencia() throws Exception {
        // The trial marker as KeyGen writes it, for a trial started 20 days ago and used yesterday.
        long hoy = Dates.calendarWithoutTime().getTimeInMillis();
        // One day in milliseconds is 86,400,000, so the marker records a start 20 days before
        // today and a last use 1 day before.
        long dia = 24L * 60 * 60 * 1000;
        Archivo.write(Archivo.prueba(), Cifrar.cifrar("@_#" + (hoy - 20 * dia) + ";" + (hoy - dia), null), false);
        try {
            // Checks the precondition that KeyGen now reports the trial as over, before the screen
            // is opened.
            assertFalse(KeyGen.get().puedeProbar());
            ConfMenuAct act = abrir();
            assertTrue(act.isFinishing());
            assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Removes the marker so later tests see no trial file.
            Archivo.prueba().delete();
        }
    }

    @Test
    public void entradasDeLaLlaveAbrenLicencia() {
        ConfMenuAct act = abrir();
        // Entries 11, 21, 23 and 31 show without a key; `getNextStartedActivity` consumes each
        // intent, so every pass checks only its own tap.
        for (int id : new int[]{11, 21, 23, 31}) {
            assertTrue(tocar(act, id));
            assertEquals(Licencia.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
        // The editors are listed only with a key.
        for (int id : new int[]{10, 20, 22, 30})
            assertFalse(tocar(act, id));
        // The hidden entries return false without any click, so no intent is left queued after the
        // first loop.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void exportarBaseDeDatos() throws Exception {
        ConfMenuAct act = abrir();
        modoProgramador(act);
        assertTrue(Conf.inst.modo_programador);

        // Entry 1001 copies the database into the public files folder under `databases/pos.db`.
        assertTrue(tocar(act, 1001));
        assertEquals("DB Exported!", ShadowToast.getTextOfLatestToast());
        File copia = new File(Archivo.publicFilesDir(), "databases/pos.db");
        // The copy is opened read-only and holds the session user set in `setUp`;
        // try-with-resources closes the cursor and then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copia.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT usuario FROM tb_usuario", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ana", c.getString(0));
        }

        GreenMail correo = Prueba.correo();
        try {
            assertTrue(tocar(act, 1000));
            // Supplies the recipient for the send started by entry 1000; the mail is awaited below
            // with `esperar`.
            Prueba.enviarA("dev@movilpost.test");
            assertTrue(Prueba.esperar(() -> correo.getReceivedMessages().length == 1));
            MimeMessage mensaje = correo.getReceivedMessages()[0];
            assertTrue(mensaje.getSubject().startsWith("Base de datos => "));
            Multipart partes = (Multipart) mensaje.getContent();
            Part adjunto = null;
            for (int i = 0; i < partes.getCount(); i++)
                if ("pos.db".equals(partes.getBodyPart(i).getFileName()))
                    adjunto = partes.getBodyPart(i);
            assertNotNull(adjunto);
            // A SQLite file starts with the text "SQLite format 3" followed by a zero byte, so
            // these 15 bytes identify the attachment as a database.
            byte[] cabecera = new byte[15];
            adjunto.getInputStream().read(cabecera);
            assertEquals("SQLite format 3", new String(cabecera, "US-ASCII"));
        } finally {
            // Stops the mail server even when an assertion fails.
            correo.stop();
        }
    }

    @Test
    public void exportarSinPermisoDeEscritura() throws Exception {
        // The export folder cannot be made: its name links to a path under a plain file.
        File bloqueo = new File(Archivo.publicFilesDir(), "bloqueo");
        File destino = new File(Archivo.publicFilesDir(), "databases");
        assertTrue(bloqueo.createNewFile());
        // `databases` becomes a link into `bloqueo/databases`, and since `bloqueo` is a regular
        // file, creating that folder fails.
        Files.createSymbolicLink(destino.toPath(), new File(bloqueo, "databases").toPath());
        try {
            ConfMenuAct act = abrir();
            modoProgramador(act);

            assertTrue(tocar(act, 1001));
            AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
            // The failure is shown as a dialog titled with the exception name rather than as a
            // toast.
            assertEquals("IOException", shadowOf(dialogo).getTitle().toString());
            assertEquals("No tiene permisos de escritura.", shadowOf(dialogo).getMessage().toString());
        } finally {
            // The link is deleted before its target file; deleting a symbolic link removes only
            // the link.
            destino.delete();
            bloqueo.delete();
        }
    }
}
