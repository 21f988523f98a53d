/*
 * Shows catalog products as list rows and opens a detail dialog for a single product. newView
 * inflates the row layout and stores a Holder in the view's tag. bindView casts that tag back, so
 * it only works on views that newView created. Tapping a row's icon calls mostrarDetalles with the
 * bound product. That method builds an ordered label-to-value map and passes it to
 * Formatter.detalles for the dialog text.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.config.Conf
import com.belviria.movil.movilpost.modelo.Producto
import com.belviria.movil.movilpost.utils.Formatter

import juno.util.Strings

class ProductoList(context:Context) : BaseList<Producto>(context){

    override fun newView(parent: ViewGroup): View{
        val v = inflater.inflate(R.layout.list_row_folio, parent, false)
        v.tag = Holder(v)
        return v
    }

    override fun bindView(position: Int, v: View){
        val holder = v.tag as Holder

        // objects is force-unwrapped, so binding before a list is set throws, and position must be
        // a valid index into it.
        val obj = objects!![position]

        holder.icon.setBackgroundResource(R.mipmap.ic_catalogo)
        holder.icon.setOnClickListener { view -> mostrarDetalles(obj) }

        // The title uses codigo, with codigo_interno passed to Strings.ifEmpty as the value for an
        // empty codigo.
        holder.title.text = Strings.ifEmpty(obj.codigo , obj.codigo_interno)
        holder.subtitle.text = obj.descripcion
        holder.textR.text = Formatter.fmoneda(obj.precio)
        // Color and flags are set on every bind because rows are recycled. Clearing the flag also
        // clears a strike-through left by an earlier item.
        holder.textR.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        // Regular price is struck through when the product has an offer
        holder.textR.paintFlags = if(obj.tieneOferta()) holder.textR.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                else holder.textR.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }

    fun mostrarDetalles(obj: Producto){
        // linkedMapOf keeps insertion order, so the dialog lists the fields in the order written
        // here. The keys are also the visible labels.
        val map = linkedMapOf(
            "Código Interno"  to obj.codigo_interno,
            "Producto"        to obj.descripcion,
            "Observación"     to obj.observacion,
            "Unidad"          to obj.unidad,
            "Precio"          to Formatter.fmoneda(obj.precio),
            "Oferta"          to Formatter.fmoneda(obj.oferta),
            "Precios"         to obj.precios.joinToString( transform = { Formatter.fmoneda(it) } ),
            "Ubicación"       to obj.ubicacion,
            "Origen"          to obj.origen,
            "Estado"          to obj.estado,
            "Fecha de creación"     to Formatter.fechaHoraLarga(obj.fecha_creacion),
            "Fecha de actualización" to Formatter.fechaHoraLarga(obj.fecha_actualizacion)
        )

        // The key removed here must match the "Precios" label above exactly, or the entry silently
        // stays in the dialog.
        if(!Conf.inst.cat_ver_precios_lista)
            map.remove("Precios")

        // Unlike the row title, the dialog title uses codigo with no fallback to codigo_interno.
        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_catalogo)
            .setTitle(obj.codigo)
            .setMessage (Formatter.detalles(map))
            .setNeutralButton("Aceptar", null)
            .create()
            .show()
    }

    /**
     * Child views are looked up once per inflated row. Each id must exist in list_row_folio, or
     * assigning the lookup to these non-null properties fails when the Holder is built.
     */
    class Holder(convertView: View){
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val title: TextView = convertView.findViewById(R.id.title)
        val subtitle: TextView = convertView.findViewById(R.id.subtitle)
        val textR: TextView = convertView.findViewById(R.id.textR)
    }
}
