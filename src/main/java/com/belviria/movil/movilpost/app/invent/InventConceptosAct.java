/*
 * Records one description, a concept, for each scanned unit of an inventory item, where each saved
 * concept adds exactly one unit to the item. onPostCreate loads the group from the "id_grupo"
 * extra and the item by the "codigo" extra, hands the item to the list adapter and loads its
 * concepts. A data set observer on the adapter redraws the item summary whenever the adapter
 * reports a change. Entries come from the scanner listener or the floating button, both ending in
 * guardarDescripcion, which validates, saves, refreshes, sets the result with the new quantity and
 * closes if auto-close is on. onResume first checks whether the item can be switched to concept
 * control.
 */
package com.belviria.movil.movilpost.app.invent;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.components.list.InventConcepList;
import com.belviria.movil.movilpost.components.list.InventItemList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.InventarioConcepto;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.modelo.InventarioItem;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.Sonidos;

import juno.util.Strings;

/**
 * Pantalla para registrar un concepto (descripción) por cada unidad
 * escaneada de un artículo del inventario.
 */
public class InventConceptosAct extends AppCompatActivity {
    /**
     * Result extra that carries the item's updated quantity back to the caller.
     */
    public static final String EXTRA_CANT = "cant";
    public static final String EXTRA_CODIGO = "codigo";
    private static final String TAG = InventConceptosAct.class.getSimpleName();

