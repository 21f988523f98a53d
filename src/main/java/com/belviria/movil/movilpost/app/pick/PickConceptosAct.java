/*
 * Records concept descriptions against one picking item, chosen by the code passed in the intent.
 * In onPostCreate the picking is loaded from the "id_picking" extra and the item is picked out by
 * code. A description arrives from a scanner read or from the floating button, and both go through
 * preGuardarDescripcion: validation first, then a check on the requested quantity. Each accepted
 * description marks the item as serial-controlled, bumps its partial count, inserts a
 * PickingConcepto and reloads the list. A DataSetObserver redraws the item header whenever the
 * adapter reports a change. The auto-close switch, kept in Conf, decides whether the screen
 * returns a result and closes, or stays open and refreshes the static items screen.
 */
package com.belviria.movil.movilpost.app.pick;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.Dialogs;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.components.list.PickConcepList;
import com.belviria.movil.movilpost.components.list.PickItemList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingConcepto;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.Sonidos;

import juno.util.Strings;

@SuppressWarnings({"FieldCanBeLocal", "Convert2Lambda", "Anonymous2MethodRef"})
public class PickConceptosAct extends AppCompatActivity {

    private static final String TAG = PickConceptosAct.class.getSimpleName();

    public static final String EXTRA_CODIGO = "codigo";

    // Static reference to the items screen. When it is non-null, notificarActivity refreshes that
    // screen directly instead of setting a result. It is cleared in onDestroy so it does not
    // outlive this screen.
    static PickItemsAct pickList;

    Conf settings = Conf.inst;
    Picking picking;
    PickingItem.View _item;

    ViewGroup constraintLayout;
    ListView listView;
    EditText editDescripcion;
    SwitchCompat switchCompat;
    View header;

