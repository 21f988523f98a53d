/*
 * Runs a numeric keypad screen that returns a quantity for a product code to the activity that
 * started it. One of the static factories chooses the theme, and the code, starting quantity and
 * add-or-edit mode are read from extras. Digit and point buttons append their tag to a text view
 * whose filter admits only digits and one point. The delete button removes the last character, and
 * enter writes the parsed number back into the launching intent and finishes.
 */
package com.belviria.movil.movilpost.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.utils.Formatter;

import juno.util.Convert;

public class Calculadora extends AppCompatActivity implements View.OnClickListener {


    /**
     * Set only by the factories below; if it is missing, onCreate uses 0.
     */
    private static final String EXTRA_THEME = "theme";
    public static final String EXTRA_CODIGO = "codigo";
    public static final String EXTRA_CANT = "cantidad";
    /**
     * Read with a default of true, so a caller that omits it gets add mode.
     */
    public static final String EXTRA_ES_SUMAR = "es-sumar";

    Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, punto, ent, del;
    TextView val;
    boolean sumar;
    String codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculadora);

        val = findViewById(R.id.editCantidad);
        // TYPE_NULL keeps the soft keyboard from editing the value, leaving the on-screen buttons
        // as the input path; the filter still checks every change.
        val.setInputType(InputType.TYPE_NULL);
        val.setFilters(new InputFilter[]{new FiltroEditText()});

        del = findViewById(R.id.btnBorrar);
        del.setOnClickListener((e)-> delete());

        b1 = findViewById(R.id.btn1);
        // Each button's tag is the text onClick appends, which lets the ten digits and the point
        // share one listener.
        b1.setTag("1");
        b1.setOnClickListener(this);

        b2 = findViewById(R.id.btn2);
        b2.setTag("2");
        b2.setOnClickListener(this);

        b3 = findViewById(R.id.btn3);
        b3.setTag("3");
        b3.setOnClickListener(this);

        b4 = findViewById(R.id.btn4);
        b4.setTag("4");
        b4.setOnClickListener(this);

        b5 = findViewById(R.id.btn5);
        b5.setTag("5");
        b5.setOnClickListener(this);

        b6 = findViewById(R.id.btn6);
        b6.setTag("6");
        b6.setOnClickListener(this);

        b7 = findViewById(R.id.btn7);
        b7.setTag("7");
        b7.setOnClickListener(this);

        b8 = findViewById(R.id.btn8);
        b8.setTag("8");
        b8.setOnClickListener(this);

        b9 = findViewById(R.id.btn9);
        b9.setTag("9");
        b9.setOnClickListener(this);

        b0 = findViewById(R.id.btn0);
        b0.setTag("0");
        b0.setOnClickListener(this);

        punto = findViewById(R.id.btnPunto);
        punto.setTag(".");
        punto.setOnClickListener(this);

        ent = findViewById(R.id.btnEnter);
        ent.setOnClickListener((e)-> enter());

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        Intent intent = getIntent();
        codigo = intent.getStringExtra(EXTRA_CODIGO);
        // Edit mode changes both the title and the enter button's label.
        sumar = intent.getBooleanExtra(EXTRA_ES_SUMAR, true);
        if (sumar) {
            getSupportActionBar().setTitle("Sumar cantidad");
        } else {
            getSupportActionBar().setTitle("Editar cantidad");
            ent.setText("Editar");
        }
        if (intent.hasExtra(EXTRA_CANT)) {
            // A starting quantity is shown only when it is positive; zero or a negative value
            // leaves the field empty.
            double cantidad = intent.getDoubleExtra(EXTRA_CANT, 1);
            if (cantidad > 0) {
                val.setText(Formatter.fnum(cantidad));
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        val.requestFocus();
    }

    // --------------------------------------------------------------------------------------------

    public static Intent rompeFilas(AppCompatActivity activity) {
        // Each factory only picks a theme; the code, quantity and mode extras are left to the
        // caller.
        Intent intent = new Intent(activity, Calculadora.class);
        intent.putExtra(Calculadora.EXTRA_THEME, R.style.AppThemeRompeFilas);
        return intent;
    }

    public static Intent picking(AppCompatActivity activity) {
        Intent intent = new Intent(activity, Calculadora.class);
        intent.putExtra(Calculadora.EXTRA_THEME, R.style.AppThemePicking);
        return intent;
    }

    public static Intent inventario(AppCompatActivity activity) {

        Intent intent = new Intent(activity, Calculadora.class);
        intent.putExtra(Calculadora.EXTRA_THEME, R.style.AppThemeInventario);
        return intent;
    }

    // --------------------------------------------------------------------------------------------

    private void enter() {

        // Reuses the launching intent as the result, so every extra it arrived with goes back
        // along with the new quantity and mode.
        Intent data = getIntent();
        data.putExtra(Calculadora.EXTRA_CANT, Convert.toDouble(val.getText()));
        data.putExtra(Calculadora.EXTRA_ES_SUMAR, sumar);
        setResult(RESULT_OK, data);
        finish();
    }

    private void delete() {
        String texto_actual = val.getText().toString();
        // Removes only the last character and does nothing on an empty field.
        if (texto_actual.length() > 0)
            val.getEditableText().delete(texto_actual.length()-1, texto_actual.length());
    }

    @Override
    public void onClick(View v) {
        String digito = Convert.toString(v.getTag());
        // When the whole text is selected, the digit replaces it instead of being appended, so a
        // preset quantity can be overwritten with one press.
        limpiarSiTodoElTextoEstaSeleccionado();
        val.append(digito);
    }

    void limpiarSiTodoElTextoEstaSeleccionado() {
        CharSequence texto = val.getText();
        int sta = val.getSelectionStart();
        int end = val.getSelectionEnd();
        // Also true for an empty field with the cursor at 0, where clearing changes nothing.
        if (sta == 0 && end == texto.length())
            val.setText("");
    }

    // --------------------------------------------------------------------------------------------

    class FiltroEditText implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Looks at no source index past 8. Pasting "1234567890" as one insertion keeps
            // "123456789".
            int limit = Math.min(end, 9);
            StringBuilder builder = new StringBuilder(end);
            for (int index = start; index < limit; index++) {
                char ch = source.charAt(index);
                if (Character.isDigit(ch))
                    builder.append(ch);
                else if (ch == '.') {
                    // A point is kept only if this insertion has none yet and the text that stays
                    // has none. Typing "." into "1.5" is dropped, but replacing a selected "1.5"
                    // with "." is allowed.
                    if (builder.indexOf(".") == -1 && !tienePunto(dest, dstart, dend))
                        builder.append(ch);
                }
            }
            // Returning a string, which is never null, makes the filtered text replace the input,
            // so rejected characters disappear.
            return builder.toString();
        }

        // Whether the text that is kept (outside the replaced range) already has a decimal point.
        private boolean tienePunto(Spanned dest, int dstart, int dend) {
            for (int k = 0; k < dest.length(); k++) {
                if ((k < dstart || k >= dend) && dest.charAt(k) == '.')
                    return true;
            }
            return false;
        }
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the product code from the extras as the subtitle and enables the up arrow handled
        // below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(codigo);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();
        // Up finishes without calling setResult, so the caller receives RESULT_CANCELED and no
        // quantity.
        if (itemId == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

}
