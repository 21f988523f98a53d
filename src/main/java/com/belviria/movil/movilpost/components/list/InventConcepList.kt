/*
 * Lists InventarioConcepto records, showing each one's description and concept next to a delete
 * button. Pressing delete opens a confirmation dialog. On OK, the record is deleted, the linked
 * inventarioItem has its cantidad lowered by one and is updated, the row is removed from the list,
 * and the activity result is set to RESULT_OK. existeDesc checks whether a description is already
 * listed.
 */
package com.belviria.movil.movilpost.components.list

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.InventarioConcepto
import com.belviria.movil.movilpost.modelo.InventarioItem

class InventConcepList(val activity: Activity) : BaseList<InventarioConcepto>(activity) {
    /**
     * When this is null, confirming a delete removes the concept but leaves no item count to
     * adjust.
     */
    var inventarioItem: InventarioItem? = null

    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.list_row_concepto_item, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder

        val obj = objects[position]

        holder.description.text = obj.descripcion
        holder.concepto.text = obj.concepto


        // The listener is replaced on every bind, so a recycled button always acts on the object
        // now shown at this position.
        holder.btnDelete.setOnClickListener { eliminaItem(obj) }
    }

    fun existeDesc(desc: String): Boolean {
        // This is a linear scan using exact, case-sensitive equality, and it returns false for an
        // empty list.
        for (it: InventarioConcepto in this) {
            if (desc == it.descripcion) {
                return true
            }
        }
        return false
    }

    private fun eliminaItem(obj: InventarioConcepto) {
        val mensaje = "¿Desea eliminar el registró '${obj.descripcion}'?"
        AlertDialog.Builder(activity)
                .setTitle("Eliminar")
                .setIcon(android.R.drawable.ic_delete)
                .setMessage(mensaje)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    obj.delete()
                   // The item's cantidad drops by one per deleted concept, for example from 3 to
                   // 2, and update() runs right after.
                   inventarioItem?.apply {
                        cantidad -=1
                        update()
                    }
                    removeItem(obj)
                    activity.setResult(Activity.RESULT_OK)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show()
    }

    class Holder (convertView: View) {
        val description = convertView.findViewById(R.id.txtDesc) as TextView
        val concepto = convertView.findViewById(R.id.txtConcepto) as TextView
        val btnDelete: View

        init {
            btnDelete = convertView.findViewById(R.id.btnDelete)
        }
    }
}
