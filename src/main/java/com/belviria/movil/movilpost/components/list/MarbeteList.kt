/*
 * Lists label format files, showing a file or folder icon, the name, a short date and the
 * extension. When construction reports no active key, the free formats are read from the
 * formatos.free.txt asset. Each file whose name is not among them then gets a PRO marker after its
 * extension.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.App
import com.belviria.movil.movilpost.R
import com.belviria.movil.movilpost.utils.Formatter
import com.belviria.movil.movilpost.utils.KeyGen

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

class MarbeteList(val context: Context) : BaseList<File>(context) {

    val formatosfree = ArrayList<String>()
    /**
     * Read once at construction. The free formats are loaded only in init, so setting this later
     * does not load them.
     */
    var llave_activa : Boolean = KeyGen.get().llave_activa()

    init {
        if(!llave_activa) loadFormatosFree()
    }

    override fun newView(parent: ViewGroup): View {
        val v = inflater.inflate(R.layout.list_row_marbete, parent, false)
        val holder = Holder(v)
        v.tag = holder
        return v
    }

    override fun bindView(position: Int, v: View) {
        val holder = v.tag as Holder
        val file = objects[position]
        if (file.isFile)
            holder.icon.setBackgroundResource(R.drawable.ic_action_file_dark)
        else if (file.isDirectory)
            holder.icon.setBackgroundResource(R.drawable.ic_action_folder_dark)
        else
            holder.icon.setBackgroundColor(Color.WHITE)

        var extension = file.extension
        // Example: with no key and the free list holding "a.prn", a file named "A.PRN" matches
        // regardless of case and shows only its extension, while "b.prn" gets the marker.
        if(!llave_activa && !free(file)){
            extension = "${file.extension} <font color=\"#D50000\"><b>PRO</b></font>"
        }

        holder.text1.text = file.name
        holder.text3.text = Formatter.fechaCorta(file.lastModified())
        // fromHtml makes the font tag render as colored bold text instead of literal markup.
        holder.text2.text = Html.fromHtml(extension)

    }

    fun formatosFreeTxt(): InputStream {
        val appContext = App.getAppContext()
        return appContext.assets.open("formatos.free.txt")
    }

    fun formatosFreeList(): List<String> {
        // use closes the reader, and with it the asset stream, even if reading throws.
        return BufferedReader(InputStreamReader(formatosFreeTxt())).use {
            it.readLines()
        }
    }

    fun loadFormatosFree() {
        try {
            // Clearing first keeps repeated calls from duplicating entries. If reading then fails,
            // the list stays empty, and while no key is active every file shows as PRO.
            formatosfree.clear()
            formatosfree.addAll(formatosFreeList())
            Log.e("ImpMarbeteForma", "formatosfree:$formatosfree")
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Compares the whole file name, extension included, ignoring case. With no match it returns
     * llave_activa, so every name counts as free when a key is active.
     */
    fun free(file: String) : Boolean {
        formatosfree.forEach{
            if(it.equals(file, true)) return true
        }
        return llave_activa
    }

    fun free(file: File) : Boolean {
        val filename = file.name
        return free(filename)
    }

    class Holder(convertView: View) {
        val icon: ImageView = convertView.findViewById(R.id.icon)
        val text1: TextView = convertView.findViewById(R.id.text1)
        val text2: TextView = convertView.findViewById(R.id.text2)
        val text3: TextView = convertView.findViewById(R.id.text3)
    }

}
