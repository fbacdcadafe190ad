/*
 * A vertical section that hosts a draggable list of toolbar entries. Setup inflates the section
 * layout into this view, then gives the DragListView a linear layout manager and an ItemAdapter.
 * The adapter binds each IItem's title and icon into a row and uses IItem.id as the row's
 * identity. The allow flags and the add and remove callbacks are plain properties that callers
 * set.
 */
package com.drariro.mirrorclient.ui.toolbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.drariro.mirrorclient.R
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

class SectionView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    abstract class IItem {
        abstract val id: Long
        abstract val title: String
        abstract val icon: Drawable?
        abstract val onClick: () -> Unit

        /**
         * id and onClick take no part here, so two items with the same title and icon are equal
         * even with different ids.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IItem) return false
            if (other.title != title) return false
            if (other.icon != icon) return false

            return true
        }
    }

    class ItemAdapter : DragItemAdapter<IItem, ItemAdapter.ViewHolder>() {
        /**
         * The row's identity follows IItem.id, not its position, so it stays the same when a row
         * is dragged to a new place.
         */
        override fun getUniqueItemId(position: Int): Long {
            return itemList[position].id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_toolbar_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The base binding runs first, then the title and icon are filled in for this
            // position.
            super.onBindViewHolder(holder, position)
            val item = itemList[position]
            holder.view.findViewById<TextView>(R.id.text).text = item.title
            holder.view.findViewById<ImageView>(R.id.icon).setImageDrawable(item.icon)
        }

        /**
         * R.id.root is the view that starts a drag, and true makes the drag start on a long press.
         */
        class ViewHolder(val view: View): DragItemAdapter.ViewHolder(view, R.id.root, true)
    }

    val items = mutableListOf<IItem>()

    var allowAdd = false
    var allowRemove = false
    var allowReorder = false

    /**
     * Takes an Int; the default does nothing until a caller sets it.
     */
    var onRemove: (Int) -> Unit = {}
    var onAdd: () -> Unit = {}

    init {
        // This view is the root, so the inflated children attach straight to this LinearLayout.
        inflate(context, R.layout.view_toolbar_section, this)
        findViewById<DragListView>(R.id.item_view).setLayoutManager(LinearLayoutManager(context))
        // The true argument tells DragListView that every row has a fixed size.
        findViewById<DragListView>(R.id.item_view).setAdapter(
            ItemAdapter(),
            true
        )
    }

    fun update() {

    }
}
