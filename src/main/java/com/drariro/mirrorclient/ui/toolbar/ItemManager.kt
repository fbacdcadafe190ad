/*
 * Lets views be moved by touch, each wrapped in an Item that registers itself as the view's touch
 * listener. On DOWN an Item records the raw screen point and its current pos in a DragState. On
 * each MOVE it measures the offset from that start point, and the drag begins only after the
 * offset leaves a small radius. While dragging it sets pos to the start position plus the offset
 * and writes it into the view's translation. UP or CANCEL ends the drag.
 */
package com.drariro.mirrorclient.ui.toolbar

import android.graphics.PointF
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drariro.mirrorclient.R
import com.drariro.mirrorclient.length2

class ItemManager(parentView: ViewGroup, toolbarView: ViewGroup) {
    private val context = parentView.context
    private val inflater = LayoutInflater.from(context)

    /**
     * Squared once here so the MOVE handler can compare it with length2 of the offset directly; a
     * 10 px radius becomes 100.
     */
    private val dragStartRadius2 = Math.pow(context.resources.getDimension(R.dimen.toolbar_drag_start_radius).toDouble(), 2.0).toFloat()

    private val freeView = FrameLayout(context)
    private var baseScale = 1f

    interface ISnapProvider {
        fun add(item: Item)
        fun remove(item: Item)
        fun snap(item: Item)
        fun getSnapScore(item: Item): Float
    }

    class SnapRect {
        val bounds = RectF()
        fun snap(item: Item): Boolean {
            return false
        }
    }

    /**
     * Inner, so each Item reads the manager's baseScale and dragStartRadius2.
     */
    abstract inner class Item(private val view: View, private val dragHandle: View): View.OnTouchListener {
        var pos = PointF()
        var scale = 1f

        private val drag = DragState()

        private fun update() {
            view.translationX = pos.x
            view.translationY = pos.y

            val sx = baseScale
        }

        init {
            // Without this the view's touches never reach onTouch.
            view.setOnTouchListener(this)
        }

        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen points: the view's own coordinates move with the item.
                    drag.x0.set(e.rawX, e.rawY)
                    // The start position is kept so every MOVE sets an absolute position from it,
                    // rather than adding up small steps that could drift.
                    drag.pos0.set(pos)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    drag.dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    drag.x1.set(e.rawX, e.rawY)
                    // dx is the current point minus the DOWN point; DOWN at (100, 200) and MOVE at
                    // (130, 240) give (30, 40).
                    drag.dx.set(
                        PointF(0f, 0f).apply { offset( drag.x1.x,  drag.x1.y) }
                            .apply { offset(-drag.x0.x, -drag.x0.y) }
                    )

                    // Small moves inside the radius never start a drag. Once started, dragging
                    // stays true until UP or CANCEL.
                    if (!drag.dragging) {
                        if (length2(drag.dx) > dragStartRadius2) {
                            drag.dragging = true
                        }
                    }

                    if (drag.dragging) {
                        // The start position plus the offset; from pos0 (10, 10) that offset gives
                        // (40, 50).
                        drag.pos1.set(
                            PointF(0f, 0f).apply { offset( drag.pos0.x,  drag.pos0.y) }
                                .apply { offset(drag.dx.x, drag.dx.y) }
                        )
                        pos.set(drag.pos1)

                        update()
                    }
                }
            }

            // Consuming DOWN as well is what keeps the later MOVE and UP events coming to this
            // listener.
            return true
        }
    }

    val items = mutableListOf<Item>()

    fun layout() {
        freeView.bringToFront()
    }
}
