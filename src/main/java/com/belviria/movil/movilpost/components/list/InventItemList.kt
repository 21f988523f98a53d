/*
 * Displays inventory items in a list, one row per InventarioItem.View, with a Holder cached in
 * each row view's tag so bindView reuses its view lookups. Each row shows the code, formatted
 * quantity, description and location, and tapping the icon opens a details dialog. The list can
 * also sum all quantities and answer whether a code needs serial control.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.InventarioItem
import com.belviria.movil.movilpost.modelo.Producto
import com.belviria.movil.movilpost.utils.Formatter

import juno.util.Strings

class InventItemList(context: Context): BaseList<InventarioItem.View>(context){

    override fun newView(parent: ViewGroup): View {
        val v = inflater.inflate(R.layout.list_row_inv_item, parent, false)
        val holder = Holder(v)
        // bindView casts the tag back to Holder, so every view passed to bindView must have been
        // created by newView.
        v.tag = holder
        return v
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]
        // The listener is set again on each bind; otherwise a recycled row would open the details
        // of the item it showed before.
        holder.icon.setOnClickListener{ mostrarDetalles(obj) }
        holder.subIcon.visibility = if(obj.ctrl_serie) View.VISIBLE else View.GONE
        // Falls back to cat_cod_int when codigo is empty.
        holder.codigo.text = Strings.ifEmpty(obj.codigo, obj.cat_cod_int)
        holder.cantidad.text = Formatter.fnum(obj.cantidad)
        holder.cat_desc.text = obj.cat_desc
        holder.cat_ubica.text = obj.cat_ubica
        // Must run after the texts are set, because validar hides description and location based
        // on the text just assigned.
        holder.validar(obj)
    }

    /**
     * Returns 0.0 for an empty list.
     */
    fun totalCantidad(): Double = objects.sumByDouble { it.cantidad }

    fun mostrarDetalles(o: InventarioItem.View){
        // A linked map keeps insertion order, so the dialog lists the fields in the order written
        // here.
        val det = linkedMapOf(
                "Código Interno" to o.cat_cod_int,
                "Descripción" to o.cat_desc,
                "Unidad" to o.cat_unidad,
                "Cantidad" to Formatter.fnum(o.cantidad),
                "Ubicación" to o.cat_ubica,
                "Observación" to o.cat_obs,
                "Origen" to o.cat_origen,
                "Estado" to o.cat_estado,
                "Fecha de creación" to Formatter.fechaHoraLarga(o.fecha_creacion),
                "Fecha de actualización" to Formatter.fechaHoraLarga(o.fecha_actualizacion)
        )
        AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_caja_amarillo)
                .setTitle(o.codigo)
                .setMessage(Formatter.detalles(det))
                .setNeutralButton("Aceptar", null)
                .create().show()
    }
    
    /**
     * Only the first row whose codigo equals the argument is checked. If its ctrl_serie is set,
     * the answer is true; otherwise, as when no row matches, the answer comes from
     * Producto.tieneCtrlSerie.
     */
    fun tieneCtrlSerie(codigo: String): Boolean {
        for(it in this){
            if (codigo == it.codigo){
                return if(it.ctrl_serie) true else Producto.tieneCtrlSerie(codigo)
            }
        }
        return Producto.tieneCtrlSerie(codigo)
    }

    class Holder(convertView: View) {
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val subIcon: ImageView = convertView.findViewById(R.id.subIcon)
        val codigo: TextView = convertView.findViewById(R.id.txtCodigo)
        val cantidad: TextView = convertView.findViewById(R.id.txtCantidad)
        val cat_desc: TextView = convertView.findViewById(R.id.txtDesc)
        val cat_ubica: TextView = convertView.findViewById(R.id.txtUbicacion)

        fun validar(obj: InventarioItem.View) {
            // Matches the state text exactly and case-sensitively; any state other than the two
            // listed gets the third color.
            when (obj.cat_estado){
                "Válido" -> codigo.setTextColor(Color.parseColor("#555555"))
                "Por Validar" -> codigo.setTextColor(Color.parseColor("#999999"))
                else -> codigo.setTextColor(Color.parseColor("#DC3545"))
            }
            // Visibility is set both ways so a recycled row shows these fields again when the new
            // item has text.
            cat_desc.visibility = if(Strings.isBlank(cat_desc.text)) View.GONE else View.VISIBLE
            cat_ubica.visibility = if(Strings.isBlank(cat_ubica.text)) View.GONE else View.VISIBLE
        }
    }

}
