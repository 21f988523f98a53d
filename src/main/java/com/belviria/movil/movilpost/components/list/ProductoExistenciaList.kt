/*
 * Adapts ProductoExistencia.View records into rows of list_row_existencias_item. Each row shows a
 * product code, its description and four formatted quantities: entradas, salidas, salidas_rf and
 * existencias. newView inflates a row and stores a Holder in its tag, so bindView reuses the
 * looked-up views instead of searching the layout again.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.ProductoExistencia
import com.belviria.movil.movilpost.utils.Formatter

class ProductoExistenciaList(context: Context) : BaseList<ProductoExistencia.View>(context) {

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_existencias_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    /**
     * Relies on the view having been created by newView, since a view without a Holder tag makes
     * the cast fail. The existencias value is shown as received, not computed from the other
     * three.
     */
    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]
        holder.codigo.text = obj.codigo
        holder.entradas.text = Formatter.fnum(obj.entradas)
        holder.salidas.text = Formatter.fnum(obj.salidas)
        holder.salidas_rf.text = Formatter.fnum(obj.salidas_rf)
        holder.existencia.text = Formatter.fnum(obj.existencias)
        holder.cat_desc.text = obj.cat_desc
    }

    class Holder(convertView: View) {

        val codigo: TextView
        val entradas: TextView
        val salidas: TextView
        val salidas_rf: TextView
        val existencia: TextView
        val cat_desc: TextView

        init {
            codigo = convertView.findViewById<View>(R.id.txtCodigo) as TextView
            entradas = convertView.findViewById<View>(R.id.txtE) as TextView
            salidas = convertView.findViewById<View>(R.id.txtS) as TextView
            salidas_rf = convertView.findViewById<View>(R.id.txtSF) as TextView
            existencia = convertView.findViewById<View>(R.id.txtExistencia) as TextView
            cat_desc = convertView.findViewById<View>(R.id.txtDesc) as TextView
        }

    }

}
