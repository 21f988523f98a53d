/*
 * Generic list adapter that shows each object's toString() parsed as HTML in the platform's
 * single-text row, drawn in grey. newView inflates the row and attaches a Holder that keeps its
 * TextView, and bindView reads that holder back to fill the row at a position.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class HtmlList<T>(context: Context) : BaseList<T>(context) {
    override fun newView(parent: ViewGroup): View {
        val view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        view.tag = Holder(view)
        return view
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val o = objects[position]
        // Markup in the string is rendered, so "<b>x</b>" appears as a bold x.
        holder.text1.text = Html.fromHtml(o.toString())
        holder.text1.setTextColor(Color.parseColor("#555555"))
    }

    class Holder(convertView: View) {
        val text1: TextView

        init {
            text1 = convertView.findViewById(android.R.id.text1)
        }
    }
}
