/*
 * Feeds an ExpandableListView menu from a fixed list of DrawerGroup sections, each of which
 * expands to its items. Group rows and item rows are both plain TextViews built in code and reused
 * through convertView. They differ only in indent, weight and colour.
 */
package com.sollenex.streamplayer

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

/** Side menu: each [DrawerGroup] is a section heading that expands to its items. */
class DrawerAdapter(private val ctx: Context, private val groups: List<DrawerGroup>) : BaseExpandableListAdapter() {
    override fun getGroupCount() = groups.size
    override fun getChildrenCount(groupPosition: Int) = groups[groupPosition].items.size
    override fun getGroup(groupPosition: Int) = groups[groupPosition]
    override fun getChild(groupPosition: Int, childPosition: Int) = groups[groupPosition].items[childPosition]
    override fun getGroupId(groupPosition: Int) = groups[groupPosition].titleRes.toLong()
    override fun getChildId(groupPosition: Int, childPosition: Int) = getChild(groupPosition, childPosition).id.toLong()
    /**
     * Stable ids depend on titleRes being unique among groups and on item ids being unique within
     * a group.
     */
    override fun hasStableIds() = true
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View =
        row(convertView, groups[groupPosition].titleRes, 40, Typeface.DEFAULT_BOLD, R.color.muted)

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View =
        row(convertView, getChild(groupPosition, childPosition).titleRes, 56, Typeface.DEFAULT, R.color.text)

    private fun row(convertView: View?, titleRes: Int, startDp: Int, face: Typeface, color: Int): TextView {
        val d = ctx.resources.displayMetrics.density
        return ((convertView as? TextView) ?: TextView(ctx)).apply {
            setText(titleRes)
            typeface = face
            setTextColor(ContextCompat.getColor(ctx, color))
            textSize = 16f
            // Sizes are given in dp and scaled by density: a 40 dp start at density 2.0 gives 80
            // px, so items at 56 dp sit indented under their heading.
            setPadding((startDp * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (12 * d).toInt())
        }
    }
}
