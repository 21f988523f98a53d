/*
 * Tests of rompe-filas sales. Helpers build the data: productos stores two products with a base
 * price and a second price list in precios[1]. almacenRF inserts a rompe-filas warehouse straight
 * through its DAO, and existencias sets a stock row. nuevaVenta drives the new-sale button through
 * the optional client dialog and the warehouse picker. abierta finds a started screen by class,
 * skipping the others. The tests cover a full sale from the main menu, and show that a warehouse
 * saved without a key cannot be rompe-filas, so its sales discharge nothing. They also check that
 * crearMovimientosRF either discharges every item or refuses them all, that a blank code is
 * rejected and that a locked folio takes no changes.
 */
package com.belviria.movil.movilpost.app.rf;

import static com.belviria.movil.movilpost.Prueba.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.app.es.ESAlmacenAct;
import com.belviria.movil.movilpost.app.es.ESAlmacenesAct;
import com.belviria.movil.movilpost.components.list.MenuList;
import com.belviria.movil.movilpost.config.Conf;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.AlmacenFolioRF;
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento;
import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.modelo.RompeFilas;
import com.belviria.movil.movilpost.modelo.RompeFilasItem;
import com.belviria.movil.movilpost.utils.Formatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Rompe-filas sales from MainMenu's tile: client prices, totals, closing (stock, ticket), the
 * licence gate on rompe-filas warehouses and the stock rule the close rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RompeFilasTest {

    @Before
    public void sesion() {
        Prueba.sesion("ana");
    }

    private static void productos() {
        producto("750100", "Leche entera 1L", 25, 22);
        producto("750200", "Pan de caja", 40, 36.5);
    }

    private static void producto(String codigo, String descripcion, double precio, double precio2) {
        Producto p = new Producto();
        p.codigo = codigo;
        p.descripcion = descripcion;
        p.precio = precio;
        // precios[1] is the second price list, the one the sample client in the first test buys
        // at.
        p.precios[1] = precio2;
        p.insert();
    }

    /** A rompe-filas warehouse row for the rule test of crearMovimientosRF. */
    private static long almacenRF(String nombre) {
        // Inserted through the DAO with rompe_filas set, which the warehouse form does not allow
        // without a key (see sinLlaveElAlmacenNoEsRompeFilasYLaVentaNoDescarga); the id is read
        // back after the insert.
        Almacen almacen = new Almacen();
        almacen.nombre = nombre;
        almacen.des = "Caja rápida";
        almacen.rompe_filas = true;
        Almacen.dao().insert(almacen);
        return almacen.id;
    }

    private static void existencias(long id_almacen, String codigo, double cantidad) {
        ProductoExistencia pe = ProductoExistencia.existencia(id_almacen, codigo);
        // Entries and stock are set to the same amount, so the row shows the whole quantity as
        // received.
        pe.entradas = pe.existencias = cantidad;
        ProductoExistencia.dao().save(pe);
    }

    /**
     * The new-sale button: the client found by buscarCliente (null when there are no clients),
     * then the first warehouse the picker lists (none when it lists none).
     */
    private static RompeItemsAct nuevaVenta(RompeFoliosAct folios, String buscarCliente) {
        // When buscarCliente is given, the filtered client list must show exactly one row, which
        // is then chosen.
        folios.findViewById(R.id.fab).performClick();
        if (buscarCliente != null) {
            AlertDialog clientes = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) clientes.findViewById(R.id.editBuscar)).setText(buscarCliente);
            ListView lista = clientes.findViewById(R.id.listView);
            assertEquals(1, lista.getAdapter().getCount());
            lista.performItemClick(null, 0, 0);
        }

        ShadowActivity.IntentForResult picker = abierta(folios, ESAlmacenesAct.class);
        // The picker must open in choose mode ("escoger"), so it returns a warehouse instead of
        // editing one.
        assertTrue(picker.intent.getBooleanExtra("escoger", false));
        ESAlmacenesAct almacenes = Robolectric.buildActivity(ESAlmacenesAct.class, picker.intent).setup().get();
        ListView lista = almacenes.findViewById(R.id.listView);
        // When the picker finished during setup there is no row to click.
        if (!almacenes.isFinishing()) lista.performItemClick(null, 0, 0);
        // Whatever result the picker set, even a cancel, is handed to the folio screen, which then
        // opens the items screen built below.
        shadowOf(folios).receiveResult(picker.intent, shadowOf(almacenes).getResultCode(), shadowOf(almacenes).getResultIntent());

        return Robolectric.buildActivity(RompeItemsAct.class, abierta(folios, RompeItemsAct.class).intent).setup().get();
    }

    private static RompeItemsAct nuevaVenta() {
        // Passing null skips the client dialog step.
        return nuevaVenta(Robolectric.buildActivity(RompeFoliosAct.class).setup().get(), null);
    }

    /** The next screen started from act of the given class (others started before it are skipped). */
    private static ShadowActivity.IntentForResult abierta(Activity act, Class<?> clase) {
        // Each call drains the started screens up to and including the first of the wanted class,
        // so a later call sees only screens started after it.
        ShadowActivity.IntentForResult abierta;
        while ((abierta = shadowOf(act).getNextStartedActivityForResult()) != null)
            if (abierta.intent.getComponent().getClassName().equals(clase.getName())) return abierta;
        throw new AssertionError(clase.getSimpleName() + " no se abrió");
    }

    /** A code read by the scanner: the text, then Enter. */
    private static void escanear(Activity act, String codigo) {
        EditText edit = act.findViewById(R.id.editCodigo);
        edit.setText(codigo);
        // The Done action plays the part of the scanner's Enter.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void ventaConPreciosDelClienteSeCierraEImprime() throws Exception {
        // The first start loads the bundled sample catalogue and clients (assets/drive).
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Waits for the sample data to finish loading: 4 clients and the product whose code ends
        // in 035.
        assertTrue(Prueba.esperar(() -> Cliente.dao().count() == 4 && Producto.existeCodigo("7500000000035")));

        GridView grid = menu.findViewById(R.id.gridView);
        // The tile is found by its title rather than by position.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MenuList.GridItem) grid.getAdapter().getItem(i)).getTitulo().equals("Rompe filas"))
                grid.performItemClick(null, i, i);
        Intent intent = abierta(menu, RompeFoliosAct.class).intent;
        RompeFoliosAct folios = Robolectric.buildActivity(RompeFoliosAct.class, intent).setup().get();

        // Ferretería Muestra buys at price list 2: agua 11.50, arroz 30.90.
        RompeItemsAct items = nuevaVenta(folios, "Ferretería");
        escanear(items, "7500000000011");
        // The code, a tab, then a quantity: 3 units of the 035 product.
        escanear(items, "7500000000035\t3");
        // Scanning the 011 product again raises its quantity to 2 instead of adding a line, as the
        // assertions below check.
        escanear(items, "7500000000011");

        RompeFilas rf = RompeFilas.View.list("").get(0);
        assertEquals(3, rf.cli_codigo);
        assertEquals(11.5, RompeFilasItem.obtenerPorCodigo(rf, "7500000000011").precio, 0);
        assertEquals(2, RompeFilasItem.obtenerPorCodigo(rf, "7500000000011").cantidad, 0);
        assertEquals(30.9, RompeFilasItem.obtenerPorCodigo(rf, "7500000000035").precio, 0);
        // Two lines holding 2 + 3 = 5 units. The total is 2 × 11.50 + 3 × 30.90 = 23.00 + 92.70 =
        // 115.70, the amount later looked for in the ticket.
        assertEquals("2", texto(items, R.id.txtItems));
        assertEquals("5", texto(items, R.id.txtCantidad));
        assertEquals(Formatter.fmoneda(2 * 11.5 + 3 * 30.9), texto(items, R.id.txtTotal));

        // Closing prints the ticket (without a key no warehouse is linked to discharge).
        items.findViewById(R.id.fab).performClick();

        // With rf_reporte_correo the e-mail prompt opens; with no printer set the print fails and
        // offers the printer settings, where the file printer is chosen and the ticket printed.
        AlertDialog correo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Correo", shadowOf(correo).getTitle().toString());
        // Waits until another dialog replaces the e-mail prompt; its positive button opens the
        // printer settings.
        assertTrue(Prueba.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != correo));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult conf = abierta(items, ConfImpresoraAct.class);
        // The settings screen is opened for printing, not in configuration mode.
        assertFalse(conf.intent.getBooleanExtra("modoConf", true));
        ConfImpresoraAct impresora = Robolectric.buildActivity(ConfImpresoraAct.class, conf.intent).setup().get();
        impresora.findViewById(R.id.chkArchivo).performClick();
        shadowOf(impresora).clickMenuItem(0);
        // The settings screen's result code is handed back with no data intent, after which the
        // ticket is printed.
        shadowOf(items).receiveResult(conf.intent, shadowOf(impresora).getResultCode(), null);

        assertTrue(Prueba.esperar(() -> "¡Ticket Impreso!".equals(ShadowToast.getTextOfLatestToast())));
        // The file printer's output is read as UTF-8 text.
        String ticket = new String(Files.readAllBytes(ConfImpresoraAct.Prefe.archivoImpresion().toPath()), StandardCharsets.UTF_8);
        assertTrue(ticket.contains("Folio    : " + rf.id));
        assertTrue(ticket.contains("Ferreter"));
        assertTrue(ticket.contains("Arroz blanco 1 kg"));
        assertTrue(ticket.contains(Formatter.fmoneda(115.7)));

        // The sale list shows it.
        ListView lista = Robolectric.buildActivity(RompeFoliosAct.class).setup().get().findViewById(R.id.listView);
        assertEquals(rf.id, ((RompeFilas.View) lista.getAdapter().getItem(0)).id);
    }

    @Test
    public void sinLlaveElAlmacenNoEsRompeFilasYLaVentaNoDescarga() {
        productos();
        ESAlmacenAct form = Robolectric.buildActivity(ESAlmacenAct.class).setup().get();
        ((EditText) form.findViewById(R.id.editNombre)).setText("Tienda");
        ((EditText) form.findViewById(R.id.editDesc)).setText("Mostrador");
        CheckBox rompeFilas = form.findViewById(R.id.cbRompeFilas);
        // Without a key the rompe-filas box is disabled and unchecked, so the saved warehouse is
        // not a rompe-filas one.
        assertFalse(rompeFilas.isEnabled());
        assertFalse(rompeFilas.isChecked());
        form.findViewById(R.id.fab).performClick();
        Almacen tienda = Almacen.almacenes(false, null).get(0);
        assertFalse(tienda.rompe_filas);
        // 5 units of milk are stocked in the ordinary warehouse, so any discharge would show as a
        // lower count.
        existencias(tienda.id, "750100", 5);

        // The picker has no rompe-filas warehouse to offer, so the sale has none.
        RompeItemsAct items = nuevaVenta();
        escanear(items, "750100");
        items.findViewById(R.id.fab).performClick();

        // The sale itself is saved, but there is no rompe-filas folio and no movement, and the
        // milk stays at 5.
        assertEquals(1, RompeFilas.dao().count());
        assertEquals(0, AlmacenFolioRF.dao().count());
        assertEquals(0, AlmacenMovimiento.dao().count());
        assertEquals(5, ProductoExistencia.existencia(tienda.id, "750100").existencias, 0);
    }

    @Test
    public void crearMovimientosRFDescargaOLoRechazaTodo() throws Exception {
        productos();
        long almacen = almacenRF("Ruta 1");
        // Stock of 10 milk and 2 bread in the rompe-filas warehouse.
        existencias(almacen, "750100", 10);
        existencias(almacen, "750200", 2);

        // 4 milk and 1 bread are sold: both have stock, so both lines are discharged.
        RompeFilas.View rf = RompeFilas.View.obtenerPorId(crearVenta(almacen, 4, 1));
        rf.obtenerAlmacenFolio().crearMovimientosRF(rf.items(), true);
        // One movement for each of the two items.
        assertEquals(2, AlmacenMovimiento.dao().count());
        ProductoExistencia leche = ProductoExistencia.existencia(almacen, "750100");
        assertEquals(6, leche.existencias, 0);
        // 10 − 4 = 6 left. The rompe-filas outflow is stored as a negative, −4.
        assertEquals(-4, leche.salidas_rf, 0);

        // 5 breads against 1 in stock: refused before any write.
        RompeFilas.View corta = RompeFilas.View.obtenerPorId(crearVenta(almacen, 1, 5));
        // After the first sale bread is at 2 − 1 = 1, so 5 breads cannot be covered.
        try {
            corta.obtenerAlmacenFolio().crearMovimientosRF(corta.items(), true);
            // Reached only when no exception was thrown.
            fail();
        } catch (Exception e) {
            assertEquals("El código '750200' tiene '1' existencias.", e.getMessage());
        }
        // Still 2 movements and milk still at 6, though its 1 unit was covered: the whole sale was
        // refused before any line was written.
        assertEquals(2, AlmacenMovimiento.dao().count());
        assertEquals(6, ProductoExistencia.existencia(almacen, "750100").existencias, 0);
    }

    /**
     * Creates the sale and its warehouse folio, then sets and saves the quantity on the sale's
     * item for each of the two codes.
     */
    private static long crearVenta(long almacen, double leche, double pan) {
        RompeFilas rf = new RompeFilas();
        AlmacenFolio folio = rf.crearFolio(almacen);
        assertNotNull(folio);
        RompeFilas.View view = RompeFilas.View.obtenerPorId(rf.id);
        for (String codigo : new String[]{"750100", "750200"}) {
            RompeFilasItem item = view.itemPorCodigo(codigo);
            item.cantidad = codigo.equals("750100") ? leche : pan;
            item.guardar();
        }
        return rf.id;
    }

    @Test
    public void unCodigoVacioSeRechaza() {
        RompeItemsAct items = nuevaVenta();
        // A code made only of spaces counts as empty.
        escanear(items, "  ");
        assertNotNull(((EditText) items.findViewById(R.id.editCodigo)).getError());
        // The sale has no items after the rejection.
        assertEquals(0, RompeFilasItem.View.list(RompeFilas.View.list("").get(0)).size());
    }

    @Test
    public void unFolioBloqueadoNoAceptaCambios() {
        productos();
        Conf.inst.rf_bloquear_folio = true;
        // The e-mail report is turned off, so closing the sale opens no prompt.
        Conf.inst.rf_reporte_correo = false;
        RompeItemsAct items = nuevaVenta();
        escanear(items, "750100");
        items.findViewById(R.id.fab).performClick();
        RompeFilas rf = RompeFilas.View.list("").get(0);
        // With folio locking on, closing the sale marks it locked.
        assertEquals(1, rf.bloqueo);

        // Reopens the items screen with the closed sale's own intent.
        RompeItemsAct otra = Robolectric.buildActivity(RompeItemsAct.class, items.getIntent()).setup().get();
        escanear(otra, "750200");
        // Neither a new line nor a change to the existing milk line is saved.
        assertNull(RompeFilasItem.obtenerPorCodigo(rf, "750200"));
        assertEquals(1, RompeFilasItem.obtenerPorCodigo(rf, "750100").cantidad, 0);
    }
}
