package com.belviria.movil.movilpost.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.Prueba;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A new version of the app opening an older pos.db: the schema is applied again over the rows
 * already stored, and the columns an older table lacks are added.
 */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Test
    public void actualizarConservaFilasYAgregaColumnas() {
        Prueba.sesion("ana");
        Prueba.producto("7501", "Jabón", 0);
        SQLiteDatabase db = DB.openWrite();
        // tb_cliente as an older version left it, without columna_precio and the dates.
        db.execSQL("DROP TABLE tb_cliente");
        db.execSQL("CREATE TABLE tb_cliente (codigo INTEGER PRIMARY KEY, razon_social TEXT, rfc TEXT)");
        db.execSQL("INSERT INTO tb_cliente (codigo, razon_social, rfc) VALUES (?, ?, ?)", new Object[]{7, "Abarrotes", "XAXX010101000"});
        db.setVersion(11);
        DB.getInstance().close();

        DB.init(RuntimeEnvironment.getApplication());

        assertEquals(12, DB.openRead().getVersion());
        assertNotNull(Usuario.obtenerPorUsername("ana"));
        assertEquals("Jabón", Producto.obtenerPorCodigo("7501", true).descripcion);
        try (Cursor c = DB.openRead().rawQuery(
                "SELECT razon_social, columna_precio, fecha_creacion FROM tb_cliente WHERE codigo = ?", DB.args(7))) {
            assertTrue(c.moveToFirst());
            assertEquals("Abarrotes", c.getString(0));
            assertTrue(c.isNull(1));
            assertEquals(0, c.getLong(2));
        }
        // The views were made again and still read the catalogue.
        try (Cursor c = DB.openRead().rawQuery("SELECT cat_desc FROM view_inventario_item", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
