/*
 * Lists inventory folios page by page with a search filter, and sends each folio to its group
 * screen, its edit form, a copy, a delete or a details dialog. refrescarLista loads the first page
 * for the trimmed query and resets the paging index. Idle scroll events call siguientePagina,
 * which appends the next page and advances index only when rows come back. index and query are
 * shared by these methods, the search listener and the delete dialogs, which all refresh with the
 * current query. Options menu entries and the delete choice switch between real and license-prompt
 * variants depending on whether KeyGen reports an active key.
 */
package com.belviria.movil.movilpost.app.invent;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.belviria.movil.movilpost.components.DelayedOnQueryTextListener;
import com.belviria.movil.movilpost.components.ListViewOnScrollListener;
import com.belviria.movil.movilpost.components.list.InventFolioList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Inventario;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.sync.TaskSync;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import juno.util.Strings;

public class InventFoliosAct extends AppCompatActivity implements AdapterView.OnItemLongClickListener,  AdapterView.OnItemClickListener
{
    /**
     * Page size used both for the first load and for every appended page.
     */
    private static final int LIMIT = 30;

    /**
     * Boolean extra read in onNewIntent; when true the activity opens an empty folio form.
     */
    public static final String EXTRA_NUEVO = "NUEVO";

    /**
     * Offset of the last page appended; 0 after each refresh, then grows by LIMIT for each
     * non-empty page.
     */
    int index = 0;
    /**
     * Trimmed search text of the current list, reused by every refresh so deletes and resumes keep
     * the filter.
     */
    String query;
    InventFolioList listAdapter;
    SearchView searchView;

