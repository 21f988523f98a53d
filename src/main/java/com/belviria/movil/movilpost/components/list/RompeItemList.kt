/*
 * Lists RompeFilasItem.View entries with quantity, price and catalog data, and opens a detail
 * dialog from each row's icon. It also sums quantities and line amounts over the whole list.
 * bindView decides whether to show the value from precio_oferta() next to the item price, and how
 * to style the item price. totalCantidad and totalPrecio read objects directly and do not depend
 * on any row being bound. getImageResource is a JvmStatic companion function, so it can be called
 * without an instance.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.RompeFilasItem
import com.belviria.movil.movilpost.utils.Formatter

import juno.util.Strings

class RompeItemList(context: Context) : BaseList<RompeFilasItem.View>(context){

    override fun newView(parent: ViewGroup): View{
        val v = inflater.inflate(R.layout.list_row_rompe_item, parent, false)
        v.tag = Holder(v)
        return v
    }

    override fun bindView(position: Int, v: View){
        val holder = v.tag as Holder
        val obj = objects!![position]

        holder.icon.setImageResource( getImageResource(obj))
        holder.icon.setOnClickListener { view -> mostrarDetalles(obj) }

        // With no cat_desc, codigo fills the main line and the secondary line is hidden. Otherwise
        // the description leads and codigo moves to the secondary line.
        val noCati = Strings.isEmpty(obj.cat_desc)
        val noUb = Strings.isEmpty(obj.cat_ubica)
        holder.codigo.text = if(noCati) obj.codigo else obj.cat_desc
        holder.cantidad.text = Formatter.fnum(obj.cantidad)

        // This value is shown as the catalog price and compared against the item's own precio
        // below.
        var precio = obj.precio_oferta()

        // Catalog price only shown when requested and different from the item price
        holder.cat_precio.text = Formatter.fmoneda(precio)
        holder.cat_precio.visibility = if(obj.up_precio == 1)  View.VISIBLE else View.GONE
        holder.cat_precio.visibility = if(obj.precio == precio) View.GONE else holder.cat_precio.visibility

        // The item price gets the primary border only when the catalog has an offer and the
        // catalog price line is hidden. Both branches set the background and text color, so a
        // reused row is fully reset.
        if( obj.cat_tieneOferta() && holder.cat_precio.visibility == View.GONE){
            holder.precio.setBackgroundResource(R.drawable.rounded_border_primary)
            holder.precio.setTextColor(ContextCompat.getColor(context, R.color.colorText))
        } else {
            holder.precio.setBackgroundResource(R.drawable.rounded_border_default)
            holder.precio.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }

        holder.precio.text = Formatter.fmoneda(obj.precio)
        
        holder.cat_desc.text = obj.codigo
        holder.cat_desc.visibility = if(noCati) View.GONE else View.VISIBLE

        holder.cat_ubica.text = obj.cat_ubica
        holder.cat_ubica.visibility = if(noUb) View.GONE else View.VISIBLE
    }

    /**
     * Adds cantidad over every item in objects. An empty list gives 0.0.
     */
    fun totalCantidad(): Double{
        var c = 0.0
        for(r in objects)
            c += r.cantidad
        return c
    }

    /**
     * Adds precio_x_cant() for each item. Example: items giving 2.5 and 4.0 total 6.5, and an
     * empty list gives 0.0.
     */
    fun totalPrecio(): Double{
        var c = 0.0
        for(r in objects)
            c += r.precio_x_cant()
        return c
    }

    /**
     * The dialog shows cat_desc even when it is empty. Its icon is always the yellow box, even for
     * items whose row shows the red one. The map order sets the field order.
     */
    fun mostrarDetalles(obj: RompeFilasItem.View){
        val map = linkedMapOf(
            "Descripción" to  obj.cat_desc,
            "Unidad" to  obj.cat_unidad,
            "Cantidad" to  Formatter.fnum(obj.cantidad),
            "Precio Default" to  Formatter.fmoneda( obj.precioDefault() ),
            "Precio Cliente" to  Formatter.fmoneda( obj.cat_precio() ),
            "Oferta" to  Formatter.fmoneda(obj.cat_oferta),
            "Ubicación" to  obj.cat_ubica,
            "Observación" to  obj.cat_obs,
            "Fecha de creación" to  Formatter.fechaHoraLarga(obj.fecha_creacion),
            "Fecha de actualización" to  Formatter.fechaHoraLarga(obj.fecha_actualizacion)
        )

        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_caja_amarillo)
            .setTitle(obj.codigo)
            .setMessage (Formatter.detalles(map))
            .setNeutralButton("Aceptar", null)
            .create()
            .show()
    }

    /**
     * Every id must exist in list_row_rompe_item. Note that cat_desc is bound to txtDesc but
     * receives codigo in bindView.
     */
    class Holder(convertView: View){
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val codigo: TextView = convertView.findViewById(R.id.txtCodigo)
        val cat_desc: TextView = convertView.findViewById(R.id.txtDesc)
        val cat_ubica: TextView = convertView.findViewById(R.id.txtUbicacion)

        val cantidad: TextView = convertView.findViewById(R.id.txtCantidad)
        val precio: TextView = convertView.findViewById(R.id.txtPrecio)
        val cat_precio: TextView = convertView.findViewById(R.id.txtPrecioCat)
    }

    companion object {
        /**
         * A cat_id of 0 picks the red box icon, and any other id picks the yellow one. Example: an
         * item with cat_id 0L gets ic_caja_rojo.
         */
        @JvmStatic
        fun getImageResource(item: RompeFilasItem.View): Int{
            return if(item.cat_id == 0L)
                R.mipmap.ic_caja_rojo
            else
                R.mipmap.ic_caja_amarillo
        }
    }
}
