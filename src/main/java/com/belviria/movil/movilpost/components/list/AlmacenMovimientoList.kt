/*
 * Adapter list of AlmacenMovimiento items that shows each row's code, formatted quantity, name and
 * a shared operation label. Tapping a row's icon opens a dialog with that item's details. Rows
 * keep a Holder in their tag, which newView sets and bindView reads. totalCantidad adds up the
 * quantities of all items in the list.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.AlmacenMovimiento
import com.belviria.movil.movilpost.utils.Formatter

class AlmacenMovimientoList(context: Context):BaseList<AlmacenMovimiento>(context) {

    /**
     * Label set by the caller and shown in the location field of every row; set it before the rows
     * are bound, since it defaults to empty.
     */
    var operacion="";

    override fun newView(parent: ViewGroup): View {
        val convertView= inflater.inflate(R.layout.list_row_inv_item, parent, false);
        val holder=Holder(convertView)
        convertView.setTag(holder);
        return convertView;
    }

    override fun bindView(position: Int, v: View) {
        val holder= v.getTag() as Holder;
        val obj= objects.get(position);
        // A new listener is attached on each bind, so the icon opens the details of the item now
        // shown rather than an earlier one.
        holder.icon.setOnClickListener {
            mostrarDetalles(obj)
        }
        holder.subIcon.setVisibility(View.GONE);
        holder.codigo.setText(obj.codigo);
        holder.cantidad.setText(Formatter.fnum(obj.cantidad));
        holder.cat_desc.setText(obj.nombre);

        holder.cat_ubica.setText(operacion);
    }
    fun mostrarDetalles(o:AlmacenMovimiento){
        // linkedMapOf keeps insertion order, so the details are listed as code, then description,
        // then quantity.
        val map= linkedMapOf<String,String>(
                "Código" to o.codigo,
                "Descripción" to o.nombre,
                "Cantidad" to Formatter.fnum(o.cantidad)
        );
        AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_caja_amarillo)
                .setTitle(o.codigo)
                .setMessage(Formatter.detalles(map))
                .setNeutralButton("Aceptar",null)
                .create()
                .show()
    }

    /**
     * Returns 0.0 for an empty list; for example, quantities 2.5 and 1.0 give 3.5.
     */
    public fun totalCantidad():Double{
        var c=0.0;
        for(m in objects){
            c+=m.cantidad;
        }
        return c;
    }

    class Holder (convertView: View) {
        val icon=convertView.findViewById(R.id.icon) as ImageView;
        val subIcon=convertView.findViewById(R.id.subIcon) as ImageView;
        val codigo=convertView.findViewById(R.id.txtCodigo) as TextView;
        val cantidad=convertView.findViewById(R.id.txtCantidad) as TextView;
        val cat_desc=convertView.findViewById(R.id.txtDesc) as TextView;
        val cat_ubica=convertView.findViewById(R.id.txtUbicacion) as TextView;
    }

}
