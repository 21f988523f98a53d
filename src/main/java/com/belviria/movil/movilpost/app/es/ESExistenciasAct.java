/*
 * Shows stock for one warehouse: a header of totals from ProductoExistencia.cantidades and a
 * product list loaded in pages of LIMIT rows. refrescarLista resets to the first page and reloads
 * the totals, while siguientePagina appends the next page when the list stops scrolling; both post
 * their view updates with runOnUiThread. Search changes and scroll loads both go through
 * executeOnlyOne and share one asyncTask field, so each new request cancels the previous one.
 * Buttons open ESMovimientoAct for an entry or an exit, and the menu leads to reports and
 * ESFoliosAct.
 */
package com.belviria.movil.movilpost.app.es;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.DelayedOnQueryTextListener;
import com.belviria.movil.movilpost.components.ListViewOnScrollListener;
import com.belviria.movil.movilpost.components.list.ProductoExistenciaList;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;
import com.belviria.movil.movilpost.utils.Sonidos;

import java.util.List;

import juno.concurrent.AsyncTask;
import juno.util.Callback;
import juno.util.Strings;

public class ESExistenciasAct extends AppCompatActivity{

    private static final String TAG = ESExistenciasAct.class.getSimpleName();

    /**
     * Page size: each query fetches at most 30 rows, starting at index.
     */
    private static final int LIMIT = 30;

    Almacen almacen;

    TextView txtC;

    TextView txtE;

    TextView txtS;

    TextView txtSF;

    TextView txtExis;

    SearchView searchView;

    ListView listView;

    ProductoExistenciaList listAdapter;

    /**
     * Trimmed search text shared by refrescarLista and siguientePagina, so later pages keep the
     * filter of the first one.
     */
    String query;

    /**
     * Offset of the last page added to the list; refrescarLista resets it to 0, and
     * siguientePagina advances it only when a page comes back non-empty.
     */
    int index = 0;

