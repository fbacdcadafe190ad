/*
 * Checks ItemManager's drag handling on a 1000 by 1000 FrameLayout holding one 100 by 100 item,
 * with touches dispatched to the parent. The item's translation changes only once the finger has
 * moved past a radius from the down point.
 */
package com.drariro.mirrorclient.ui.toolbar

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemManagerTest {
    @Test
    fun dragPastTheRadiusMovesTheItemFromWhereItWas() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val view = View(context)
        parent.addView(view)
        parent.layout(0, 0, 1000, 1000)
        view.layout(0, 0, 100, 100)
        with(ItemManager(parent, FrameLayout(context))) { object : ItemManager.Item(view, view) {} }
        fun touch(action: Int, x: Float, y: Float) =
            parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        fun assertAt(x: Float, y: Float) = assertEquals(listOf(x, y), listOf(view.translationX, view.translationY))

        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 12f, 12f)
        // From the down point at 10,10, a move to 12,12 stays inside the radius, so the item stays
        // put.
        assertAt(0f, 0f)
        touch(MotionEvent.ACTION_MOVE, 40f, 50f)
        // At 40,50 the whole offset from the down point, 30,40, is applied, not the offset minus
        // the radius.
        assertAt(30f, 40f)
        // It keeps following the finger once it has moved.
        touch(MotionEvent.ACTION_MOVE, 41f, 52f)
        assertAt(31f, 42f)
        touch(MotionEvent.ACTION_UP, 41f, 52f)

        // A second drag starts where the first one left the item.
        touch(MotionEvent.ACTION_DOWN, 50f, 60f)
        touch(MotionEvent.ACTION_MOVE, 50f, 160f)
        // Down at 50,60 and moving to 50,160 adds 0,100 to the 31,42 left by the first drag,
        // giving 31,142.
        assertAt(31f, 142f)
    }
}