    PickConcepList listAdapter;
    ScanKeyListener keyListener;
    // Fires when the scan listener reports a completed read, so a scan is saved the same way as a
    // press of the floating button.
    ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String code) {
            preGuardarDescripcion();
        }
    };

    PickItemList.Holder holder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_list_concep);

        View view = findViewById(R.id.toolbar_view);
        // The toolbar view reuses the row holder of the item list, so the header shows the item
        // the same way its list row does; tapping it closes the screen.
        holder = new PickItemList.Holder(view);
        view.setOnClickListener(v -> finish());

        listAdapter = new PickConcepList(this);
        // Registered before the adapter is attached, so every change the adapter reports also
        // refreshes the holder values for the current item.
        listAdapter.registerDataSetObserver(observadorCantidades);

        listView = findViewById(R.id.listView);

        // Inflated with attachToRoot false because ListView.addHeaderView attaches it; it carries
        // the exit button and the auto-close switch.
        header = getLayoutInflater().inflate(R.layout.header_ctrl_concept, listView, false);
        header.findViewById(R.id.btnSalir).setOnClickListener(v -> finish());

        switchCompat = header.findViewById(R.id.switchCompat);
        switchCompat.setOnCheckedChangeListener(new OnCheckedChangeListener());

        listView.addHeaderView(header);
        listView.setAdapter(listAdapter);

        constraintLayout = findViewById(R.id.constraintLayout);

        editDescripcion = findViewById(R.id.editDescripcion);

        // The scanner listener owns the edit text from here on; clearing it goes through
        // keyListener.limpiarEditText.
        keyListener = ScanKeyListener.of(editDescripcion, readListener);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> guardarDescripcion(v));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The hint holds the selected concept from settings. isInputValid rejects a blank hint,
        // and guardarDescripcion stores the hint as the concept.
        editDescripcion.setHint(settings.concepto);
        // Restores the auto-close state that the switch listener last persisted.
        switchCompat.setChecked(settings.concepto_auto_cerrar);

        // A missing extra yields 0, and if no picking is found for the id the screen logs an error
        // and finishes.
        long id_picking = getIntent().getLongExtra("id_picking", 0L);
        String codigo = getIntent().getStringExtra(EXTRA_CODIGO);
        picking = Picking.dao().findById(id_picking);
        if (picking != null) {
            _item = picking.itemViewPorCodigo(codigo);
            listAdapter.setPickingItem(_item);
            refrescarLista();
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_picking);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume; if the item already has scanned units without serial
        // control, a non-cancelable dialog is shown whose only button closes the screen.
        elItemEsValido();
        limpiarDescripcion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pickList = null;
    }

    /** Si el item tiene articulos escaneados (parciales y sin series) no se puede agregar concepto */
    private boolean elItemEsValido() {
        // Example: ctrl_serie false with 3 scanned gives a warning, while ctrl_serie true (already
        // set by a saved concept) lets the screen continue.
        if (_item.ctrl_serie == false && _item.escaneados() > 0) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Advertencia")
                    .setMessage("El código " + _item.codigo + "\ntiene "+Formatter.fnum(_item.escaneados())+" artículo(s) escaneado(s).\n\n")
                    .setNegativeButton(R.string.action_cancel, (dialog, which) -> PickConceptosAct.this.finish())
                    .create()
                    .show();
            return false;
        }
        return true;
    }

    private void notificarActivity() {
        // With auto-close on, the original intent comes back with the item code and RESULT_OK and
        // the screen closes. Otherwise it stays open for more concepts.
        if (switchCompat.isChecked()) {
            Intent i = getIntent();
            i.putExtra(EXTRA_CODIGO, _item.codigo);
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Without an items screen to refresh, only RESULT_OK is set, with no code, and the
            // screen stays open.
            if (pickList != null) {
                pickList.refrescarLista();
                pickList.sonarAlCompletar(_item.codigo);

            } else {
                setResult(RESULT_OK);
            }
        }
    }

    // Checks run in order: not blank, not equal to the item's own code, not already in the list,
    // and a concept hint present. Each failure marks the field and selects its text so the next
    // scan replaces it.
    public boolean isInputValid() {
        String s = Strings.trim(editDescripcion.getText());
        if (Strings.isBlank(s)) {
            editDescripcion.setError("Se requiere el campo");
            editDescripcion.selectAll();
            return false;
        } else if (_item.codigo.equals(s)) {
            editDescripcion.setError("El concepto no puede ser igual que el código ");
            editDescripcion.selectAll();
            return false;
        } else if (listAdapter.existeDesc(s)) {
            editDescripcion.setError("Ya existe esta descripción");
            editDescripcion.selectAll();
            return false;
        } else if (Strings.isBlank(editDescripcion.getHint())) {
            editDescripcion.setError("Se requiere el concepto");
            editDescripcion.selectAll();
            return false;
        }
        return true;
    }

    private void preGuardarDescripcion() {
        if (!isInputValid()) {
            Sonidos.getSonidos().warning();
            Log.w(TAG, "Hay un problema en el formulario");
            return;
        }
        // The same +1 on both sides makes this pl <= escaneados. Example: pl 5 with 5 scanned
        // gives 6 <= 6, so the excess dialog appears, while 4 scanned gives 6 <= 5 and saves
        // directly.
        if ((float) _item.pl + 1f <= (float) _item.escaneados() + 1f)  {
            Sonidos.getSonidos().warning();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_caja_azul)
                    .setTitle(_item.codigo)
                    .setMessage("Se excedió la cantidad solicitada.")
                    .setNegativeButton("Descartar", (dialog, which) -> {
                        limpiarDescripcion();
                    });
            // When pick_bloquear_limit is set, the dialog offers only Discard, so the limit cannot
            // be exceeded.
            if (settings.pick_bloquear_limit == false) {
                builder.setPositiveButton("Guardar", (dialog, which) -> {
                    guardarDescripcion();
                });
            }
            Dialogs.show(this, builder.create());
            return;
        }
        guardarDescripcion();
    }

    // The item is updated before the concept is inserted. The list is then reloaded and the field
    // cleared before notificarActivity, which may finish the screen.
    void guardarDescripcion() {

        // actualiza cantidad escaneada
        _item.ctrl_serie = true;
        ++_item.parcial;
        _item.guardar();
        
        // guarda los conceptos
        PickingConcepto concepto = new PickingConcepto(_item);
        // The typed or scanned text becomes the description, and the current hint becomes the
        // concept name.
        concepto.descripcion = Strings.trim(editDescripcion.getText()); // descripcion del picking
        concepto.concepto = Strings.trim(editDescripcion.getHint()); // descripcion del concepto seleccionado
        concepto.insert();

        // limpia el formulario
        refrescarLista();
        limpiarDescripcion();
        notificarActivity();
    }

    protected void limpiarDescripcion() {
        keyListener.limpiarEditText();
    }

    // Target of the floating button; it delegates so the button passes the same checks as a scan.
    public void guardarDescripcion(View view) {
        preGuardarDescripcion();
    }

    private void refrescarLista() {
        // Replaces the adapter contents with the item's current concepts, which in turn drives
        // observadorCantidades.
        listAdapter.setItems(_item.conceptos());
    }

    class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Persisted immediately, so the choice also applies the next time this screen opens.
            settings.concepto_auto_cerrar = isChecked;
            settings.guardar();
        }
    }

    /** Actualiza los valores en pantalla despues de agregar un concepto */
    final DataSetObserver observadorCantidades = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The icon is computed from the item's state, and the PL and ES lines are rebuilt by
            // appending formatted numbers to their tag strings.
            holder.getIcon().setImageResource(PickItemList.getImageResource(_item));
            holder.getCodigo().setText(_item.codigo);
            holder.getCat_desc().setText(_item.cat_desc);
            holder.getCat_ubica().setText(_item.cat_ubica);
            holder.getPl().setText(R.string.pl_tag);
            holder.getPl().append(" "+Formatter.fnum(_item.pl));
            holder.getEs().setText(R.string.es_tag);
            holder.getEs().append(" "+Formatter.fnum(_item.escaneados()));
            holder.validar();
        }
    };
}
