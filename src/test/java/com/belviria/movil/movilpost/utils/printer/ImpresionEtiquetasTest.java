/*
 * Prints labels through the app's screens to the file printer and inspects the file written. Each
 * test saves a printer configuration (language and width) in ConfImpresoraAct, stores data in the
 * database and opens the screen by Intent. It then triggers the print, which runs in the
 * background. Impresora.esperarArchivo waits for the print-to-file notification and returns the
 * file as UTF-8. The partial-delivery tests share movimientosParciales. One of them starts with no
 * printer and exercises the retry from the error dialog.
 */
package com.belviria.movil.movilpost.utils.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.pick.PickMovimientosPAct;
import com.belviria.movil.movilpost.app.prod.ImpMarbetesProdAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.utils.Archivo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Labels printed to the file printer: the product label (MarbeteTask) from ImpMarbetesProdAct and
 * the partial-delivery label (PickingParcialEtiqueta) from PickMovimientosPAct.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpresionEtiquetasTest {

    @Before
    public void sesion() {
        Prueba.sesion("ana");
    }

    /** Product 750100 with the given description, printed twice from ImpMarbetesProdAct with formato. */
    private static String imprimirMarbete(String descripcion, File formato) throws Exception {
        Producto producto = new Producto();
        producto.codigo = "750100";
        producto.descripcion = descripcion;
        producto.precio = 25.5;
        producto.unidad = "PZA";
        // Stored so the code typed on the screen finds this product, with its price and unit, in
        // the catalogue.
        producto.insert();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImpMarbetesProdAct.class)
                .putExtra("pathname", formato.getPath());
        Activity act = Robolectric.buildActivity(ImpMarbetesProdAct.class, intent).setup().get();
        EditText codigo = act.findViewById(R.id.editCodigo);
        codigo.setText("750100");
        // Done on the code field loads the product before the copy count and the print button are
        // used.
        codigo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((EditText) act.findViewById(R.id.editCopias)).setText("2");
        // The print does not finish inside the click, so the result is awaited through the
        // notification instead of read right away.
        act.findViewById(R.id.fab).performClick();
        return Impresora.esperarArchivo();
    }

    @Test
    public void marbeteDeProducto() throws Exception {
        Impresora.configurarArchivo(false, false);
        File formato = Archivo.getFormato("marbete_precio_zpl.eti");
        Archivo.path(formato.getParentFile());
        // Puts the bundled format from the app's assets at the path the screen is given as
        // pathname.
        try (InputStream in = App.getAppContext().getAssets().open("drive/marbete_precio_zpl.eti")) {
            Files.copy(in, formato.toPath());
        }

        String impreso = imprimirMarbete("Jabón de barra", formato);
        // The format declares code page 1252 (^CI27): "ó" goes out as the single byte 0xF3.
        assertTrue(impreso.contains("^CI27"));
        // Read again as ISO-8859-1: the single byte 0xF3 is not valid UTF-8, so the UTF-8 string
        // cannot show it as ó.
        byte[] bytes = Files.readAllBytes(ConfImpresoraAct.Prefe.archivoImpresion().toPath());
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("^FDJabón de barra^FS"));
        assertTrue(impreso.contains("^FD750100^FS"));
        // ^PQ2 carries the 2 copies typed into editCopias.
        assertTrue(impreso.contains("^PQ2"));
        // The first notification is the print-to-file one that esperarArchivo waited for.
        Notification aviso = Impresora.notificaciones().get(0);
        assertEquals(1, aviso.actions.length);
        assertEquals("Copiar", aviso.actions[0].title.toString());
        // Tapping the notification offers the file through the FileProvider's content URI.
        Intent ver = shadowOf(aviso.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = App.getAppContext().getContentResolver().openInputStream(ver.getData())) {
            assertEquals(impreso, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** An ESC/POS format: the quoted text of a tag keeps a comma of the description. */
    @Test
    public void marbeteEscPosConComa() throws Exception {
        // ESC/POS at 2 inches.
        Impresora.configurarArchivo(true, false);
        File formato = Archivo.getFormato("marbete_escpos.eti");
        Archivo.path(formato.getParentFile());
        // A text tag whose last, quoted field is DESCRIPCION$, and a QR tag with two placeholders
        // in one quoted field. The comma in the description checks that the quoted text is not
        // split at it.
        Files.write(formato.toPath(), "xTxt:,,,,,L,,,\"DESCRIPCION$\"\nxQR:\"CODIGO$,UNIDAD$\"\n".getBytes(StandardCharsets.UTF_8));

        String impreso = imprimirMarbete("Jabon, de barra", formato);
        assertTrue(impreso.contains("Jabon, de barra"));
        // Code and unit replaced the two placeholders of the QR tag, joined by the comma of the
        // format.
        assertTrue(impreso.contains("750100,PZA"));
    }

    /**
     * Creates picking PK-0099 with one item, 750100 (pl 4, es 1), and moves 2 of it into a new
     * partial folio. Returns an unstarted controller for PickMovimientosPAct on that folio, so
     * each caller chooses when to run setup and can pause and resume it; print true opens the
     * screen in print mode.
     */
    private static ActivityController<PickMovimientosPAct> movimientosParciales(boolean print) {
        Picking picking = new Picking();
        picking.folio = "PK-0099";
        picking.cliente = "Cliente Uno";
        Picking.dao().insert(picking);
        PickingItem item = picking.itemPorCodigo("750100");
        item.pl = 4;
        item.es = 1;
        item.insert();
        List<PickingItem.View> items = picking.items();
        // parcial is set on the view rows before crearFolio, which builds the folio from those
        // rows.
        items.get(0).parcial = 2;
        PickingFolioP folioP = new PickingFolioP();
        folioP.id_picking = picking.id;
        assertTrue(folioP.crearFolio(items));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickMovimientosPAct.class)
                .putExtra("id_picking_folio_parcial", folioP.id).putExtra("print", print);
        return Robolectric.buildActivity(PickMovimientosPAct.class, intent);
    }

    @Test
    public void etiquetaEntregaParcial() throws Exception {
        Impresora.configurarArchivo(false, false);
        // ZPL at 2 inches, configured before the screen opens, so the menu's print goes straight
        // to the file.
        Activity act = movimientosParciales(false).setup().get();
        shadowOf(act).clickMenuItem(R.id.action_print);

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDFolio: PK-0099^FS"));
        assertTrue(impreso.contains("^FH^FD750100^FS"));
        assertTrue(impreso.contains("^FDQA,750100_092^FS"));
    }

    /**
     * Opened in print mode (as PickReporteAct does after closing a partial) with no printer yet:
     * once the file printer is saved from the error dialog the label is printed, not once more
     * when the screen resumes, and the screen closes.
     */
    @Test
    public void configurarDesdeElErrorReintentaLaImpresion() throws Exception {
        // In print mode the screen tries to print on opening and, with no printer saved, shows the
        // error dialog that configurarTrasError answers.
        ActivityController<PickMovimientosPAct> pantalla = movimientosParciales(true);
        Activity act = pantalla.setup().get();
        Impresora.configurarTrasError(act, false, false);
        ShadowToast.reset();
        // After the result has come back, a pause and resume must not start a second print, which
        // would show the "Imprimiendo Ticket..." toast.
        pantalla.pause().resume();
        assertFalse(ShadowToast.showedToast("Imprimiendo Ticket..."));

        String impreso = Impresora.esperarArchivo();
        assertTrue(impreso.contains("^FDQA,750100_092^FS"));
        // The screen is expected to close on its own once the label is printed; Prueba.esperar
        // polls until it is finishing.
        assertTrue(Prueba.esperar(act::isFinishing));
    }
}
