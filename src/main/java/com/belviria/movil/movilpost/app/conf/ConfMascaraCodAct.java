/*
 * Lets the user edit one QR capture-mask configuration, chosen by the request code in the
 * launching intent: rompe filas, inventario or picking. The static intent builders set that code.
 * onPostCreate turns it into a MascaraCapQR from the factory and a matching token dialog, then
 * copies items per QR, cell width, mask, suffix and the per-quantity flag into the widgets. The
 * buttons only change widgets. Nothing is written back until the save menu item runs guardarSalir,
 * which copies every widget into the same MascaraCapQR, commits and closes. The dialog and the
 * mask object are set in onPostCreate, so the click handlers rely on it having run.
 */
package com.belviria.movil.movilpost.app.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;

import java.util.Map;

import juno.util.Collect;
import juno.util.Convert;

public class ConfMascaraCodAct extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    EditText cantXQR, editMascara, editSufijo;
    SeekBar cellWidth;
    TextView cellWidthVal;
    CheckBox conMascara;
    /**
     * Token picker built in onPostCreate for the current request type; btnAddMascara shows it.
     */
    AlertDialog dialogMascara;
    /**
     * Loaded in onPostCreate from the request code, read to fill the widgets and written again on
     * save, so the whole screen edits this one object.
     */
    MascaraCapQR mascaraCapQR;

    /**
     * Request codes carried under EXTRA_REQUEST; any other value, including the 0 default when the
     * extra is missing, closes the screen.
     */
    public static final int REQUEST_ROMPE = 100;
    public static final int REQUEST_INVENTARIO = 200;
    public static final int REQUEST_PICKING = 300;
    public static final String EXTRA_REQUEST = "request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_mascara_cod);
        setSupportActionBar(findViewById(R.id.toolbar));

        cantXQR = findViewById(R.id.cantXQREdit);

        cellWidth = findViewById(R.id.seekBar);
        cellWidth.setOnSeekBarChangeListener(this);

        cellWidthVal = findViewById(R.id.seekBarVal);

        findViewById(R.id.btnResetGeneral).setOnClickListener(this);

        editMascara = findViewById(R.id.editMascara);

        conMascara = findViewById(R.id.checkBoxMascara);
        conMascara.setOnCheckedChangeListener(this);

        findViewById(R.id.btnResetMascara).setOnClickListener(this);

        findViewById(R.id.btnDeleteMascara).setOnClickListener(this);

        findViewById(R.id.btnAddMascara).setOnClickListener(this);

        editSufijo = findViewById(R.id.editSufijo);

        findViewById(R.id.btnDeleteSufijo).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int request = getIntent().getIntExtra(EXTRA_REQUEST, 0);
        
        // Each case picks the mask type, its token dialog and the subtitle together, so a new
        // request type needs all three.
        switch (request) {
            case REQUEST_ROMPE:
                mascaraCapQR = MascaraCapQR.fabrica(MascaraCapQR.ROMPE_FILAS);
                dialogMascara = dialogMascaraRompeFilas();
                getSupportActionBar().setSubtitle(R.string.rompe_filas);
                break;
            case REQUEST_INVENTARIO:
                mascaraCapQR = MascaraCapQR.fabrica(MascaraCapQR.INVENTARIO);
                dialogMascara = dialogMascaraInventario();
                getSupportActionBar().setSubtitle(R.string.inventario);
                break;
            case REQUEST_PICKING:
                mascaraCapQR = MascaraCapQR.fabrica(MascaraCapQR.PICKING);
                dialogMascara = dialogMascaraPicking();
                getSupportActionBar().setSubtitle(R.string.picking);
                break;
            default:
                // Returns at once so the loading code below never runs with mascaraCapQR still
                // null.
                finish();
                return;
        }

        //Cantidad de items por qr
        cantXQR.setText(Integer.toString(mascaraCapQR.getItemsXQR()));
        //Ancho de la celda
        cellWidth.setProgress(mascaraCapQR.getAnchoCelda());
        // The label is read back from the bar rather than from the stored width because
        // setProgress clamps to the bar's range, and because no change callback fires when the
        // value equals the current progress.
        cellWidthVal.setText(Integer.toString(cellWidth.getProgress()));
        //Mascara captura
        editMascara.setText(mascaraCapQR.getMascara());
        //Sufijo
        editSufijo.setText(mascaraCapQR.getSufijo());

        // Runs after the mask text is filled in: if this call changes the box's state,
        // onCheckedChanged fires and rewrites the mask field, putting DEFAULT_FORMAT_NONE there
        // when the flag is on.
        conMascara.setChecked(mascaraCapQR.esRegistroPorCant());
    }

    /**
     * Each builder returns an intent carrying one of the three request codes, so callers never
     * handle the extra's key.
     */
    public static Intent rompeFilas(Context ctx){
        return new Intent(ctx, ConfMascaraCodAct.class).putExtra(EXTRA_REQUEST,REQUEST_ROMPE);
    }

    public static Intent inventario(Context ctx){
        return new Intent(ctx, ConfMascaraCodAct.class).putExtra(EXTRA_REQUEST,REQUEST_INVENTARIO);
    }

    public static Intent picking(Context ctx){
        return new Intent(ctx, ConfMascaraCodAct.class).putExtra(EXTRA_REQUEST, REQUEST_PICKING);
    }

    /**
     * Widgets are read only here, at save time; leaving through the home button skips this, so
     * on-screen edits are dropped. clear runs before all the setters and commit after them, then
     * the screen closes.
     */
    private void guardarSalir() {
        mascaraCapQR.clear();
        mascaraCapQR.setItemsXQR(Convert.toInt(cantXQR.getText().toString()));
        mascaraCapQR.setAnchoCelda(cellWidth.getProgress());
        mascaraCapQR.setRegistroPorCant(conMascara.isChecked());
        mascaraCapQR.setMascara(editMascara.getText().toString());
        mascaraCapQR.setSufijo(editSufijo.getText().toString());
        mascaraCapQR.commit();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddMascara:
                dialogMascara.show();
                break;
            case R.id.btnDeleteMascara:
                editMascara.setText("");
                break;
            case R.id.btnResetMascara:
                // Uses the per-type default of the loaded mask object, while the general reset
                // below uses static class defaults.
                editMascara.setText(mascaraCapQR.getDefaultMascara());
                break;
            // Resets only items per QR and cell width; mask and suffix keep their text. The width
            // label follows through onProgressChanged when the progress actually changes.
            case R.id.btnResetGeneral:
                cantXQR.setText(Integer.toString(MascaraCapQR.DEFAULT_ITEMS_X_QR));
                cellWidth.setProgress(MascaraCapQR.DEFAULT_ANCHO_CELDA);
                break;
            case R.id.btnDeleteSufijo:
                editSufijo.setText("");
                break;
        }
    }

    /**
     * Map keys are the labels shown in the list and the values are the tokens inserted; the key
     * array is built once so the clicked index maps back to the same key.
     */
    AlertDialog dialogMascaraCaptura(Map<String, String> campos) {
        String[] valores_masc = campos.keySet().toArray(new String[campos.size()]);
        return new AlertDialog.Builder(this, R.style.FullScreenDialogStyle)
                .setTitle(R.string.conf_mascara_de_captura_cod_qr)
                .setItems(valores_masc, (DialogInterface dialog, int which) -> {
                    String mascara = campos.get(valores_masc[which]);
                    // A selection end is -1 when the field has no cursor, so both ends are clamped
                    // to 0, and min/max order them because a selection can run backwards: with
                    // start 7 and end 3, chars 3 to 7 are replaced by the token; with no selection
                    // the token is inserted at the cursor.
                    int selStart = Math.max(editMascara.getSelectionStart(), 0);
                    int selEnd = Math.max(editMascara.getSelectionEnd(), 0);
                    editMascara.getText().replace(Math.min(selStart,selEnd), Math.max(selStart, selEnd),
                            mascara, 0, mascara.length());
                }).setNegativeButton(R.string.action_cancel,null).create();
    }

    /**
     * Inventory tokens: the control markers, code, quantity and catalog fields.
     */
    AlertDialog dialogMascaraInventario(){
        Map<String,String> campos = Collect.mapOf(
                "[HT] Tab horizontal", "[HT]",
                "[CR] Retorno de carro", "[CR]",
                "[LF] Nueva linea", "[LF]",
                "$codigo => Código", "$codigo",
                "$cantidad => Cantidad", "$cantidad",
                "$cat_desc => Descripción", "$cat_desc",
                "$cat_precio => Precio ", "$cat_precio",
                "$cat_oferta => Oferta", "$cat_oferta",
                "$cat_unidad => Unidad", "$cat_unidad",
                "$cat_ubica => Ubicación", "$cat_ubica",
                "$cat_obs => Observaciones", "$cat_obs"
        );
        return dialogMascaraCaptura(campos);
    }

    /**
     * Picking drops quantity and adds the picking-list and scanned-count tokens.
     */
    AlertDialog dialogMascaraPicking(){
        Map<String,String> campos = Collect.mapOf(
                "[HT] Tab horizontal", "[HT]",
                "[CR] Retorno de carro", "[CR]",
                "[LF] Nueva linea", "[LF]",
                "$codigo => Código", "$codigo",
                "$pl => Picking List", "$pl",
                "$es => Escaneado sin parcial", "$es",
                "%escaneados% => Escaneado con parcial", "%escaneados%",
                "$cat_desc => Descripción", "$cat_desc",
                "$cat_precio => Precio ", "$cat_precio",
                "$cat_oferta => Oferta", "$cat_oferta",
                "$cat_unidad => Unidad", "$cat_unidad",
                "$cat_ubica => Ubicación", "$cat_ubica",
                "$cat_obs => Observaciones", "$cat_obs"
        );
        return dialogMascaraCaptura(campos);
    }

    /**
     * Rompe filas adds a plain price and a price-times-quantity token.
     */
    AlertDialog dialogMascaraRompeFilas() {
        Map<String,String> campos = Collect.mapOf(
                        "[HT] => Tab horizontal", "[HT]",
                        "[CR] => Retorno de carro", "[CR]",
                        "[LF] => Nueva linea", "[LF]",
                        "$codigo => Código", "$codigo",
                        "$cantidad => Cantidad", "$cantidad",
                        "$cat_desc => Descripción", "$cat_desc",
                        "$precio => Precio", "$precio",
                        "$cat_precio => Precio", "$cat_precio",
                        "$cat_unidad => Unidad", "$cat_unidad",
                        "$cat_ubica => Ubicación", "$cat_ubica",
                        "$cat_obs => Observaciones", "$cat_obs",
                        "$precio_x_cant => Precio x Cantidad", "$precio_x_cant"
                );
        return dialogMascaraCaptura(campos);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Mirrors the value in the label for user drags and for programmatic setProgress calls
        // alike.
        cellWidthVal.setText(String.valueOf(progress));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Item id 0 is the save action matched in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.action_guardar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: //Guardar
                guardarSalir();
                break;
            // Up navigation closes without saving.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking puts DEFAULT_FORMAT_NONE in the field; unchecking restores the mask stored in
        // mascaraCapQR, not the text typed before checking.
        if(isChecked){
            editMascara.setText(MascaraCapQR.DEFAULT_FORMAT_NONE);
        }else{
            editMascara.setText(mascaraCapQR.getMascara());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
