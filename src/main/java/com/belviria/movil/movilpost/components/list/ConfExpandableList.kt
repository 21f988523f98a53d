/*
 * Adapter for an expandable list of titled groups, where each child row can show an icon, a check
 * box, or neither. Groups are added with addGroup, which refreshes the list, and each Group builds
 * its children through chained addChildren calls. getGroupView and getChildView inflate a row or
 * reuse one, then fill it from the Group or Child at the given positions. Ids are the positions
 * themselves. A child's check state is stored in the Child, so the box only changes on screen when
 * the row is bound again.
 */
package com.belviria.movil.movilpost.components.list

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.belviria.movil.movilpost.R

class ConfExpandableList(context: Context) : BaseExpandableListAdapter() {
    /**
     * Groups are kept in display order, and the index is the group position that every getter
     * uses. A position out of range throws from the ArrayList.
     */
    private val groups: ArrayList<Group> = ArrayList()
    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    fun addGroup(group: Group) {
        groups.add(group)
        // Without this call, a list that is already attached would not show the new group until
        // something else refreshed it.
        notifyDataSetChanged()
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Because ids equal positions, they shift when groups are inserted, which is why
        // hasStableIds returns false.
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // Inflate the layout
        val view = convertView ?: inflater.inflate(R.layout.list_row_group, parent, false)
        // Get the current values
        val group = getGroup(groupPosition) as Group

        // Obtain and set text
        val textView = view.findViewById<TextView>(R.id.textView)
        // Passing null with BOLD keeps the default font family and only applies bold.
        textView.setTypeface(null, Typeface.BOLD)
        textView.text = group.title
        // Simply return the modified view
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groups[groupPosition].childrens.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val group = groups[groupPosition]
        return group.getChild(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.list_row_child, parent, false)
        // Get the current values
        val child = getChild(groupPosition, childPosition) as Child
        val icon = view.findViewById<ImageView>(R.id.icon)
        // Both branches set visibility because a recycled row may come from a child with the other
        // setting.
        if (child.iconeable) {
            icon.setImageResource(child.icon)
            icon.visibility = View.VISIBLE
        } else {
            icon.visibility = View.GONE
        }

        // Obtain and set text
        val textView = view.findViewById<TextView>(R.id.textView)
        textView.text = child.title
        val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
        // The framework's holo light check box drawable is looked up by name through the system
        // resources, and this runs on every bind.
        checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"))
        if (!child.checkable)
            checkBox.visibility = View.GONE
        else {
            checkBox.visibility = View.VISIBLE
            // No listener is attached here, so the Child's state changes only through doToggle or
            // by setting checked.
            checkBox.isChecked = child.isChecked()
        }
        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    class Group(val title: CharSequence) {
        val childrens: ArrayList<Child>

        init {
            childrens = ArrayList()
        }

        /**
         * Adds a plain child and returns the group so calls can be chained, as in
         * Group("A").addChildren(1, "x").addChildren(2, "y", true).
         */
        fun addChildren(id: Int, title: CharSequence): Group {
            childrens.add(Child(id, title))
            return this
        }

        /**
         * Adds a checkable child without an icon, and checked sets its starting state.
         */
        fun addChildren(id: Int, title: CharSequence, checked: Boolean): Group {
            val child = Child(id, title, true, false)
            child.checked = checked
            childrens.add(child)
            return this
        }

        /**
         * The icon value must be a drawable resource id, because getChildView passes it to
         * setImageResource.
         */
        fun addChildren(id: Int, title: CharSequence, icon: Int): Group {
            val child = Child(id, title, iconeable = true)
            child.icon = icon
            childrens.add(child)
            return this
        }

        fun getChild(position: Int): Child {
            return childrens[position]
        }
    }

    class Child(val id: Int,
                val title: CharSequence,
                val checkable: Boolean = false,
                val iconeable: Boolean = false) {
        var checked: Boolean = false
        /**
         * The -1 default is only left in place for children that are not iconeable, since
         * getChildView reads the icon only when iconeable is true.
         */
        var icon = -1

        fun isChecked(): Boolean {
            return checked
        }

        /**
         * The row shows the new state only after it is bound again, for example after
         * notifyDataSetChanged.
         */
        fun doToggle() {
            checked = !checked
        }
    }
}
