/*
 * Creates or edits an inventory record's folio, description and group-control flag. onPostCreate
 * loads the record by the "id_inventario" extra; a found record fills the form and locks the group
 * option, while a new one takes the option's default from the settings only when the key check
 * passes, and otherwise shows a notice and disables it. The floating button validates, saves,
 * opens the groups screen for the record and closes this form.
 */
package com.belviria.movil.movilpost.app.invent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.utils.KeyGen;

import juno.util.Strings;

public class InventFolioAct extends AppCompatActivity {

    EditText editFolio, editDescripcion;
    CheckBox cbCtrlGrupos;
    TextView txtProCtrlGrupos;
    Inventario inventario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_folio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        editFolio = findViewById(R.id.editFolio);
        editDescripcion = findViewById(R.id.editDescripcion);
        cbCtrlGrupos = findViewById(R.id.cbCtrlGrupos);
        txtProCtrlGrupos = findViewById(R.id.txtProCtrlGrupos);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id_inventario = getIntent().getLongExtra("id_inventario", 0);
        // An absent extra gives id 0; a null result means a new record is being created.
        inventario = Inventario.dao.find(id_inventario);
        if (inventario != null) {
            editFolio.setText(inventario.folio);
            editDescripcion.setText(inventario.descripcion);
            cbCtrlGrupos.setChecked(inventario.ctrl_grupo);
            // Group control cannot be changed on an existing inventory.
            cbCtrlGrupos.setEnabled(false);
            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            inventario = new Inventario();
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
            if (KeyGen.get().llave_activa()) {
                Conf inst = Conf.inst;
                cbCtrlGrupos.setChecked(inst.inv_ctrl_grupos);
            } else {
                // Without an active key the notice is shown and the option stays unchecked and
                // locked.
                txtProCtrlGrupos.setVisibility(View.VISIBLE);
                cbCtrlGrupos.setEnabled(false);
            }
        }
    }

    private void guardar() {
        inventario.folio = editFolio.getText().toString().trim();
        inventario.descripcion = editDescripcion.getText().toString().trim();
        inventario.ctrl_grupo = cbCtrlGrupos.isChecked();
        // abrirListaInventario reads inventario.id right after this save to open the groups
        // screen.
        inventario.save();
    }

    private boolean isInputValid() {
        if (Strings.isBlank(editFolio.getText())) {
            editFolio.setError(getString(R.string.input_required_Field));
            editFolio.requestFocus();
            return false;
        }
        // The record's own id is passed so that editing does not flag its own folio; the folio is
        // trimmed just as guardar trims it.
        if (Inventario.existe(inventario.id, Strings.trim(editFolio.getText().toString()))) {
            editFolio.setError(getString(R.string.input_el_folio_ya_exite));
            editFolio.requestFocus();
            return false;
        }
        if (Strings.isBlank(editDescripcion.getText())) {
            editDescripcion.setError(getString(R.string.input_required_Field));
            editDescripcion.requestFocus();
            return false;
        }
        return true;
    }

    private void continuar() {
        if (isInputValid()) {
            guardar();
            abrirListaInventario();
        }
    }

    private void abrirListaInventario() {
        Intent intent = new Intent(this, InventGruposAct.class);
        intent.putExtra("id_inventario", inventario.id);
        startActivity(intent);
        // Finishing means back from the groups screen does not return to this form.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; only the up arrow is shown, and onOptionsItemSelected treats it as
        // close.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
