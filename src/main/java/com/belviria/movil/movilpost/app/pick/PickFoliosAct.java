/*
 * Lists pickings, filtered by the text in the search box, and reloads the list and the options
 * menu on every resume. Tapping a row opens the items screen, long-pressing shows an options
 * dialog, and the floating button opens an empty folio form. Delete-all and the detailed report
 * depend on KeyGen.get().llave_activa(); without it, demo entries open the license screen instead.
 * The report entries build CSV reports and send them by email.
 */
package com.belviria.movil.movilpost.app.pick;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.Licencia;
import com.belviria.movil.movilpost.components.list.PickFolioList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.reporte.ReportesCsv;
import com.belviria.movil.movilpost.utils.AndroidUtils;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.util.LinkedHashMap;

import juno.util.Strings;

@SuppressWarnings("Convert2Lambda")
public class PickFoliosAct extends AppCompatActivity
        implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    public static final String EXTRA_NUEVO = "NUEVO";

    String query;
    PickFolioList listAdapter;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_folios);
        setSupportActionBar(findViewById(R.id.toolbar));

        listAdapter = new PickFolioList(getApplicationContext());
        ListView listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        // An id of 0 makes the form treat the picking as new.
        fab.setOnClickListener(v -> abrirFormFolio(0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A delivered intent with EXTRA_NUEVO set opens an empty form; the flag is cleared on that
        // intent first.
        if (intent.getBooleanExtra(EXTRA_NUEVO, false)) {
            intent.putExtra(EXTRA_NUEVO, false);
            abrirFormFolio(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing before invalidateOptionsMenu matters because onPrepareOptionsMenu reads
        // whether the adapter is empty.
        refrescarLista();
        invalidateOptionsMenu();
    }

    private void abrirFormFolio(long id_picking) {
        Intent i = new Intent(getApplicationContext(), PickFolioAct.class);
        i.putExtra("id_picking", id_picking);
        startActivity(i);
    }

    void refrescarLista() {
        // Uses the last trimmed search text, which is null until the search box first changes.
        listAdapter.setItems(Picking.View.listSemaforos(query));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        Picking picking = (Picking) parent.getItemAtPosition(position);
        Intent i = new Intent(PickFoliosAct.this, PickItemsAct.class);
        i.putExtra("id_picking", picking.id);
        startActivity(i);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        Picking picking = (Picking) parent.getItemAtPosition(position);

        // Insertion order fixes the dialog rows, but the keys skip 2 or 3 depending on the
        // license, so the row index is not the option. Unlicensed rows 0 to 3 map to keys 0, 1, 3
        // and 4.
        LinkedHashMap<Integer, CharSequence> opciones = new LinkedHashMap<>();
        opciones.put(0, getString(R.string.pick_folio_options_editar));
        opciones.put(1, getString(R.string.pick_folio_options_copiar));
        if (KeyGen.get().llave_activa()) {
            opciones.put(2, getString(R.string.pick_folio_options_eliminar));
        } else {
            // The pro variant of the delete label is rendered from HTML markup.
            opciones.put(3, Html.fromHtml(getString(R.string.pick_folio_options_eliminar_pro)));
        }
        opciones.put(4, getString(R.string.pick_folio_options_detalles));

        Integer[] llaves = opciones.keySet().toArray(new Integer[0]);
        CharSequence[] valores = opciones.values().toArray(new CharSequence[0]);
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_picking)
                .setTitle(picking.folio)
                .setItems(valores, (dialog, which) -> {
                    // Translates the row index back to the option key; for example, unlicensed row
                    // 3 gives key 4 and shows the details.
                    int opt = llaves[which];
                    switch (opt) {
                        case 0: abrirFormFolio(picking.id); break;
                        case 1: AndroidUtils.copiarEnPortapapeles(picking.folio); break;
                        case 2: eliminar(picking); break;
                        case 3: Licencia.show(this); break;
                        case 4: verDetalles(picking); break;
                    }
                })
                .create()
                .show();
        return true;
    }

    private void eliminar(Picking picking) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(getString(R.string.desea_eliminar_el_folio, String.valueOf(picking.folio)))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Reloads the list after deleting, but the menu is refreshed only on the next
                    // invalidation.
                    Picking.dao().delete(picking);
                    refrescarLista();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    private void verDetalles(Picking item) {
        String[] opciones = {
                "Descripción : " + item.cliente,
                "Fecha de creación : " + Formatter.fechaHoraLarga(item.fecha_creacion),
                "Fecha de actualización : " + Formatter.fechaHoraLarga(item.fecha_actualizacion),
        };

        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_catalogo)
                .setTitle(item.folio)
                .setCancelable(false)
                .setItems(opciones, null)
                .setNegativeButton(R.string.action_cerrar, (dialog, which) -> dialog.dismiss())
                .create()
                .show();

    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search box and only closes the screen when the box is
        // already collapsed.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            finish();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke re-queries the list with the trimmed text; returning false leaves the
        // default handling in place.
        query = Strings.trim(newText);
        refrescarLista();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pick_folios, menu);

        // Registered here because the search view exists only once the menu has been inflated.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.pick_buscar_folio_cliente));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Conf config = Conf.inst;
        boolean llave = KeyGen.get().llave_activa();

        // Delete-all is shown only for a non-empty list with an active key, and enabled only when
        // the configuration permits deleting everything.
        menu.findItem(R.id.action_delete_all)
                .setVisible(listAdapter.isNotEmpty() && llave)
                .setEnabled(config.pick_permiso_eliminar_todo);

        // Demo entries take the place of the licensed ones when no key is active.
        menu.findItem(R.id.action_delete_all_demo).setVisible(!llave);

        menu.findItem(R.id.action_report_detallado)
                .setVisible(llave);

        menu.findItem(R.id.action_report_detallado_demo)
                .setVisible(!llave);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.action_delete_all:
                eliminarTodo();
                return true;
            case R.id.action_report_detallado:
                ReportesCsv.pickDetallado().enviarCorreo(this);
                return true;
            // Both demo entries fall through to the license screen.
            case R.id.action_delete_all_demo:
            case R.id.action_report_detallado_demo:
                Licencia.show(this);
                return true;
            case R.id.action_report_agrupado:
                ReportesCsv.pickAgrupado().enviarCorreo(this);
                return true;
            case R.id.action_report_parciales:
                ReportesCsv.pickMovimientosP().enviarCorreo(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void eliminarTodo() {
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_all)
                .setIcon(R.drawable.ic_action_delete_dark)
                .setMessage(R.string.desea_eliminar_todos_los_folios)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Deletes every picking through the DAO after confirmation, then reloads the
                    // list.
                    Picking.dao().deleteAll();
                    refrescarLista();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

}
