/*
 * Lists products that match a search, loaded in pages of LIMIT. Picking one either returns its
 * code to the caller or opens ProductoLogFormAct to edit it; the button opens the same form to
 * create one. Delayed SearchView text changes and scroll-idle events both run their work through
 * executeOnlyOne, which cancels the previous AsyncTask and hides the progress bar when the work
 * ends. refrescarLista reloads from offset 0 and siguientePagina appends the next page. The two
 * share query and index and are synchronized. A code saved in the form is passed straight back to
 * the caller.
 */
package com.belviria.movil.movilpost.app.prod;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.DelayedOnQueryTextListener;
import com.belviria.movil.movilpost.components.ListViewOnScrollListener;
import com.belviria.movil.movilpost.components.list.ProductoList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Sonidos;

import java.util.List;

import juno.concurrent.AsyncTask;
import juno.util.Callback;
import juno.util.Strings;

public class ProductoListAct extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_CODIGO = "codigo";
    /**
     * Defaults to true, and is forced to true when Conf disallows new codes.
     */
    public static final String EXTRA_RETURN_ON_SELECT = "return_on_select";
    public static final int REQUEST_CODE_CAT_LOG = 536;
    /**
     * Page size, so pages start at offsets 0, 30, 60 and so on.
     */
    private static final int LIMIT = 30;

    SearchView searchView;
    ProgressBar progressBar;
    ListView listView;
    TextView empty;
    ProductoList listAdapter;
    FloatingActionButton fab;
    /**
     * query follows the current trimmed search text; cod keeps the caller's original query.
     * nuevoCatalogo uses both.
     */
    String query, cod;
    /**
     * Ensures the no-results warning sound plays at most once for the activity's life.
     */
    boolean returnOnSelect, warn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_producto_list);
        setSupportActionBar(findViewById(R.id.toolbar));

        listAdapter = new ProductoList(this);
        // Each adapter change updates the empty view through this observer.
        listAdapter.registerDataSetObserver(dataSetObserver);

        progressBar = findViewById(R.id.progressBar);
        closeProgressBar();
        empty = findViewById(android.R.id.empty);
        listView = findViewById(R.id.listView);
        listView.setOnScrollListener(new ListViewOnScroll());
        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);
        registerForContextMenu(listView);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> nuevoCatalogo());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Conf conf = Conf.inst;
        cod = query = getIntent().getStringExtra(EXTRA_QUERY);
        fab.setVisibility(conf.cat_codigos_nuevos ? View.VISIBLE : View.GONE);
        returnOnSelect = getIntent().getBooleanExtra(EXTRA_RETURN_ON_SELECT, true);
        // When new codes are not allowed, edit mode is not possible, so tapping an item always
        // returns its code.
        if (!conf.cat_codigos_nuevos && !returnOnSelect) returnOnSelect = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidUtils.ocultarTecladoVirtual(searchView);
    }

    private void nuevoCatalogo() {
        Intent intent = new Intent(getApplicationContext(), ProductoLogFormAct.class);
        // Prefers the caller's original code and falls back to the current search text when that
        // is empty.
        intent.putExtra("codigo", Strings.ifEmpty(Strings.trim(cod), Strings.trim(query)));
        startActivityForResult(intent, REQUEST_CODE_CAT_LOG);
    }

    private void editarCatalogo(long cat_id) {
        Intent intent = new Intent(getApplicationContext(), ProductoLogFormAct.class);
        intent.putExtra("id", cat_id);
        startActivityForResult(intent, REQUEST_CODE_CAT_LOG);
    }

    /**
     * Listeners
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Producto item = (Producto) parent.getItemAtPosition(position);
        if (returnOnSelect) {
            returnResult(item.codigo);
        } else {
            editarCatalogo(item.id);
        }
    }

    /**
     * Tareas
     */
    void executeOnlyOne(final Callback<Void> onTask) {
        // The running task is cancelled before the new one starts. Success and failure both hide
        // the progress bar that the caller showed.
        if (asyncTask != null) asyncTask.cancel(true);
        (asyncTask = new AsyncTask<>(() -> {
            onTask.call(null);
            return null;
        })).then(v -> closeProgressBar(), e -> closeProgressBar());
    }

    AsyncTask<Void> asyncTask;

    final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            empty.setVisibility(listAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            // Warns when the caller passed a code but the list came back empty.
            if (Strings.isNotEmpty(cod) && listAdapter.isEmpty() && !warn) {
                warn = true;
                Sonidos.getSonidos().warning();
            }
        }
    };

    private void seleccionarTodo() {
        EditText searchTextView = searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) searchTextView.selectAll();
    }

    /**
     * Runs on the background task. It resets paging to offset 0 and stores the trimmed text in
     * query, which siguientePagina reuses.
     */
    private synchronized void refrescarLista(String value, boolean triggerEnterOnly) {
        int index = this.index = 0;
        final List<Producto> list = Producto.list(query = Strings.trim(value), index, LIMIT);

        // In edit mode, an exact match on codigo or codigo_interno opens the form directly; only
        // the first match is used.
        if (!returnOnSelect && Strings.isNotEmpty(query)) {
            for (Producto item : list) {
                if (query.equals(item.codigo) || query.equals(item.codigo_interno)) {
                    editarCatalogo(item.id);
                    break;
                }
            }
        }

        // Adapter changes must happen on the UI thread. After an Enter, the search text is
        // selected so the next input replaces it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.setItems(list);
                if (triggerEnterOnly) seleccionarTodo();
            }
        });
    }

    int index = 0;

    /**
     * Example: with index 0 it loads rows from offset 30. index advances only when that page has
     * rows, so scrolling at the end retries the same offset.
     */
    private synchronized void siguientePagina() {
        final int newIndex = index + LIMIT;
        final List<Producto> page = Producto.list(query, newIndex, LIMIT);
        if (!page.isEmpty()) {
            index = newIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast shows the new offset.
                    AndroidUtils.showShortToast(String.valueOf(newIndex));
                    listAdapter.addItems(page);
                }
            });
        }
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void closeProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void returnResult(String codigo) {
        // The starting intent is reused, so the caller also gets back its own extras along with
        // EXTRA_CODIGO.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_CODIGO, codigo);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Events
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAT_LOG && resultCode == RESULT_OK) {
            // A code saved in the form ends this screen and is passed to the caller as the
            // selection.
            returnResult(data.getStringExtra(EXTRA_CODIGO));
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search view and only then closes the activity.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else finish();
    }

    /**
     * Menus
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getMenuInflater().inflate(R.menu.menu_producto_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchViewOnQueryTextListener());
        searchView.setQueryHint("Buscar...");
        // Submits the caller's query so the list opens already filtered, with the search view
        // expanded.
        searchView.setQuery(query, true);
        searchView.setIconified(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Listeners
     */
    public class SearchViewOnQueryTextListener extends DelayedOnQueryTextListener {
        /**
         * Shows the progress bar as soon as typing starts, before the delayed query runs.
         */
        @Override
        public void onLoad(String newText) {
            showProgressBar();
        }

        @Override
        public void onDelayedQueryTextChange(final String value, final boolean triggerEnterOnly) {
            executeOnlyOne(new Callback<Void>() {
                @Override
                public void call(Void param) {
                    refrescarLista(value, triggerEnterOnly);
                }
            });
        }
    }

    class ListViewOnScroll extends ListViewOnScrollListener {
        @Override
        public void onScrollStateIdle() {
            showProgressBar();
            executeOnlyOne(new Callback<Void>() {
                @Override
                public void call(Void param) {
                    siguientePagina();
                }
            });
        }
    }
}
