/*
 * Lists RompeFilas.View folio records, reusing the list_row_folio layout. Each row shows the folio
 * id as its title, a customer name or RFC as the subtitle, alm_nombre as the header and the
 * last-update date on the right. Empty subtitle and header lines are hidden. Tapping the icon
 * opens verDetalles, a non-cancelable dialog whose text Formatter.detalles builds from an ordered
 * label map.
 */
package com.belviria.movil.movilpost.components.list

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.RompeFilas
import com.belviria.movil.movilpost.utils.Formatter

import juno.util.Strings

class RompeFolioList(context: Activity) : BaseList<RompeFilas.View>(context){

    override fun newView(parent: ViewGroup): View{
        val v = inflater.inflate(R.layout.list_row_folio, parent, false)
        v.tag = Holder(v)
        return v
    }

    override fun bindView(position: Int, v: View){
        val holder = v.tag as Holder

        // objects is force-unwrapped here, so a list must be set before any row is bound.
        val obj = objects!![position]

        holder.icon.setBackgroundResource(R.mipmap.ic_rompe_filas)
        holder.icon.setOnClickListener { view -> verDetalles(obj) }

        holder.title.text = obj.id.toString()
        // The subtitle prefers cli_razon_social, then cli_rfc, then an empty string. When both are
        // empty, the next line hides the subtitle.
        holder.subtitle.text = Strings.ifEmpty(obj.cli_razon_social, Strings.ifEmpty(obj.cli_rfc , ""))
        holder.subtitle.visibility = if(Strings.isNotEmpty(holder.subtitle.text)) View.VISIBLE else View.GONE

        // Visibility is set in both directions on every bind, so a header hidden for one folio
        // does not stay hidden for the next.
        holder.header.text = obj.alm_nombre
        holder.header.visibility = if(Strings.isNotEmpty(holder.header.text)) View.VISIBLE else View.GONE

        holder.textR.text = Formatter.fechaTag(obj.fecha_actualizacion)
        // Dates from today get the highlight color and every other date gets a fixed gray. Both
        // branches set a color, so no row keeps a previous highlight.
        if(Formatter.esDeHoy(obj.fecha_actualizacion))
            holder.textR.setTextColor(context.resources.getColor(R.color.colorConsultaPrecios))
        else
            holder.textR.setTextColor(Color.parseColor("#555555"))
    }

    fun verDetalles(rf: RompeFilas.View){
        // A cli_codigo of 0 counts as no customer and shows "N/A". Otherwise the map holds the raw
        // Long, so the map's values are of mixed types.
        val map = linkedMapOf(
            "Código del cliente"     to  if(rf.cli_codigo == 0L) "N/A" else rf.cli_codigo,
            "Razón Social del cliente" to  Strings.ifEmpty(rf.cli_razon_social , "N/A"),
            "RFC del cliente"        to  Strings.ifEmpty(rf.cli_rfc, "N/A"),
            "Tipo precio"   to  rf.cli_columna_precio,
            "Fecha de creación"      to  Formatter.fechaHoraLarga(rf.fecha_creacion),
            "Fecha de actualización" to  Formatter.fechaHoraLarga(rf.fecha_actualizacion)
        )

        // With setCancelable(false), back presses and outside taps do not close the dialog, so the
        // Cerrar button is the only way to dismiss it.
        AlertDialog.Builder(context)
            .setIcon(R.mipmap.ic_rompe_filas)
            .setTitle("Folio:" + rf.id)
            .setMessage (Formatter.detalles(map))
            .setCancelable(false)
            .setNegativeButton("Cerrar"){dialog, which ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * This is the same set of views as in the other list rows, plus a header view that must exist
     * in list_row_folio.
     */
    class Holder(convertView: View){
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val title: TextView = convertView.findViewById(R.id.title)
        val subtitle: TextView = convertView.findViewById(R.id.subtitle)
        val textR: TextView = convertView.findViewById(R.id.textR)
        val header: TextView = convertView.findViewById(R.id.header)
    }
}
