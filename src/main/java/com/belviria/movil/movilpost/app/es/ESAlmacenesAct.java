/*
 * Lists warehouses with a live name search and works in two modes chosen by the "escoger" extra.
 * In browse mode a tap opens ESExistenciasAct, the button opens ESAlmacenAct for a new record, and
 * a long press offers edit, copy, optional delete and details. In pick mode the button is hidden
 * and a tap returns the chosen id to the caller as the activity result. The list reloads in
 * onResume and after each search change or delete, always through refrescarLista with the current
 * mode and query.
 */
package com.belviria.movil.movilpost.app.es;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.list.AlmacenList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.util.LinkedHashMap;

import juno.util.Strings;

public class ESAlmacenesAct extends AppCompatActivity
    implements
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener{

    /**
     * Shared configuration instance; only es_eliminar_almacen is read here, to decide whether the
     * delete option appears.
     */
    Conf settings = Conf.inst;

    /**
     * Pick-mode flag, read from the launching intent in onPostCreate and also passed to
     * Almacen.almacenes along with the query.
     */
    boolean escoger;

    SearchView searchView;

    FloatingActionButton fab;

    AlmacenList listAdapter;

    /**
     * Trimmed search text, null until the user types; it is kept so that onResume reloads with the
     * same filter.
     */
    String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_almacenes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listAdapter = new AlmacenList(getApplicationContext());
        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> abrirFormAlmacen(0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        escoger = getIntent().getBooleanExtra("escoger", false);
        if(escoger){
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refrescarLista();

        // In pick mode an empty list returns 0 at once instead of showing an empty picker. The
        // return skips invalidateOptionsMenu because the screen is closing.
        if(escoger && listAdapter.isEmpty()){
            selectAlmacen(0);
            return;
        }

        // Re-runs onPrepareOptionsMenu so the report items follow the key state each time the
        // screen comes back, for example after a key is activated elsewhere.
        invalidateOptionsMenu();
    }

    /**
     * Puts the id into the launching intent, sends it back with RESULT_OK, and closes; 0 is sent
     * when there was nothing to choose.
     */
    public void selectAlmacen(long id_almacen){
        final Intent intent = getIntent();
        intent.putExtra("id_almacen", id_almacen);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The button passes 0, and ESAlmacenAct starts a new record whenever findById finds nothing
     * for the given id.
     */
    private void abrirFormAlmacen(long id_almacen){
        final Intent intent = new Intent(getApplicationContext(), ESAlmacenAct.class);
        intent.putExtra("id_almacen", id_almacen);

        startActivity(intent);
    }

    void refrescarLista(){
        listAdapter.setItems(Almacen.almacenes(escoger, query));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Almacen almacen = (Almacen)parent.getItemAtPosition(position);
        if(escoger){
            selectAlmacen(almacen.id);
        }else{
            Intent intent = new Intent(this, ESExistenciasAct.class);
            intent.putExtra("id_almacen", almacen.id);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Almacen almacen = (Almacen)parent.getItemAtPosition(position);
        // Keys are fixed action codes and LinkedHashMap keeps insertion order, so the dialog index
        // maps back to the right action even when Eliminar is left out. Example: without delete
        // the names are Editar, Copiar and Detalles; tapping the third gives which 2, values[2] is
        // 3, and verDetalles runs.
        final LinkedHashMap<Integer,String> options = new LinkedHashMap<Integer,String>();
        options.put(0,"Editar");
        options.put(1, "Copiar nombre a porta papeles");
        if(settings.es_eliminar_almacen){
            options.put(2,"Eliminar");
        }
        options.put(3,"Detalles");

        Integer[] values = options.keySet().toArray(new Integer[0]);
        String[] names = options.values().toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_inventario)
                .setTitle(almacen.nombre)
                .setItems(names, (dialogInterface, which) -> {
                    switch (values[which]){
                        case 0: abrirFormAlmacen(almacen.id); break;
                        case 2: eliminar(almacen); break;
                        case 3: verDetalles(almacen); break;
                        case 1: AndroidUtils.copiarEnPortapapeles(almacen.nombre); break;
                    }
                })
                .create()
                .show();
        return true;
    }

    private void verDetalles(final Almacen almacen){
        String[] items = {
                "Descripción : " + almacen.des
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_catalogo)
                .setTitle(almacen.nombre)
                .setCancelable(false)
                .setItems(items, null);
        builder.setNegativeButton(R.string.action_cerrar, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    void eliminar(final Almacen almacen){
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(android.R.drawable.ic_delete)
                .setMessage(getString(R.string.desea_eliminar_el_registro, almacen.nombre))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The list is rebuilt only after the dao delete, so the removed row disappears
                    // on confirmation; Cancel leaves both the record and the list unchanged.
                    Almacen.dao().delete(almacen);
                    refrescarLista();

                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search and only closes the screen once the search is
        // already collapsed.
        if(searchView != null && !searchView.isIconified()){
            searchView.setIconified(true);
        }else{
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_es_almacenes, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.es_buscar_nombre));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        KeyGen keyGen = KeyGen.get();
        boolean llave_activa = keyGen.llave_activa();

        // The real movement report and its demo entry never show together: with a key the real one
        // shows, and without one the demo item shows, which opens Licencia instead of a report.
        MenuItem r_m = menu.findItem(R.id.action_report_movimientos);
        r_m.setVisible(llave_activa);

        MenuItem r_m_d = menu.findItem(R.id.action_report_movimientos_demo);
        r_m_d.setVisible(!llave_activa);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke trims the text and reloads the whole list; returning false lets
        // SearchView keep its default handling.
        this.query = Strings.trim(s);
        refrescarLista();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button mirrors Back: it collapses the search if open, and otherwise
                // onBackPressed closes the screen.
                if(searchView != null && !searchView.isIconified()){
                    searchView.setIconified(true);
                }else{
                    onBackPressed();
                }
                return true;
            case R.id.action_report_existencias:
                // Here the stock report is built without a warehouse argument, unlike
                // ESExistenciasAct, which passes the current warehouse.
                ReportesCsv.existencias().enviarCorreo(this);
                return true;

            case R.id.action_report_movimientos:
                ReportesCsv.movimientosAlmacenes().enviarCorreo(this);
                return true;

            case R.id.action_report_movimientos_demo:
                Licencia.show(this);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
