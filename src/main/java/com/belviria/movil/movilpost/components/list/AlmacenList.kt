/*
 * Adapter list that shows Almacen records in the list_row_folio layout. newView inflates a row and
 * stores a Holder of its child views in the tag, and bindView fills that Holder from the item at
 * the given position. Because bindView casts the tag to Holder, it needs a view made by newView.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.Almacen

class AlmacenList( context: Context): BaseList<Almacen>(context){

    override fun newView(parent: ViewGroup): View {
        val convertView=inflater.inflate(R.layout.list_row_folio, parent, false)
        convertView.setTag(Holder(convertView))
        return convertView
    }

    override fun bindView(position: Int, v: View) {
        var holder=v.getTag() as Holder
        val obj=objects.get(position)
        holder.icon.setBackgroundResource(R.mipmap.ic_almacen)
        holder.title.setText(obj.nombre)
        holder.subtitle.setText(obj.des)
        // The empty string is set when rompe_filas is false, so a row that was bound before keeps
        // no stale label.
        holder.textR.setText(if(obj.rompe_filas) "Rompe Filas" else "" )
    }

    class Holder(convertView: View){
        val icon=convertView.findViewById(R.id.icon) as ImageView
        val notification=convertView.findViewById(R.id.notification) as ImageView
        val notification2=convertView.findViewById(R.id.notification2) as ImageView
        val title=convertView.findViewById(R.id.title) as TextView
        val subtitle=convertView.findViewById(R.id.subtitle) as TextView
        val textR=convertView.findViewById(R.id.textR) as TextView
    }


}
