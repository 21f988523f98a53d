/*
 * Lists Inventario folios, showing the folio, its description and a tag for the last update date.
 * Two flag icons mark folios pending sync and folios generated with quantities per group. A date
 * from today is drawn in a highlight colour and older dates in grey. porSync reports whether any
 * listed folio is still pending sync.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.Inventario
import com.belviria.movil.movilpost.utils.Formatter

class InventFolioList(context: Context) : BaseList<Inventario>(context) {

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_folio, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]


        holder.icon.setBackgroundResource(R.mipmap.ic_inventario)

        // INVISIBLE, not GONE, keeps the icon's space so the rest of the row does not shift.
        holder.notification.visibility = if(obj.por_sync) View.VISIBLE else View.INVISIBLE
        //Indica que el folio se generó con cantidas por grupo
        holder.notification2.visibility = if(obj.ctrl_grupo) View.VISIBLE else View.INVISIBLE

        holder.title.text = obj.folio
        holder.subtitle.text = obj.descripcion

        holder.textR.text = Formatter.fechaTag(obj.fecha_actualizacion)
        // Both branches set the colour because rows are recycled and would otherwise keep the
        // previous row's colour.
        if(Formatter.esDeHoy(obj.fecha_actualizacion))
            holder.textR.setTextColor(context.resources.getColor(R.color.colorConsultaPrecios))
        else
            holder.textR.setTextColor(Color.parseColor("#555555"))
    }

    /**
     * Returns true at the first folio with por_sync set, and false when the list is empty.
     */
    fun porSync():Boolean {
        for (obj in this) {
            if(obj.por_sync)
                return true
        }
        return false
    }

    class Holder(convertView: View)  {
        val icon: ImageView = convertView.findViewById<View>(R.id.icon) as ImageView
        val notification: ImageView = convertView.findViewById<View>(R.id.notification) as ImageView
        val notification2 = convertView.findViewById<View>(R.id.notification2) as ImageView

        val title: TextView = convertView.findViewById<View>(R.id.title) as TextView
        val subtitle: TextView = convertView.findViewById<View>(R.id.subtitle) as TextView
        val textR: TextView = convertView.findViewById<View>(R.id.textR) as TextView
    }
}
