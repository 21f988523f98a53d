package com.belviria.movil.movilpost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.utils.Session;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Shared steps of the tests: the user session that MainMenu opens for every screen, and a local
 * SMTP server that Conf's e-mail settings point at.
 */
public final class Prueba {

    private Prueba() {}

    public static Usuario sesion(String nombre) {
        return MainMenu.abrirSesion(nombre);
    }

    public static Producto producto(String codigo, String descripcion, double precio) {
        Producto producto = new Producto();
        producto.codigo = codigo;
        producto.descripcion = descripcion;
        producto.precio = precio;
        producto.insert();
        return producto;
    }

    public static void cerrarSesion() {
        Session.put("usuario", null);
    }

    /** Starts GreenMail on a free port of 127.0.0.1; the caller stops it. */
    public static GreenMail correo() throws Exception {
        int puerto;
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        GreenMail correo = new GreenMail(new ServerSetup(puerto, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        correo.setUser("app@movilpost.test", "app@movilpost.test", "clave");
        correo.start();
        Conf conf = Conf.inst;
        conf.email_host = "127.0.0.1";
        conf.email_port = String.valueOf(puerto);
        conf.email_sport = String.valueOf(puerto + 1);
        conf.email_from = "app@movilpost.test";
        conf.email_psw = "clave";
        return correo;
    }

    /**
     * Runs the main looper until the background work has delivered: true once condicion holds,
     * false after 10 s.
     */
    public static boolean esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean())
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** The menu the screen's toolbar shows. */
    public static Menu menu(Activity act) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) act.findViewById(R.id.toolbar)).getMenu();
    }

    public static String texto(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Types the address into the e-mail dialog and accepts it. */
    public static void enviarA(String direccion) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.editText)).setText(direccion);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Text of the mail's first attached file. */
    public static String adjunto(MimeMessage mensaje) throws Exception {
        MimeMultipart partes = (MimeMultipart) mensaje.getContent();
        for (int i = 0; i < partes.getCount(); i++) {
            BodyPart parte = partes.getBodyPart(i);
            if (parte.getFileName() != null)
                return new String(parte.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new AssertionError("Sin adjunto");
    }
}