    /**
     * Most recent task started by executeOnlyOne, kept so that the next call can cancel it.
     */
    AsyncTask<Void> asyncTask;

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_existencias);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listAdapter = new ProductoExistenciaList(getApplicationContext());
        listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new ListViewOnScroll());

        progressBar = findViewById(R.id.progressBar);
        // Hidden from the start; it is shown only when a search or a page load begins.
        closeProgressBar();


        txtC = findViewById(R.id.txtC);
        txtE = findViewById(R.id.txtE);
        txtS = findViewById(R.id.txtS);
        txtSF = findViewById(R.id.txtSF);
        txtExis = findViewById(R.id.txtExis);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing Enter on this screen plays the warning sound, and the key still goes on to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER){
            Sonidos.getSonidos().warning();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        long id_almacen = getIntent().getLongExtra("id_almacen", 0);
        almacen = Almacen.dao().findById(id_almacen);
        if (almacen != null) {
            getSupportActionBar().setSubtitle(almacen.nombre);
        }else{
            Log.e(TAG, "No se encontró el registro con el id = " + id_almacen);
            // The screen closes when the id in the extra finds no warehouse, and the error log
            // records that id.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen clears the filter and reloads page one with fresh totals, so
        // changes made in ESMovimientoAct show up.
        refrescarLista("", false);
        invalidateOptionsMenu();
    }

    public void btnSum_click(View view){
        Intent intent = new Intent(getApplicationContext(), ESMovimientoAct.class);
        intent.putExtra("id_almacen", almacen.id);
        // The operation is sent as a fixed value under the same key ESFoliosAct fills from
        // folio.operacion.
        intent.putExtra("operacion", AlmacenFolio.ENTRADA);
        startActivity(intent);
    }

    public void btnMin_click(View view){
        Intent intent = new Intent(getApplicationContext(), ESMovimientoAct.class);
        intent.putExtra("id_almacen", almacen.id);
        intent.putExtra("operacion", AlmacenFolio.SALIDA);
        startActivity(intent);
    }

    private void seleccionarTodo(){
        EditText searchTextView = searchView.findViewById(R.id.search_src_text);
        if (searchTextView != null) {
            searchTextView.selectAll();
        }
    }

    /**
     * The queries run on the calling thread and only the view updates are posted with
     * runOnUiThread, so this method is called both from onResume and from a task started by
     * executeOnlyOne.
     */
    void refrescarLista(String query, boolean seleccionar_todo) {
        this.query = Strings.trim(query);
        index = 0;
        List<ProductoExistencia.View> items = ProductoExistencia.list_view(almacen.id, this.query, index, LIMIT);
        ProductoExistencia.Cantidades r = ProductoExistencia.cantidades(almacen.id);
        runOnUiThread(() -> {
            txtC.setText(Formatter.fnum(r.codigos));
            txtE.setText(Formatter.fnum(r.entradas));
            txtS.setText(Formatter.fnum(r.salidas));
            txtSF.setText(Formatter.fnum(r.salidas_rf));
            txtExis.setText(Formatter.fnum(r.existencias));
            listAdapter.setItems(items);
            // When requested, the search text is selected after the list is filled, so the next
            // typing replaces it.
            if(seleccionar_todo){
                seleccionarTodo();
            }
        });
    }

    /**
     * synchronized stops two page loads from reading index at the same time. Example: with index 0
     * this asks for rows from 30; if any return, index becomes 30 and the next idle asks from 60;
     * if none return, index stays and a later scroll retries the same offset.
     */
    private synchronized void siguientePagina(){
        int idx = index + LIMIT;
        List<ProductoExistencia.View> items = ProductoExistencia.list_view(almacen.id, query, idx, LIMIT);
        if(!items.isEmpty()){
            index = idx;
            runOnUiThread(() -> {
                // The toast shows the offset of the page just added, for example 30 for the second
                // page.
                AndroidUtils.showShortToast(String.valueOf(idx));
                listAdapter.addItems(items);
            });
        }
    }

    public void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void closeProgressBar(){
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if(searchView != null && !searchView.isIconified()){
            searchView.setIconified(true);
        }else{
            finish();
        }
    }

    public class SearchViewOnQueryTextListener extends DelayedOnQueryTextListener{

        @Override
        public void onLoad(String newText) {
            // Shows the bar when the listener calls onLoad; the callbacks registered in
            // executeOnlyOne hide it again.
            showProgressBar();
        }

        @Override
        public void onDelayedQueryTextChange(final String query, final boolean seleccionar_todo) {
            // Running the refresh through executeOnlyOne cancels any task still held in asyncTask,
            // whether an earlier search or a page load, before this one starts.
            executeOnlyOne(e -> refrescarLista(query, seleccionar_todo));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_es_existencias, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.es_buscar_producto));
        searchView.setOnQueryTextListener(new SearchViewOnQueryTextListener());
        return true;
    }

    /**
     * Recomputed after each invalidateOptionsMenu in onResume: the movement report shows with an
     * active key, and without one the demo item, which opens Licencia, shows instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        KeyGen keyGen = KeyGen.get();
        boolean llave_activa = keyGen.llave_activa();

        MenuItem r_m = menu.findItem(R.id.action_report_movimientos);
        r_m.setVisible(llave_activa);

        MenuItem r_m_d = menu.findItem(R.id.action_report_movimientos_demo);
        r_m_d.setVisible(!llave_activa);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if(searchView != null && !searchView.isIconified()){
                    searchView.setIconified(true);
                }else{
                    onBackPressed();
                }
                return true;
            case R.id.action_report_existencias:
                // Both reports on this screen are built for the current warehouse only.
                ReportesCsv.existencias(almacen).enviarCorreo(this);
                return true;

            case R.id.action_report_movimientos:
                ReportesCsv.movimientos(almacen).enviarCorreo(this);
                return true;

            case R.id.action_report_movimientos_demo:
                Licencia.show(this);
                return true;

            case R.id.action_folios:
                abrirFolios();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Cancels the running task before starting a new one
    void executeOnlyOne(Callback<Void> task){
        if(asyncTask != null){
            asyncTask.cancel(true);
        }
        asyncTask = new AsyncTask<>(() -> {
            task.call(null);
            return null;
        });
        // closeProgressBar is registered for both success and failure, so an exception thrown by
        // the callback still hides the bar.
        asyncTask.then(aVoid -> closeProgressBar(), throwable -> closeProgressBar());
    }

    class ListViewOnScroll extends ListViewOnScrollListener{
        @Override
        public void onScrollStateIdle() {
            // Every stop of scrolling asks for one more page; once no rows remain, the bar is
            // shown and hidden with no change to the list.
            showProgressBar();
            executeOnlyOne(e -> siguientePagina());
        }
    }

    private void abrirFolios(){
        Intent intent = new Intent(this, ESFoliosAct.class);
        intent.putExtra("id_almacen", almacen.id);
        startActivity(intent);
    }

}
