/*
 * Adapts PickingItem.View records into rows of list_row_pick_item and offers queries over the
 * whole list for a picking screen. Each notifyDataSetChanged first picks the record with the
 * latest fecha_actualizacion as current, and bindView paints that row's code green. The row icon
 * follows the same pl-against-scanned rule as PickFolioList, and tapping it opens a detail dialog.
 * The totals, completeness checks and series lookup read the adapter's objects at call time.
 */
package com.belviria.movil.movilpost.components.list

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.PickingItem
import com.belviria.movil.movilpost.modelo.Producto
import com.belviria.movil.movilpost.utils.Formatter
import juno.util.Strings
import java.util.Collections

class PickItemList(context: Context) : BaseList<PickingItem.View>(context) {

    /**
     * Set only in notifyDataSetChanged; it is null when the list is empty, and every code is then
     * drawn in the default grey.
     */
    var current: PickingItem? = null;

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_pick_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val obj = objects[position]
        holder.icon.setImageResource(getImageResource(obj))
        holder.icon.setOnClickListener { mostrarDetalles(obj) }
        holder.subIcon.visibility = if (obj.ctrl_serie) View.VISIBLE else View.GONE
        holder.codigo.text = obj.codigo
        if ( current == null ) {
            holder.codigo.setTextColor(Color.parseColor("#333333") )
        } else if ( obj == current ) {
            holder.codigo.setTextColor(Color.parseColor("#138D75") )
        } else {
            holder.codigo.setTextColor(Color.parseColor("#333333") )
        }
        holder.cat_desc.text = obj.cat_desc
        holder.pl.text = "${Formatter.fnum(obj.escaneados())} / ${Formatter.fnum(obj.pl)}"
        holder.es.text = Formatter.fnum(obj.parcial);
        holder.cat_ubica.text = obj.cat_ubica
        // Must run after the texts are set, because it decides visibility from the text now held
        // in the views.
        holder.validar()
    }

    override fun notifyDataSetChanged() {
        // Set before calling the superclass so that rows bound after the notification compare
        // against the new current.
        current = if (this.isEmpty) null else Collections.max(objects, DATE_COMPARATOR);
        super.notifyDataSetChanged();
    }

    /**
     * Each total maps the rows to one number and adds them; reduceOrNull yields null on an empty
     * list, which becomes 0.0. For rows es=2, parcial=1 and es=0, parcial=4, totalEscaneados gives
     * 7.0.
     */
    fun totalPL() = objects.map { it.pl }.reduceOrNull { acc, it -> acc + it } ?: 0.0

    fun totalES() = objects.map { it.es }.reduceOrNull { acc, it -> acc + it } ?: 0.0

    fun totalEscaneados() = objects.map { it.es + it.parcial }.reduceOrNull { acc, it -> acc + it } ?: 0.0

    fun totalParcial() = objects.map { it.parcial }.reduceOrNull { acc, it -> acc + it } ?: 0.0

    /**
     * Only yellow rows (fewer scanned than pl) and white rows (none scanned) block completion.
     * Red, green and blue rows pass, and an empty list counts as complete.
     */
    fun pickingCompleto(): Boolean {
        objects.forEach {
            val i = getImageResource(it);
            if (i == R.mipmap.ic_caja_amarillo || i == R.mipmap.ic_caja_blanca) {
                return false
            }
        }
        return true
    }

    /**
     * True only if some row with this exact code is green, meaning its scanned amount equals a
     * nonzero pl; a null code matches only rows whose codigo is null.
     */
    fun itemCompleto(codigo: String?): Boolean {
        objects.forEach {
            if ( it.codigo == codigo) {
                val i = getImageResource(it);
                if ( i == R.mipmap.ic_caja_verde )
                    return true;
            }
        }
        return false
    }

    /**
     * linkedMapOf keeps insertion order, so the dialog lists the fields in the order written here.
     */
    fun mostrarDetalles(obj: PickingItem.View) {
        AlertDialog.Builder(context)
                .setIcon(getImageResource(obj))
                .setTitle(obj.codigo)
                .setMessage(Formatter.detalles(linkedMapOf(
                        Pair("Descripción", obj.cat_desc),
                        Pair("Unidad", obj.cat_unidad),
                        Pair("PL", Formatter.fnum(obj.pl)),
                        Pair("ES", Formatter.fnum(obj.es)),
                        Pair("Ubicación", obj.cat_ubica),
                        Pair("Observación", obj.cat_obs),
                        Pair("Fecha de creación", Formatter.fechaHoraLarga(obj.fecha_creacion)),
                        Pair("Fecha de actualización", Formatter.fechaHoraLarga(obj.fecha_actualizacion)))
                ))
                .setNeutralButton("Aceptar", null)
                .create()
                .show()
    }

    class Holder(convertView: View) {
        val icon: ImageView
        val subIcon: ImageView
        val codigo: TextView
        val pl: TextView
        val es: TextView
        val cat_desc: TextView
        val cat_ubica: TextView

        init {
            icon = convertView.findViewById<View>(R.id.icon) as ImageView
            subIcon = convertView.findViewById<View>(R.id.subIcon) as ImageView
            codigo = convertView.findViewById<View>(R.id.txtCodigo) as TextView
            pl = convertView.findViewById<View>(R.id.txtPL) as TextView
            es = convertView.findViewById<View>(R.id.txtES) as TextView
            cat_desc = convertView.findViewById<View>(R.id.txtDesc) as TextView
            cat_ubica = convertView.findViewById<View>(R.id.txtUbicacion) as TextView
        }

        public fun validar() {
            cat_desc.visibility = if (Strings.isBlank(cat_desc.text)) View.GONE else View.VISIBLE
            cat_ubica.visibility = if (Strings.isBlank(cat_ubica.text)) View.GONE else View.VISIBLE
        }
    }

    /**
     * Only the first row with a matching code is checked. Its own ctrl_serie flag can answer true;
     * otherwise, as when no row matches, Producto.tieneCtrlSerie decides.
     */
    fun tieneCtrlSerie(codigo: String): Boolean {
        forEach {
            if (codigo.equals(it.codigo)) {
                return if ( it.ctrl_serie ) true else Producto.tieneCtrlSerie(codigo)
            }
        }
        return Producto.tieneCtrlSerie(codigo);
    }

    companion object {

        protected val DATE_COMPARATOR: Comparator<PickingItem> = Comparator { a, b -> a.fecha_actualizacion.compareTo(b.fecha_actualizacion) }

        @JvmStatic
        fun getImageResource(item: PickingItem): Int {
            // Uses escaneados() rather than es, so the icon follows the same count that the row's
            // scanned/expected text shows.
            return getImageResource(item.pl.toFloat(), item.escaneados().toFloat())
        }

        // Box icon chosen by comparing the expected quantity (pl) with the scanned one (es)
        @JvmStatic
        private fun getImageResource(pl: Float, es: Float): Int {
            return if (pl == 0f) R.mipmap.ic_caja_rojo
            else if (es == 0f) R.mipmap.ic_caja_blanca
            else if (pl == es) R.mipmap.ic_caja_verde
            else if (es > pl) R.mipmap.ic_caja_azul
            else if (pl > es) R.mipmap.ic_caja_amarillo
            else android.R.drawable.ic_delete
        }
    }

}
