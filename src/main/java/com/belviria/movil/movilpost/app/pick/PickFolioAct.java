/*
 * Form for creating or editing a picking's folio and client. onPostCreate loads the picking named
 * by the "id_picking" extra, or starts a new one if none is found, and sets the subtitle to match.
 * The floating button validates the fields, saves through the DAO, opens the items screen for that
 * picking, and closes the form. The delete menu entry is hidden each time the options menu is
 * prepared.
 */
package com.belviria.movil.movilpost.app.pick;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.modelo.Picking;

import juno.util.Strings;

@SuppressWarnings("Convert2Lambda")
public class PickFolioAct extends AppCompatActivity {

    EditText editFolio;
    EditText editCliente;
    Picking picking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_folio);
        setSupportActionBar(findViewById(R.id.toolbar));

        editFolio = findViewById(R.id.editFolio);
        editCliente = findViewById(R.id.editCliente);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 0 is used when the extra is absent, and a picking that is not found means a new record.
        long id_picking = getIntent().getLongExtra("id_picking", 0L);

        picking = Picking.dao().findById(id_picking);
        if (picking != null) {
            editFolio.setText(picking.folio);
            editCliente.setText(picking.cliente);
            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            picking = new Picking();
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
        }
    }

    private void guardar() {
        // Both values are trimmed before saving, matching the trimmed folio used in the duplicate
        // check.
        picking.folio = editFolio.getText().toString().trim();
        picking.cliente = editCliente.getText().toString().trim();
        Picking.dao().save(picking);
    }

    private boolean isInputValid() {
        if (Strings.isBlank(editFolio.getText())) {
            editFolio.setError(getString(R.string.input_required_Field));
            editFolio.requestFocus();
            return false;
        } else if (Picking.existe(picking.id, Strings.trim(editFolio.getText().toString()))) {
            editFolio.setError(getString(R.string.input_el_folio_ya_exite));
            editFolio.requestFocus();
            return false;
        } else if (Strings.isBlank(editCliente.getText())) {
            editCliente.setError(getString(R.string.input_required_Field));
            editCliente.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Saves only after validation passes, so the items screen never opens for a blank or duplicate
     * folio.
     */
    private void continuar() {
        if (isInputValid()) {
            guardar();
            abrirListaPicking();
        }
    }

    private void abrirListaPicking() {
        Intent i = new Intent(this, PickItemsAct.class);
        // Passes picking.id as it stands after save.
        i.putExtra("id_picking", picking.id);
        startActivity(i);
        // Closes the form so that going back from the items screen skips it.
        finish();
    }

    private void delete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(getString(R.string.desea_eliminar_el_folio, String.valueOf(picking.folio)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    invalidateOptionsMenu();
                    Picking.dao().delete(picking);
                    picking = null;
                    editFolio.setText("");
                    editCliente.setText("");
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void abrirMenu() {
        Intent i = new Intent(getApplicationContext(), MainMenu.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main menu forward, dropping the screens
        // above it instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pick_folio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides delete on every menu preparation, so the entry handled in onOptionsItemSelected is
        // not shown.
        menu.findItem(R.id.action_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete:
                delete();
                return true;
            case R.id.action_salir:
                abrirMenu();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
