/*
 * Prints a partial picking label in the background: doInBackground reads the printer settings,
 * opens the socket, calls imprimir and always closes the socket in finally. imprimir loads the
 * picking the folio belongs to, copies the folio's movements into items, fills the header
 * parameters and hands itself to EtiBuild as the row callback. The callback state is shared:
 * header empties qrRecords, record appends the row at each position and adds its masked fields,
 * and footer encodes every collected row into one QR. So header must run before the rows and
 * footer after them. onResponse shows a notification only when a print to a file socket succeeded.
 */
package com.belviria.movil.movilpost.utils.printer;

import android.util.Log;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.app.conf.ConfImpresoraAct;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingMovimientoP;
import com.belviria.movil.movilpost.utils.Archivo;
import com.belviria.movil.movilpost.utils.Formatter;
import com.belviria.movil.movilpost.utils.barcode.MascaraCapQR;
import com.belviria.movil.movilpost.utils.printer.blade.EtiBuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import juno.concurrent.AbstractAsync;
import juno.io.IOUtils;
import juno.util.Convert;

import zaldanor.connection.FileSocket;
import zaldanor.connection.PrinterSocket;
import zaldanor.zpl.Zpl;

public class PickingParcialEtiqueta extends AbstractAsync<Boolean> implements EtiBuild.It {

  private final String TAG = PickingParcialEtiqueta.class.getSimpleName();

  /**
   * Refilled from the folio on every imprimir call; record reads it by position, so positions run
   * from 0 to size() minus one.
   */
  final List<PickingMovimientoP> items = new ArrayList<>();
  /**
   * Rows passed to record since the last header; footer turns exactly these into the QR.
   */
  final List<PickingMovimientoP> qrRecords = new ArrayList<>();

  final PickingFolioP folioP;
  final Zpl zpl = new Zpl(null);
  protected final ConfImpresoraAct.Prefe confImpresora = ConfImpresoraAct.Prefe.getInstance();
  protected final MascaraCapQR mascaraCapQR = MascaraCapQR.fabrica(MascaraCapQR.PICKING_MOVIMIENTOSP);

  /**
   * Kept as a field so onResponse can still check the socket type after doInBackground has closed
   * it.
   */
  PrinterSocket _socket;

  public PickingParcialEtiqueta(PickingFolioP folioP) {
    this.folioP = folioP;
  }

  /**
   * A format file returned by Archivo.getFormato takes precedence; the bundled asset is used only
   * when that file does not exist. The caller gets an open stream.
   */
  public InputStream defaultFormat() throws Exception {
    File formato = Archivo.getFormato("lbl_pick_parcial.blade.eti");
    if (formato.exists()) {
      return new FileInputStream(formato);
    } else {
      return App.getAppContext().getAssets().open("picking_parcial/lbl_pick_parcial.blade.eti");
    }
  }

  public boolean imprimir(PrinterSocket printerSocket) throws Exception {
    Log.d(TAG, "imprimir()");
    Picking pick = Picking.dao().findById(folioP.id_picking);

    // Clearing first keeps rows from an earlier call on the same instance from being printed
    // again.
    items.clear();
    items.addAll(folioP.movimientos());

    HashMap<String, Object> params = new HashMap<>();
    params.put("id_picking", pick.id);
    params.put("folio", pick.folio);
    params.put("cliente", pick.cliente);
    params.put("folio_p_fecha", Formatter.fdate("yyyy-MM-dd", folioP.fecha_creacion));
    params.put("folio_p_id", folioP.id);
    params.put("date", Formatter.fdate("yyyy-MM-dd", new Date()));
    params.put("datetime", Formatter.fdate("yyyy-MM-dd HH:mm:ss", new Date()));

    EtiBuild etiBuild = EtiBuild.of(defaultFormat());
    etiBuild.setParams(params);

    Log.d(TAG, "etiBuild=\n" + etiBuild.toString());
    etiBuild.print(this, printerSocket);
    Log.d(TAG, "etiBuild.printed");

    return true;
  }


  @Override
  public void header(Map<String, Object> values) {
    Log.d(TAG, "header[" + values + "]");
    qrRecords.clear();
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public void record(Map<String, Object> values, int position) {
    Log.d(TAG, "record[values:" + values + ",position:" + position + "]");
    PickingMovimientoP item = items.get(position);
    qrRecords.add(item);
    // Each value of the mask map is replaced by its ZPL-formatted string form before it is merged
    // into the label values. Putting over existing keys only changes values, so the loop does not
    // alter the key set it iterates.
    Map map = mascaraCapQR.toMap(item);

    Set<Map.Entry<String, Object>> entrySet = map.entrySet();
    for (Map.Entry<String, Object> entry : entrySet) {
      map.put(entry.getKey(), zpl.formatField(Convert.toString(entry.getValue())));
    }
    values.putAll(map);
  }

  @Override
  public void footer(Map<String, Object> values) {
    Log.d(TAG, "footer[" + values + "]");
    // The QR covers all rows recorded since header, so it needs every record call to have happened
    // first.
    String qrCode = mascaraCapQR.qr(qrRecords);
    values.put("qr", qrCode);
    values.put("qr_zpl", zpl.formatField(qrCode));
    values.put("qr_ancho_celda", mascaraCapQR.getAnchoCelda());
  }

  @Override
  public Boolean doInBackground() throws Exception {
    try {
      // Settings are re-read on every run, so a printer change takes effect at the next print.
      confImpresora.leer();
      _socket = confImpresora.getPrinterSocket();
      _socket.open();

      Boolean ok = imprimir(_socket);
      // Waits 200 ms after printing, before finally closes the socket.
      PrinterSocket.delay(200L);
      return ok;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      // Wraps the failure in a new Exception whose message adds a prefix to the original message;
      // the full stack trace is logged just above.
      throw new Exception("Error al imprimir: \n" + e.getMessage());
    } finally {
      Log.d(TAG, "finally");
      IOUtils.closeQuietly(_socket);
    }
  }

  @Override
  public void onFailure(Exception e) {
    Log.d(TAG, "onFailure()");
    super.onFailure(e);
    e.printStackTrace();
  }

  @Override
  public void onResponse(Boolean response) throws Exception {
    Log.d(TAG, "onResponse()");
    super.onResponse(response);
    // Only a successful print to a FileSocket produces the notification with the written file.
    if (response && _socket instanceof FileSocket) {
      ConfImpresoraAct.mostrarNotificacion(((FileSocket)_socket).getFile());
    }
  }
}
