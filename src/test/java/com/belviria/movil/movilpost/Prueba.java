package com.belviria.movil.movilpost;

import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.utils.Session;

/**
 * Shared steps of the tests: the user session that MainMenu opens for every screen.
 */
public final class Prueba {

    private Prueba() {}

    public static Usuario sesion(String nombre) {
        Usuario usuario = Usuario.obtenerPorUsername(nombre);
        if (usuario == null) {
            usuario = new Usuario();
            usuario.username = nombre;
            Usuario.dao().insert(usuario);
        }
        Session.put("usuario", usuario);
        return usuario;
    }

    public static void cerrarSesion() {
        Session.put("usuario", null);
    }
}
