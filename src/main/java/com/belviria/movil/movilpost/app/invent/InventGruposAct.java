/*
 * Shows the classification groups of one inventory and lets the user pick, type or scan a group
 * name to open its item list. The inventory id comes from the "id_inventario" extra and is loaded
 * in onPostCreate, before onResume uses it. onResume either refreshes the group list or, when the
 * inventory does not control groups, goes straight to a default group and finishes. Group names
 * from the text field, the scanner listener, the button or a result returned by the items screen
 * all go through procesarGrupo, which may insert a new group before opening it. A data set
 * observer on the adapter keeps the item count, total quantity and empty view in step with the
 * list.
 */
package com.belviria.movil.movilpost.app.invent;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.ScanKeyListener;
import com.belviria.movil.movilpost.components.TextWatcherButton;
import com.belviria.movil.movilpost.components.list.InventGrupoList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.modelo.InventarioGrupo;
import com.belviria.movil.movilpost.utils.Formatter;

import juno.util.Strings;

public class InventGruposAct extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    public static final String TAG = "InventGruposAct";

    /**
     * Floating button whose action depends on the text watcher: save the typed group or open the
     * report.
     */
    FloatingActionButton fb;
    EditText editGrupo;

    TextView txtItems;
    TextView txtTotal;

    View empty;
    ListView listView;

    /**
     * Loaded in onPostCreate; later callbacks read it without a null check.
     */
    Inventario inventario;
    TextWatcherButton watcher;
    InventGrupoList listAdapter;

    /**
     * Request code for the items screen, so onActivityResult can pick up a code returned from it.
     */
    public static final int REQUEST_CODE_GRUPO = 234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_grupos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fb = findViewById(R.id.fab);
        fb.setOnClickListener(view -> abrirReporteOrGuardarCodigo());

        watcher = new TextWatcherButton(fb);

        editGrupo = findViewById(R.id.editGrupo);
        editGrupo.addTextChangedListener(watcher);

        // readListener is a field initializer, so it already exists when onCreate passes it here.
        keyListener = ScanKeyListener.of(editGrupo, readListener);

        txtItems = findViewById(R.id.txtItems);
        txtTotal = findViewById(R.id.txtTotal);

        empty = findViewById(android.R.id.empty);

        listAdapter = new InventGrupoList(this);
        // Registered before the adapter is attached, so every data change reported by the adapter
        // updates the totals.
        listAdapter.registerDataSetObserver(observadorCantidades);

        listView = findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Intent i = getIntent();
        long id_inventario = i.getLongExtra("id_inventario", 0);

        inventario = Inventario.dao.find(id_inventario);
        // A missing record is logged and the activity finishes.
        if(inventario != null) {
            getSupportActionBar().setSubtitle("Folio: " + inventario.folio);
        } else {
            Log.e(TAG, "No se encontró el registro con el id = " + id_inventario);
            finish();
        }
    }

    ScanKeyListener keyListener;
    final ScanKeyListener.OnRead readListener = new ScanKeyListener.OnRead() {
        @Override
        public void onRead(String str) { procesarGrupo(str); }
    };

    void abrirReporteOrGuardarCodigo()
    {
        // The watcher bound to the button decides which action applies.
        if(watcher.isActionSave()) {
            procesarGrupo(editGrupo.getText().toString());
        }
        else abrirReporte();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the field on every return so a previously typed or scanned name is not
        // reprocessed.
        limpiarTextBox();

        // With group control on, the list is shown; otherwise the default group is fetched,
        // inserted if new (id 0) and opened, and this screen finishes so back from the items
        // screen skips it.
        if(inventario.ctrl_grupo) {
            refrescarLista();
        }
        else {
            InventarioGrupo g = inventario.grupo(InventarioGrupo.DEFAULT_NOMBRE);
            if(g.id == 0) {
                g.insert();
            }
            abrirListaInventario(g);
            finish();
        }
    }




    void limpiarTextBox() {
        keyListener.limpiarEditText();
    }

    /*
     * --- Procesar grupo de clasificacion
     * */
    public void procesarGrupo(String val)
    {
        // Empty or blank input sets a field error and stops.
        String nombre = Strings.trim(val);
        if(Strings.isEmpty(nombre)) {
            editGrupo.setError("Se requiere el campo");
            return;
        }

        // An id of 0 means the group is not stored yet for this inventory.
        InventarioGrupo g = inventario.grupo(nombre);
        if(g.id == 0) {
            // A new name is inserted only if it exists as a master Grupo or validation is off.
            // Example: with validation on and no Grupo named "A1", entering "A1" shows the
            // invalid-group alert and nothing is inserted.
            if (Grupo.existe(nombre) || (!Conf.inst.inv_ctrl_grupos_validar)) {
                g.insert();
                abrirListaInventario(g);
            }
            else {
                new AlertDialog.Builder(this)
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> {
                    limpiarTextBox();
                    dialog.dismiss();
                }).setTitle("ALERTA")
                .setMessage("Grupo inválido").create().show();
            }
        }
        else {
            abrirListaInventario(g);
        }
    }

    /**
     * Confirmation flow that inserts and opens the group on accept, or clears the field on cancel.
     */
    void deseaCrearUnNuevoGrupo(final InventarioGrupo g)
    {
        new AlertDialog.Builder(this)
        .setTitle("Confirmar")
        .setMessage("¿Desea crear un nuevo grupo?")
        .setPositiveButton(R.string.action_aplicar, (dialog, which) -> {
            g.insert();
            abrirListaInventario(g);
        })
        .setNegativeButton(R.string.action_cancel, (dialog, which) -> {
            limpiarTextBox();
            dialog.dismiss();
        })
        .create().show();
    }

    /*
     * --- View
     * -- LIST GRUPO
     * */
    void refrescarLista()
    {
        // Replaces all rows with the inventory's current groups and scrolls back to the top.
        listAdapter.setItems(inventario.grupos());
        listView.setSelection(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        InventarioGrupo g = (InventarioGrupo) parent.getItemAtPosition(position);
        abrirListaInventario(g);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final InventarioGrupo.View g = (InventarioGrupo.View) parent.getItemAtPosition(position);
        // The option positions are fixed: 0 deletes, 1 shows details through the adapter.
        CharSequence[] strings = new CharSequence[]{"Eliminar", "Detalles"};

        new AlertDialog.Builder(this)
        .setIcon(R.mipmap.ic_cajas)
        .setTitle(g.nombre)
        .setItems(strings, (dialog, which) -> {
            switch (which) {
                case 0: eliminar(g); break;
                case 1: listAdapter.mostrarDetalles(g); break;
            }
        }).create().show();

        return true;
    }

    /**
     * Deletes by id after confirmation, then rebuilds the list from the inventory's groups.
     */
    private void eliminar(final InventarioGrupo g)
    {
        new AlertDialog.Builder(this)
                .setTitle("Eliminar")
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage("¿Desea eliminar el grupo '" + g.nombre + "'?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    InventarioGrupo.delete(g.id);
                    refrescarLista();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /*
     * --- Lista inventario
     * */
    final DataSetObserver observadorCantidades = new DataSetObserver()
    {
        @Override
        public void onChanged() {

            // Item count and formatted total quantity come from the adapter's own totals.
            txtItems.setText(Integer.toString(listAdapter.totalItems()));
            txtTotal.setText(Formatter.fnum(listAdapter.totalCantidad()));

            empty.setVisibility(listAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    void abrirListaInventario(InventarioGrupo g)
    {
        // Both inventory and group ids are sent; started for a result under REQUEST_CODE_GRUPO.
        Intent it = new Intent(getApplicationContext(), InventItemsAct.class);
        it.putExtra("id_inventario", g.id_inventario);
        it.putExtra("id_grupo", g.id);
        startActivityForResult(it, REQUEST_CODE_GRUPO);
    }

    /*
     * --- Menu
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the group request with a non-empty "codigo" is used; it is handled
        // like a typed name, so the validation and insertion rules apply.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_GRUPO) {
                String grupo = data.getStringExtra("codigo");
                if(Strings.isNotEmpty(grupo)) {
                    procesarGrupo(grupo);
                }
            }
        }
    }

    void abrirReporte() {
        Intent i = new Intent(this, InventReporteAct.class);
        // The report screen receives only the inventory id.
        i.putExtra("id_inventario", inventario.id);
        startActivity(i);
    }
}
