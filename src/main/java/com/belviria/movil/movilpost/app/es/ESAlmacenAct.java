/*
 * Create-or-edit form for one Almacen record. onCreate binds the views and the floating button,
 * and onPostCreate loads the record named by the "id_almacen" extra or starts a blank one. The
 * button runs continuar, which validates the form, applies the license limit, saves, and then
 * replaces this screen with ESExistenciasAct for the same warehouse. The rompe_filas option can
 * only be edited while KeyGen reports an active key.
 */
package com.belviria.movil.movilpost.app.es;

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
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.utils.KeyGen;

import juno.util.Strings;

public class ESAlmacenAct extends AppCompatActivity {

    /**
     * Record being edited, assigned in onPostCreate either from the database or as a new Almacen,
     * and then read by isInputValid, guardar and abrirExistencias.
     */
    Almacen almacen;

    EditText editNombre;

    EditText editDesc;

    CheckBox cbRompeFilas;

    TextView txtProRompeFilas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_almacen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editNombre = findViewById(R.id.editNombre);
        editDesc = findViewById(R.id.editDesc);
        cbRompeFilas = findViewById(R.id.cbRompeFilas);
        txtProRompeFilas = findViewById(R.id.txtProRompeFilas);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A missing extra reads as 0. When no warehouse is found for the id, the form starts a new
        // Almacen in create mode. A recreated screen keeps the fields the user edited.
        long id_almacen = getIntent().getLongExtra("id_almacen", 0);
        almacen = Almacen.dao().findById(id_almacen);
        if (almacen != null) {
            if (savedInstanceState == null) {
                editNombre.setText(almacen.nombre);
                editDesc.setText(almacen.des);
                cbRompeFilas.setChecked(almacen.rompe_filas);
            }
            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            almacen = new Almacen();
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
        }

        // This check runs after the fields are filled and after saved view state is restored. So
        // without a key the checkbox ends up unchecked even for a record stored with rompe_filas
        // true, and saving then writes false.
        KeyGen keyGen = KeyGen.get();
        if(!keyGen.llave_activa()){
            txtProRompeFilas.setVisibility(View.VISIBLE);
            cbRompeFilas.setEnabled(false);
            cbRompeFilas.setChecked(false);
        }
    }

    /**
     * Copies the trimmed form values into almacen and saves it through the dao, for both new and
     * loaded records.
     */
    private void guardar(){
        almacen.nombre = editNombre.getText().toString().trim();
        almacen.des = editDesc.getText().toString().trim();
        almacen.rompe_filas = cbRompeFilas.isChecked();
        Almacen.dao().save(almacen);
    }

    /**
     * Checks run in order and stop at the first failure, marking that field with an error and
     * focusing it: first a blank name, then a name that Almacen.existe reports for this id, then a
     * blank description. Example: a name of only spaces fails the first check, and the uniqueness
     * query never runs.
     */
    private boolean isInputValid() {
        if (Strings.isBlank(editNombre.getText())) {
            editNombre.setError(getString(R.string.input_required_Field));
            editNombre.requestFocus();
            return false;
        }

        // The name is trimmed here just as guardar trims it, so " Norte " is checked as "Norte",
        // the value that would be stored.
        if (Almacen.existe(almacen.id, Strings.trim(editNombre.getText().toString()))) {
            editNombre.setError(getString(R.string.input_el_folio_ya_exite));
            editNombre.requestFocus();
            return false;
        }

        if (Strings.isBlank(editDesc.getText())) {
            editDesc.setError(getString(R.string.input_required_Field));
            editDesc.requestFocus();
            return false;
        }

        return true;
    }

    private void continuar(){
        if(isInputValid()){

            // Without an active key only the first warehouse may be created
            boolean mostrar = KeyGen.get().llave_activa();
            if(!mostrar){
                mostrar = Almacen.dao().count() == 0;
            }
            // Editing a record whose id is above 0 is never blocked; only an unsaved form can be
            // stopped. Example: with no key and one warehouse stored, a new form gives mostrar
            // false and an id of 0, so Licencia opens and nothing is saved.
            if(!mostrar && almacen.id <= 0){
                Licencia.show(this);
                return;
            }

            // Saving comes first so that abrirExistencias passes the id the record holds after
            // save.
            guardar();
            abrirExistencias();
        }
    }

    private void abrirExistencias(){
        Intent intent = new Intent(this, ESExistenciasAct.class);
        intent.putExtra("id_almacen", almacen.id);
        startActivity(intent);
        // finish removes the form, so Back from the stock screen does not return to it.
        finish();
    }

    private void abrirMenu(){
        Intent intent = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainMenu already in the task and closes the screens
        // above it, instead of stacking a new menu.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_es_almacen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_salir:
                abrirMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
