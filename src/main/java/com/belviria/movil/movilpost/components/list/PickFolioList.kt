/*
 * Adapts a list of Picking.View records into rows of the list_row_folio layout, one per folio.
 * newView inflates a row and stores a Holder in its tag. bindView casts that tag back and fills in
 * the folio, the client and a date label that is coloured differently when it falls today. It also
 * sets a rounded box icon whose colour comes from comparing the record's pl and escaneados counts.
 * That icon is visible only when the flag read from KeyGen at construction is set.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.Picking
import com.belviria.movil.movilpost.utils.Formatter
import com.belviria.movil.movilpost.utils.ImageUtils
import com.belviria.movil.movilpost.utils.KeyGen

class PickFolioList(context: Context) : BaseList<Picking.View>(context) {

    /**
     * Read once when the list is built, so a later change is seen only by a new instance; it
     * decides whether notification2 is visible in every row.
     */
    val llave_activa = KeyGen.get().llave_activa()

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_folio, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]
        holder.icon.setBackgroundResource(R.mipmap.ic_picking)
        holder.title.text = obj.folio
        holder.subtitle.text = obj.cliente;
        holder.textR.text = Formatter.fechaTag(obj.fecha_actualizacion)

        var bitmap = ImageUtils.bitmap(getImageResource(obj))
        holder.notification2.setImageBitmap(ImageUtils.getRoundedCornerBitmap(bitmap, 100))
        holder.notification2.setBackground(null)
        holder.notification2.setVisibility(if (llave_activa) View.VISIBLE else View.GONE)

        if (Formatter.esDeHoy(obj.fecha_actualizacion) ) {
            holder.textR.setTextColor(context.resources.getColor(R.color.colorConsultaPrecios))
        } else {
            holder.textR.setTextColor(Color.parseColor("#555555"))
        }
    }

    class Holder(convertView: View) {

        val icon: ImageView
        val title: TextView
        val subtitle: TextView
        val textR: TextView
        val notification2: ImageView

        init {
            icon = convertView.findViewById<View>(R.id.icon) as ImageView
            title = convertView.findViewById<View>(R.id.title) as TextView
            subtitle = convertView.findViewById<View>(R.id.subtitle) as TextView
            textR = convertView.findViewById(R.id.textR)
            notification2 = convertView.findViewById(R.id.notification2)
        }

    }

    companion object {

        @JvmStatic
        fun getImageResource(item: Picking.View): Int {
            return getImageResource(item.pl.toFloat(), item.escaneados.toFloat())
        }

        // Box icon chosen by comparing the expected quantity (pl) with the scanned one (es)
        @JvmStatic
        fun getImageResource(pl: Float, es: Float): Int {
            // Order matters: a pl of zero wins before es is looked at. With pl=10, es=0 gives
            // white, es=10 green, es=12 blue and es=4 yellow. The last branch is reached only when
            // a value is NaN, since every comparison above is then false.
            return if (pl == 0f) R.mipmap.ic_caja_rojo
            else if (es == 0f) R.mipmap.ic_caja_blanca
            else if (pl == es) R.mipmap.ic_caja_verde
            else if (es > pl) R.mipmap.ic_caja_azul
            else if (pl > es) R.mipmap.ic_caja_amarillo
            else android.R.drawable.ic_delete
        }

    }
}
