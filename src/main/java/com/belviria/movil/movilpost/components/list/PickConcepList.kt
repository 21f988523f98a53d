/*
 * Shows the concepts attached to a picking item, each row with description, concept and a delete
 * button. Deleting asks for confirmation first. It then deletes the concept, lowers the parent's
 * parcial count and removes the row.
 */
package com.belviria.movil.movilpost.components.list

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.modelo.PickingConcepto
import com.belviria.movil.movilpost.modelo.PickingItem

class PickConcepList(val activity: Activity) : BaseList<PickingConcepto>(activity){

    /**
     * Set by the caller. When null, deletion still removes the concept, but no parent count is
     * changed.
     */
    var pickingItem: PickingItem? = null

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
        // Bound again each time so a recycled row deletes the concept it now shows.
        holder.btnDelete.setOnClickListener{ eliminaItem(obj) }
    }

    /**
     * Exact, case-sensitive comparison that returns true at the first match.
     */
    fun existeDesc(desc: String) : Boolean {
        forEach {
            if(desc == it.descripcion) return true
        }
        return false
    }

    private fun eliminaItem(obj: PickingConcepto) {
        AlertDialog.Builder(activity)
                .setTitle("Eliminar")
                .setIcon(android.R.drawable.ic_delete)
                .setMessage("¿Desea eliminar el registró \'" + obj.descripcion + "\'?")
                .setPositiveButton(android.R.string.ok){ dialog, which ->
                    obj.delete()
                    // Lowers parcial by one for each deleted concept and persists the change with
                    // update.
                    pickingItem?.let{
                        it.parcial -= 1
                        it.update()
                    }
                    removeItem(obj)
                    // Marks the activity result as OK so the screen that launched it can tell the
                    // data changed.
                    activity.setResult(Activity.RESULT_OK)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create().show()
    }

    class Holder(convertView: View) {
        val description: TextView = convertView.findViewById(R.id.txtDesc)
        val concepto: TextView = convertView.findViewById(R.id.txtConcepto)
        val btnDelete = convertView.findViewById<View>(R.id.btnDelete)
    }

}
