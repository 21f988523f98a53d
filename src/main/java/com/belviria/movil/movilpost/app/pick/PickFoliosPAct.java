/*
 * Lists the partial folios of one picking and opens the movement screen for the folio the user
 * taps. The picking is found from the id_picking extra. onCreate builds an HTML list adapter and
 * onPostCreate loads the picking or closes the screen. onResume refills the list from the picking,
 * so the list is reloaded each time the screen comes back to the front.
 */
package com.belviria.movil.movilpost.app.pick;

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
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;

public class PickFoliosPAct
        extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = PickFoliosPAct.class.getSimpleName();

    HtmlList<PickingFolioP> listAdapter;
    Picking picking;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_folios_p);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listAdapter = new HtmlList<>(this);
        final ListView listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final long id = getIntent().getLongExtra("id_picking", 0);
        // A missing extra gives id 0. When no record matches, the error is logged and the screen
        // closes without setting a subtitle.
        if ( (picking = Picking.dao().findById(id)) != null) {
            getSupportActionBar().setSubtitle("Folio: " + picking.folio);
        }
        else {
            Log.e(TAG, "No se encontró el registro con el id = " + id);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refrescarLista();
    }

    void refrescarLista() {
        // Depends on picking having been loaded in onPostCreate, which the activity lifecycle runs
        // before onResume.
        listAdapter.setItems(picking.foliosp());
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int i, long l) {
        // The adapter row is a PickingFolioP. Its id goes in the id_picking_folio_parcial extra,
        // which PickMovimientosPAct uses to look the folio up again.
        final PickingFolioP folio = (PickingFolioP) av.getItemAtPosition(i);
        final Intent intent = new Intent(this, PickMovimientosPAct.class);
        intent.putExtra("id_picking_folio_parcial", folio.id);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No menu resource is inflated here; the method only enables the up arrow, whose
        // android.R.id.home click closes the screen below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
