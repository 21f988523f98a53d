/*
 * Opens a user session and then shows a grid of tiles, one for each screen that Conf enables. On
 * create it also stores the Android id as the device id when none is stored yet, starts a local
 * database sync on a background thread, and starts the FTP sync timer. The session can come from a
 * previous session, from the typed name through entrar, or from the fixed name "admin". Each path
 * ends in mostrarMenu. The label-printing tile has no target screen; a click on it opens a format
 * chooser, which sends PRO formats to Licencia.
 */
package com.belviria.movil.movilpost.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfMenuAct;
import com.belviria.movil.movilpost.app.es.ESAlmacenesAct;
import com.belviria.movil.movilpost.app.invent.InventFoliosAct;
import com.belviria.movil.movilpost.app.pick.PickFoliosAct;
import com.belviria.movil.movilpost.app.prod.ImpMarbetesProdAct;
import com.belviria.movil.movilpost.app.prod.ProductoListAct;
import com.belviria.movil.movilpost.app.rf.RompeFoliosAct;
import com.belviria.movil.movilpost.components.list.MarbeteList;
import com.belviria.movil.movilpost.components.list.MenuList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.storage.AppPref;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.Session;
import com.belviria.movil.movilpost.utils.sync.DbLocalSync;
import com.belviria.movil.movilpost.utils.sync.SyncTimer;

import java.io.File;

import juno.util.Strings;

/**
 * Launcher. The tiles show only after a user session is open; with teclear_usr off the session
 * opens at once as the user "admin".
 */
public class MainMenu extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public static final String USUARIO_SIN_TECLEAR = "admin";

    MenuList adapter;
    GridView gridView;
    View layoutUsuario;
    EditText editUsuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        setSupportActionBar(findViewById(R.id.toolbar));

        adapter = new MenuList(this);
        gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        layoutUsuario = findViewById(R.id.layoutUsuario);
        editUsuario = findViewById(R.id.editUsuario);
        // Any editor action on the name field, such as Enter, is consumed here and signs in.
        editUsuario.setOnEditorActionListener((v, actionId, event) -> {
            entrar();
            return true;
        });
        findViewById(R.id.btnEntrar).setOnClickListener(v -> entrar());

        AppPref pref = AppPref.get();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android id is only a fallback: a device id that is already stored is never replaced,
        // and an empty Android id is never stored.
        if (Strings.isEmpty(pref.deviceId()) && Strings.isNotEmpty(androidId)) {
            pref.setDeviceId(androidId);
            pref.guardar();
        }
        // This sync runs off the UI thread so onCreate does not wait for it.
        new Thread(DbLocalSync::syncIfNecesary).start();
        SyncTimer.getAppTimer().startIfNecesary(Conf.inst.ftp_sync_min);

        // With no session and teclear_usr on, neither branch runs and the name form is left for
        // entrar.
        if (Session.has("usuario")) {
            mostrarMenu();
        } else if (!Conf.inst.teclear_usr) {
            entrarComo(USUARIO_SIN_TECLEAR);
        }
    }

    void entrar() {
        // The name is trimmed before the empty check, so a name of only spaces is rejected.
        String nombre = Strings.trim(editUsuario.getText());
        if (Strings.isEmpty(nombre)) {
            editUsuario.setError(getString(R.string.input_required_Field));
            return;
        }
        entrarComo(nombre);
    }

    /**
     * The session is set before mostrarMenu, because the title reads the user from the session.
     */
    void entrarComo(String nombre) {
        abrirSesion(nombre);
        mostrarMenu();
    }

    /**
     * A new name is inserted first, since the movement reports join tb_usuario.
     */
    public static Usuario abrirSesion(String nombre) {
        Usuario usuario = Usuario.obtenerPorUsername(nombre);
        if (usuario == null) {
            usuario = new Usuario();
            usuario.username = nombre;
            Usuario.dao().insert(usuario);
        }
        // The same Usuario object is both stored under "usuario" and returned to the caller.
        Session.put("usuario", usuario);
        return usuario;
    }

    void mostrarMenu() {
        Conf conf = Conf.inst;
        // The grid is rebuilt from scratch, so calling this again does not duplicate tiles. The
        // tiles appear in the fixed order below, skipping any that Conf turns off.
        adapter.clearItems();
        if (conf.menu_inv)
            adapter.addItem(new MenuList.GridItem(getString(R.string.inventario), R.color.colorPrimary, R.mipmap.ic_inventario, InventFoliosAct.class));
        if (conf.menu_pick)
            adapter.addItem(new MenuList.GridItem(getString(R.string.picking), R.color.colorAccent, R.mipmap.ic_picking, PickFoliosAct.class));
        if (conf.menu_rf)
            adapter.addItem(new MenuList.GridItem(getString(R.string.rompe_filas), R.color.colorRompeFilas, R.mipmap.ic_rompe_filas, RompeFoliosAct.class));
        if (conf.menu_es)
            adapter.addItem(new MenuList.GridItem(getString(R.string.menu_almacenes), R.color.colorInAccent, R.mipmap.ic_almacen, ESAlmacenesAct.class));
        if (conf.menu_consulta_p)
            adapter.addItem(new MenuList.GridItem(getString(R.string.menu_consulta_precios), R.color.colorConsultaPrecios, R.mipmap.ic_catalogo, ProductoListAct.class));
        if (conf.menu_imp_marbetes)
            adapter.addItem(new MenuList.GridItem(getString(R.string.menu_imp_marbetes), R.color.colorPrimaryDark, R.mipmap.ic_cajas, null));
        if (conf.menu_conf)
            adapter.addItem(new MenuList.GridItem(getString(R.string.menu_configuracion), R.color.colorText, R.mipmap.ic_launcher, ConfMenuAct.class));
        layoutUsuario.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        // The title reads, for example, "<app_name> - admin" when the session was opened without
        // typing a name.
        setTitle(getString(R.string.app_name) + " - " + Usuario.session().username);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuList.GridItem item = adapter.getItem(position);
        if (item.getActionClass() == null) {
            mostrarFormatos();
            return;
        }
        Intent intent = new Intent(this, item.getActionClass());
        // Only the product list gets this extra, and it is always set to false from this menu.
        if (item.getActionClass() == ProductoListAct.class)
            intent.putExtra(ProductoListAct.EXTRA_RETURN_ON_SELECT, false);
        startActivity(intent);
    }

    /**
     * Label-format chooser: a PRO format opens Licencia while no key is active.
     */
    void mostrarFormatos() {
        MarbeteList formatos = new MarbeteList(this);
        formatos.setItems(Archivo.formatos());
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_imp_marbetes)
                .setAdapter(formatos, (dialog, which) -> {
                    File formato = formatos.getItem(which);
                    // Formats that MarbeteList does not count as free go to Licencia and do not
                    // print.
                    if (!formatos.free(formato)) {
                        Licencia.show(this);
                        return;
                    }
                    Intent intent = new Intent(this, ImpMarbetesProdAct.class);
                    // The chosen format's absolute path is passed under "pathname".
                    intent.putExtra("pathname", formato.getAbsolutePath());
                    startActivity(intent);
                })
                .show();
    }
}
