/*
 * Mutable scratch state for one touch drag: screen points, item positions, dragging flag.
 */
package com.drariro.mirrorclient.ui.toolbar

import android.graphics.PointF

class DragState {
    var x0 = PointF()
    var x1 = PointF()
    var dx = PointF()

    var pos0 = PointF()
    var pos1 = PointF()

    var dragging = false
}
