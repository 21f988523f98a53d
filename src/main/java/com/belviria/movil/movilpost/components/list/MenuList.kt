/*
 * Feeds a grid menu. Each cell shows a GridItem's title over a background resource, with its icon
 * on top.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R

class MenuList(context: Context): BaseList<MenuList.GridItem>(context) {

    override fun newView(parent: ViewGroup): View {
        // No holder is kept, so bindView looks up both child views on every bind.
        return inflater.inflate(R.layout.grid_item_view, parent, false)
    }

    override fun bindView(position: Int, view: View) {
        val item = getItem(position)
        val titulo = view.findViewById<TextView>(R.id.titulo)
        titulo.text = item.titulo
        val imagen = view.findViewById<ImageView>(R.id.imagen)
        imagen.setBackgroundResource(item.colorResource)
        imagen.setImageResource(item.iconResource)
    }

    /**
     * colorResource and iconResource are resource ids, applied with setBackgroundResource and
     * setImageResource respectively.
     */
    class GridItem(val titulo: String, val colorResource: Int, val iconResource: Int, val actionClass: Class<*>?)

}
