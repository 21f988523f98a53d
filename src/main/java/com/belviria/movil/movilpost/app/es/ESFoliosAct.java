/*
 * Lists the folios of one warehouse from almacen.view_folios and reopens a chosen folio in
 * ESMovimientoAct. The warehouse comes from the "id_almacen" extra in onPostCreate, and the screen
 * closes when it is not found. The list is rebuilt in every onResume, so folios added or changed
 * in the movement screen appear on return.
 */
package com.belviria.movil.movilpost.app.es;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.components.list.HtmlList;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;

public class ESFoliosAct extends AppCompatActivity
    implements
        AdapterView.OnItemClickListener{

    private static final String TAG = ESFoliosAct.class.getSimpleName();

    Almacen almacen;

    HtmlList<AlmacenFolio.View> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_s_folios);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listAdapter = new HtmlList<>(this);
        ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);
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
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refrescarLista();
    }

    void refrescarLista(){
        // Reads the folios through the loaded Almacen, so this depends on onPostCreate having
        // found the warehouse.
        listAdapter.setItems(almacen.view_folios());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The intent carries the warehouse id, the folio's own operation and its id. This differs
        // from the entry and exit buttons in ESExistenciasAct, which send no folio id.
        AlmacenFolio folio = (AlmacenFolio) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, ESMovimientoAct.class);
        intent.putExtra("id_almacen", almacen.id);
        intent.putExtra("operacion", folio.operacion);
        intent.putExtra("id_almacen_folio", folio.id);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
