/*
 * Adapter list that shows Cliente records in the same list_row_folio layout as AlmacenList, with
 * the RFC as title, razon_social as subtitle and codigo in textR. newView stores a Holder of the
 * row's views in its tag and bindView casts it back, so bound views must come from newView.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.Cliente

class ClienteList ( context: Context): BaseList<Cliente>(context) {

    override fun newView( parent: ViewGroup): View {
        val convertView= inflater.inflate(R.layout.list_row_folio, parent, false)
        convertView.setTag(Holder(convertView))
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        var holder= v.tag as Holder
        val obj=objects.get(position)
        // The icon is set on every bind, so all rows show the client icon whatever the item.
        holder.icon.setBackgroundResource(R.mipmap.ic_cliente)
        holder.title.setText(obj.rfc)
        holder.subtitle.setText(obj.razon_social)
        holder.textR.setText(obj.codigo.toString())
    }

    class Holder(convertView: View){
        val icon=convertView.findViewById(R.id.icon) as ImageView
        val title=convertView.findViewById(R.id.title) as TextView
        val subtitle=convertView.findViewById(R.id.subtitle) as TextView
        val textR=convertView.findViewById(R.id.textR) as TextView
    }

}
