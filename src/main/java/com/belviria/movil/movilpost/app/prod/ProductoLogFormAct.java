package com.belviria.movil.movilpost.app.prod;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Formatter;

import juno.util.Strings;

/**
 * Create/edit form for a catalogue product. A new product keeps the Local / No Válido defaults,
 * so the next sync uploads it. The saved code goes back to the caller.
 */
public class ProductoLogFormAct extends AppCompatActivity {

    EditText editCodigo, editCodigoInt, editDescripcion, editPrecio, editOferta,
            editUnidad, editUbicacion, editObservacion;
    CheckBox chkCtrlSerie;
    Producto producto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_producto_log_form);
        setSupportActionBar(findViewById(R.id.toolbar));

        editCodigo = findViewById(R.id.editCodigo);
        editCodigoInt = findViewById(R.id.editCodigoInt);
        editDescripcion = findViewById(R.id.editDescripcion);
        editPrecio = findViewById(R.id.editPrecio);
        editOferta = findViewById(R.id.editOferta);
        editUnidad = findViewById(R.id.editUnidad);
        editUbicacion = findViewById(R.id.editUbicacion);
        editObservacion = findViewById(R.id.editObservacion);
        chkCtrlSerie = findViewById(R.id.chkCtrlSerie);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> continuar());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // An unknown or missing id starts a new product with the code the catalogue was searched
        // with.
        producto = Producto.obtenerPorId(getIntent().getLongExtra("id", 0));
        if (producto != null) {
            editCodigo.setText(producto.codigo);
            editCodigoInt.setText(producto.codigo_interno);
            editDescripcion.setText(producto.descripcion);
            editPrecio.setText(Formatter.fnum(producto.precio));
            editOferta.setText(Formatter.fnum(producto.oferta));
            editUnidad.setText(producto.unidad);
            editUbicacion.setText(producto.ubicacion);
            editObservacion.setText(producto.observacion);
            chkCtrlSerie.setChecked(producto.ctrl_serie);
            getSupportActionBar().setSubtitle(R.string.action_editar);
        } else {
            producto = new Producto();
            editCodigo.setText(Strings.trim(getIntent().getStringExtra("codigo")));
            getSupportActionBar().setSubtitle(R.string.action_nuevo);
        }
    }

    /**
     * The code is required and must not belong to another product. An edited product may keep
     * its own code.
     */
    private boolean isInputValid() {
        String codigo = Strings.trim(editCodigo.getText());
        if (Strings.isEmpty(codigo)) {
            editCodigo.setError(getString(R.string.input_required_Field));
            editCodigo.requestFocus();
            return false;
        }
        boolean mismoCodigo = producto.id > 0 && codigo.equals(producto.codigo);
        if (!mismoCodigo && Producto.existeCodigo(codigo)) {
            editCodigo.setError("El código ya existe");
            editCodigo.requestFocus();
            return false;
        }
        return true;
    }

    private void guardar() {
        producto.codigo = Strings.trim(editCodigo.getText());
        producto.codigo_interno = Strings.trim(editCodigoInt.getText());
        producto.descripcion = Strings.trim(editDescripcion.getText());
        producto.precio = Formatter.toDouble(editPrecio.getText().toString());
        producto.oferta = Formatter.toDouble(editOferta.getText().toString());
        producto.unidad = Strings.trim(editUnidad.getText());
        producto.ubicacion = Strings.trim(editUbicacion.getText());
        producto.observacion = Strings.trim(editObservacion.getText());
        producto.ctrl_serie = chkCtrlSerie.isChecked();
        if (producto.id > 0) {
            producto.updateById();
        } else {
            producto.insert();
        }
    }

    private void continuar() {
        if (isInputValid()) {
            guardar();
            Intent data = new Intent();
            data.putExtra(ProductoListAct.EXTRA_CODIGO, producto.codigo);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
