/*
 * Lists InventarioGrupo.View summaries, showing the name, item count, short update date and
 * formatted total for each. Tapping a row's icon opens a details dialog through mostrarDetalles.
 * totalItems and totalCantidad sum across all current objects, for example to show overall figures
 * next to the list.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.InventarioGrupo
import com.belviria.movil.movilpost.utils.Formatter

class InventGrupoList(context: Context) : BaseList<InventarioGrupo.View>(context) {

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_inv_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]

        holder.icon.setImageResource(R.mipmap.ic_cajas)
        // The listener is set again on each bind so a recycled row opens the details of the group
        // it now shows.
        holder.icon.setOnClickListener {  mostrarDetalles(obj) }

        // The sub icon in the shared row layout is always hidden in this list.
        holder.subIcon.visibility = View.GONE
        holder.txtDesc.text = obj.nombre
        holder.txtCodigo.text = "Items: ${obj.items}"
        holder.txtUbicacion.text = Formatter.fechaCorta(obj.fecha_actualizacion)
        holder.txtCantidad.text = "Total: ${Formatter.fnum(obj.total)}"
    }

    fun mostrarDetalles(o:InventarioGrupo.View) {
        // linkedMapOf keeps insertion order, so the dialog lists the fields in the order written
        // here. Items and Total are passed as raw values, unlike the row, which formats the total
        // with fnum.
        val detalles = linkedMapOf(
                "Nombre" to  o.nombre,
                "Items" to o.items,
                "Total" to o.total,
                "Fecha de creación" to Formatter.fechaHoraLarga(o.fecha_creacion),
                "Fecha de actualización" to Formatter.fechaHoraLarga(o.fecha_actualizacion)
        )

        AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_cajas)
                .setTitle(o.nombre)
                .setMessage(Formatter.detalles(detalles))
                .setNeutralButton("Aceptar", null)
                .create().show()
    }

    /**
     * Returns 0 for an empty list. For example, groups with 3 and 5 items give 8.
     */
    fun totalItems():Int{
        var total = 0
        objects.forEach {
            total += it.items
        }
        return total
    }

    /**
     * Sums as Double, so groups with totals 1.5 and 2.25 give 3.75, and the result starts at 0.0
     * for an empty list.
     */
    fun totalCantidad():Double{
        var total = 0.0
        objects.forEach {
            total += it.total
        }
        return total
    }

    class Holder(convertView: View)  {
        val icon: ImageView = convertView.findViewById<View>(R.id.icon) as ImageView
        val subIcon: ImageView = convertView.findViewById<View>(R.id.subIcon) as ImageView

        val txtDesc: TextView = convertView.findViewById<View>(R.id.txtDesc) as TextView
        val txtUbicacion: TextView = convertView.findViewById<View>(R.id.txtUbicacion) as TextView
        val txtCodigo: TextView = convertView.findViewById<View>(R.id.txtCodigo) as TextView
        val txtCantidad: TextView = convertView.findViewById<View>(R.id.txtCantidad) as TextView
    }
}