    ListView listView;
    InventarioGrupo grupo;
    InventarioItem.View _item;
    InventConcepList listAdapter;
    EditText editDescripcion;
    SwitchCompat switchCompat;
    Conf settings = Conf.inst;
    ScanKeyListener keyListener;
    View header;
    ViewGroup constraintLayout;
    InventItemList.Holder holder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_list_concep);
        View holderView = findViewById(R.id.toolbar_view);
        holderView.setOnClickListener(v -> finish());
        holder = new InventItemList.Holder(holderView);

        listAdapter = new InventConcepList(this);
        // Registered before any data is loaded so the first refresh and every later change redraw
        // the summary header.
        listAdapter.registerDataSetObserver(observadorCantidades);

        listView = findViewById(R.id.listView);

        header = getLayoutInflater().inflate(R.layout.header_ctrl_concept, listView, false);
        header.findViewById(R.id.btnSalir).setOnClickListener(v -> finish());

        switchCompat = header.findViewById(R.id.switchCompat);
        switchCompat.setOnCheckedChangeListener(new OnCheckedChangeListener());
        // The header is added before the adapter is set, which ListView required on older platform
        // versions.
        listView.addHeaderView(header);
        listView.setAdapter(listAdapter);

        constraintLayout = findViewById(R.id.constraintLayout);

        editDescripcion = findViewById(R.id.editDescripcion);
        // A completed scan in the description field calls readListener, which saves like the
        // button does.
        keyListener = ScanKeyListener.of(editDescripcion, readListener);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> guardarDescripcion(v));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hint holds the configured concept name; it is saved as the concept's concepto, and a
        // blank hint fails validation.
        editDescripcion.setHint(settings.concepto);
        // The listener is already attached, so a change here writes the just-read value back to
        // the settings.
        switchCompat.setChecked(settings.concepto_auto_cerrar);
        long id_grupo = getIntent().getLongExtra("id_grupo", 0);
        String codigo = getIntent().getStringExtra(EXTRA_CODIGO);
        grupo = InventarioGrupo.obtenerPorId(id_grupo);
        if (grupo != null) {
            _item = grupo.itemViewPorCodigo(codigo);
            // The adapter gets the item before the list is filled so it can use it for the concept
            // rows.
            listAdapter.setInventarioItem(_item);
            refrescarLista();
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_grupo);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value is unused here; when a check is needed the dialog itself decides
        // whether the screen stays.
        elItemEsValido();
        limpiarDescripcion();
    }

    /**
     * Importante, solo se puede activar el control de conceptos a un
     * articulo que no tenga articulos registrados.
     */
    private boolean elItemEsValido() {
        // Only an item not yet under concept control with units already counted needs the warning;
        // an item with ctrl_serie set, or with quantity 0, passes and true is returned. The dialog
        // cannot be dismissed: cancel closes the screen, while apply marks the item, resets e.g. 3
        // scanned units to 0, saves it, redraws the header and sets RESULT_OK without the quantity
        // extra. False is returned while the dialog is open.
        if (!_item.ctrl_serie) {
            if (_item.cantidad > 0) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Advertencia")
                        .setMessage("El código " + _item.codigo + "\n" +
                                "tiene " + Formatter.fnum(_item.cantidad) + " artículo(s) escaneado(s).\n\n" +
                                "Para activar el control de conceptos es necesario eliminar el número de artículos escaneados.\n\n" +
                                "¿Deseas continuar?")
                        .setNegativeButton(R.string.action_cancel, (di, i) -> finish())
                        .setPositiveButton(R.string.action_aplicar, (di, i) -> {
                            _item.ctrl_serie = true;
                            _item.cantidad = 0;
                            _item.update();
                            listAdapter.notifyDataSetChanged();
                            setResult(RESULT_OK);
                        })
                        .create()
                        .show();
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites the summary header from _item; the quantity line is the string resource followed by
     * a space and the formatted quantity.
     */
    final DataSetObserver observadorCantidades = new DataSetObserver() {
        @Override
        public void onChanged() {
            holder.getCodigo().setText(_item.codigo);
            holder.getCat_desc().setText(_item.cat_desc);
            holder.getCat_ubica().setText(_item.cat_ubica);
            holder.getCantidad().setText(R.string.cant_tag);
            holder.getCantidad().append(" " + Formatter.fnum(_item.cantidad));
            holder.validar(_item);
        }
    };

    private void notificarActivity() {
        Intent intent = getIntent();
        // Reuses the launching intent as the result, so after each save the caller can read the
        // latest quantity under EXTRA_CANT.
        intent.putExtra(EXTRA_CANT, _item.cantidad);
        setResult(RESULT_OK, intent);
    }

    ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String texto) {
            // The scanned text itself is ignored; the save reads the edit field.
            guardarDescripcion();
        }
    };

    class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle is saved to the settings at once, so the choice persists for later
            // items.
            settings.concepto_auto_cerrar = isChecked;
            settings.guardar();
        }
    }

    /**
     * Checks run in order: blank after trimming, equal to the item's own code, already in the
     * list, blank concept hint. The first failure sets the error, selects all text so the next
     * scan replaces it, and returns false.
     */
    public boolean isInputValid() {
        String value = Strings.trim(editDescripcion.getText());
        if (Strings.isBlank(value)) {
            editDescripcion.setError("Se requiere el campo");
            editDescripcion.selectAll();
            return false;
        }
        if (_item.codigo.equals(value)) {
            editDescripcion.setError("El concepto no puede ser igual que el código ");
            editDescripcion.selectAll();
            return false;
        }
        if (listAdapter.existeDesc(value)) {
            editDescripcion.setError("Ya existe esta descripción");
            editDescripcion.selectAll();
            return false;
        }
        if (Strings.isBlank(editDescripcion.getHint())) {
            editDescripcion.setError("Se requiere el concepto");
            editDescripcion.selectAll();
            return false;
        }
        return true;
    }

    private void guardarDescripcion() {
        if (isInputValid()) {
            // Each saved concept counts one unit, so an item at 2 goes to 3 and gets its third
            // concept row.
            _item.ctrl_serie = true;
            _item.cantidad += 1;
            // The item is saved before the concept is built from it.
            _item.guardar();
            InventarioConcepto concepto = new InventarioConcepto(_item);
            concepto.descripcion = Strings.trim(editDescripcion.getText());
            concepto.concepto = Strings.trim(editDescripcion.getHint());
            concepto.insert();
            // The list is refreshed and the field cleared before the result is set and, with
            // auto-close on, the screen closes.
            refrescarLista();
            limpiarDescripcion();
            notificarActivity();
            if (switchCompat.isChecked()) {
                finish();
            }
        } else {
            // Invalid input only plays a warning sound and logs; nothing is saved.
            Sonidos.getSonidos().warning();
            Log.w(TAG, "Hay un problema en el formulario");
        }
    }

    protected void limpiarDescripcion() {
        keyListener.limpiarEditText();
    }

    /**
     * Overload taking a View so it fits a click handler; it ignores the view.
     */
    public void guardarDescripcion(View view) {
        guardarDescripcion();
    }

    private void refrescarLista() {
        listAdapter.setItems(_item.conceptos());
    }
}