    /**
     * Sync button; its visibility is recomputed on each refresh.
     */
    FloatingActionButton sync;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invent_folios);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listAdapter = new InventFolioList(getApplicationContext());

        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnScrollListener(new ListViewOnScroll());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Id 0 opens the folio form with no existing record.
        fab.setOnClickListener(view -> abrirFormFolio(0));

        sync = findViewById(R.id.action_sync);
        sync.setOnClickListener(view -> abrirSync());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a relaunch carrying EXTRA_NUEVO=true opens the form; the extra is then reset to
        // false on that intent.
        boolean nuevo = intent.getBooleanExtra(EXTRA_NUEVO, false);
        if (nuevo) {
            intent.putExtra(EXTRA_NUEVO, false);
            abrirFormFolio(0);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Reloads with the saved filter so edits made in the form or group screens appear on
        // return; invalidateOptionsMenu then reruns onPrepareOptionsMenu because list emptiness or
        // key status may have changed.
        refrescarLista(query);
        invalidateOptionsMenu();
    }

    private void abrirFormFolio(long id) {
        Intent i = new Intent(getApplicationContext(), InventFolioAct.class);
        i.putExtra("id_inventario", id);
        startActivity(i);
    }
    private void abrirSync() {
        startActivity(TaskSync.newIntentSync());
    }

    /**
     * Loads the next page whenever the base listener reports an idle scroll state.
     */
    class ListViewOnScroll extends ListViewOnScrollListener {

        @Override
        public void onScrollStateIdle() {
            siguientePagina();
        }
    }

    /**
     * Restarts paging: the query is trimmed and stored, index goes back to 0, and the adapter's
     * items are replaced by the first LIMIT rows.
     */
    void refrescarLista(String str) {
        query = Strings.trim(str);
        index = 0;

        List<Inventario> l = Inventario.query(query, 0, LIMIT);
        listAdapter.setItems(l);

        // The sync button shows only when the adapter's porSync() is true after this first page;
        // appended pages do not re-check it.
        sync.setVisibility(listAdapter.porSync() ? View.VISIBLE : View.GONE);
    }

    /**
     * Synchronized so the read of index and its update happen as one step.
     */
    private synchronized void siguientePagina() {
        // Example: with index 30, offset becomes 60 and rows from 60 on are requested.
        int offset = index + LIMIT;

        List<Inventario> l = Inventario.query(query, offset, LIMIT);
        // An empty page leaves index unchanged, so the next idle scroll asks for the same offset
        // again.
        if(l.isEmpty()) return;

        index = offset;
        AndroidUtils.showShortToast(String.valueOf(offset));
        listAdapter.addItems(l);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A tap opens the group screen of this folio, keyed by its id.
        Inventario i = (Inventario) parent.getItemAtPosition(position);

        Intent it = new Intent(this, InventGruposAct.class);
        it.putExtra("id_inventario", i.id);
        startActivity(it);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        final Inventario inv = (Inventario) parent.getItemAtPosition(position);

        // Keys are fixed action codes, not positions; the LinkedHashMap keeps insertion order, so
        // keys[i] and values[i] describe the same row.
        Map<Integer, CharSequence> map = new LinkedHashMap<>();
        map.put(0, getString(R.string.inv_folio_options_editar));
        map.put(1, getString(R.string.inv_folio_options_copiar));

        // Only one of keys 2 or 3 is added: the real delete when the key is active, otherwise an
        // HTML-formatted label that opens the license prompt.
        if(KeyGen.get().llave_activa()) {
            map.put(2, getString(R.string.inv_folio_options_eliminar));
        } else {
            map.put(3, Html.fromHtml(getString(R.string.inv_folio_options_eliminar_pro)));
        }

        map.put(4, getString(R.string.inv_folio_options_detalles));

        Integer[] keys = map.keySet().toArray(new Integer[0]);
        CharSequence[] values = map.values().toArray(new CharSequence[0]);

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_inventario)
                .setTitle(inv.folio)
                .setItems(values, (dialog, item) -> {
                    // Maps the tapped row back to its action code. Example: with an active key the
                    // rows are 0, 1, 2, 4, so the third row gives 2 and deletes; without one the
                    // third row gives 3 and shows Licencia.
                    int key = keys[item];
                    switch (key) {
                        case 0: abrirFormFolio(inv.id); break;
                        case 2: eliminar(inv); break;
                        case 1: AndroidUtils.copiarEnPortapapeles(inv.folio); break;
                        case 3: Licencia.show(this); break;
                        case 4: verDetalles(inv); break;
                    }
                }).create().show();

        return true;
    }

    /**
     * Asks for confirmation, then deletes the folio and reloads the first page with the current
     * filter.
     */
    private void eliminar(final Inventario i) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(getString(R.string.desea_eliminar_el_folio, String.valueOf(i.folio)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    i.delete();
                    refrescarLista(query);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    private void verDetalles(final Inventario i)
    {
        // Each line becomes a list row that does nothing on tap, since the dialog gets a null item
        // listener.
        String[] strings = {
                "Descripción : " + i.descripcion,
                "Fecha de creación : " + Formatter.fechaHoraLarga(i.fecha_creacion),
                "Fecha de actualización : " + Formatter.fechaHoraLarga(i.fecha_actualizacion)
        };

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_catalogo)
                .setTitle(i.folio)
                .setCancelable(false)
                .setItems(strings, null)
                .setNegativeButton(R.string.action_cerrar, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /*
     * -- SEARCH VIEW
     * */
    @Override
    public void onBackPressed()
    {
        // Back first collapses an open search field; back with the search closed finishes the
        // activity.
        if(searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        }
        else finish();
    }

    /**
     * Each delayed text change reloads the list from the first page using the new text.
     */
    public class SearchViewOnQueryTextListener extends DelayedOnQueryTextListener
    {
        @Override
        public void onDelayedQueryTextChange(String newText, boolean delayed)
        {
            refrescarLista(newText);
        }

        @Override
        public void onLoad(String text){ }
    }
    /*
     * -- OPTIONS MENU
     * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The search view is also bound here, so searchView stays null until the menu is built;
        // onBackPressed checks for that.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getMenuInflater().inflate(R.menu.menu_invent_folios, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.inv_buscar_folio_desc));
        searchView.setOnQueryTextListener(new SearchViewOnQueryTextListener());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Conf conf = Conf.inst;
        boolean activa = KeyGen.get().llave_activa();

        // Delete-all is visible only when there are items and the key is active, and enabled only
        // when the configuration grants the delete-all permission.
        menu.findItem(R.id.action_delete_all)
                .setVisible(listAdapter.isNotEmpty() && activa)
                .setEnabled(conf.inv_permiso_eliminar_todo);
        // Without an active key, the demo entries replace delete-all and the detailed report, and
        // both open the license prompt.
        menu.findItem(R.id.action_delete_all_demo).setVisible(!activa);

        menu.findItem(R.id.action_report_detallado).setVisible(activa);
        menu.findItem(R.id.action_report_detallado_demo).setVisible(!activa);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_delete_all:
                eliminarTodo();
                return true;

            case R.id.action_delete_all_demo:
            case R.id.action_report_detallado_demo:
                Licencia.show(this);
                return true;

            case R.id.action_report_agrupado:
                // The grouped report is offered whether or not the key is active.
                ReportesCsv.inventAgrupado().enviarCorreo(this);
                return true;

            case R.id.action_report_detallado:
                ReportesCsv.inventDetallado().enviarCorreo(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void eliminarTodo()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_all)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(R.string.desea_eliminar_todos_los_folios)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Calls the dao's deleteAll without the current filter, then reloads with the
                    // current query.
                    Inventario.dao.deleteAll();
                    refrescarLista(query);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
