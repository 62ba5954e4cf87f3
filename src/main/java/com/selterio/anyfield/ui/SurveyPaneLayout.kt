/*
 * Turns horizontal swipes across this layout into pane switches, calling switchPane with true for
 * a leftward swipe and false for a rightward one. Once a move passes 28dp sideways, the gesture is
 * taken from children, and on release a 48dp swipe switches the pane. Touches that start within
 * 24dp of either edge, or over a visible horizontal scroller, text field or spinner, are left to
 * the children.
 */
package com.selterio.anyfield.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import kotlin.math.abs

class SurveyPaneLayout(
    context: Context,
    private val switchPane: (Boolean) -> Unit
) : LinearLayout(context) {
    private val density: Float get() = resources.displayMetrics.density
    private var startX = 0f
    private var startY = 0f
    private var blocked = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                // Decided once per gesture on ACTION_DOWN; with density 2 each edge margin is
                // 48px.
                blocked = event.x < 24 * density ||
                        event.x > width - 24 * density ||
                        blocksSwipe(this, event.rawX, event.rawY)
            }

            MotionEvent.ACTION_MOVE -> if (!blocked) {
                val dx = event.x - startX
                val dy = event.y - startY
                // With density 2, dx 60px and dy 30px pass (60 ≥ 56 and 60 > 45), so later events
                // come to onTouchEvent.
                if (abs(dx) >= 28 * density && abs(dx) > abs(dy) * 1.5f) return true
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // startX and startY were recorded on ACTION_DOWN in onInterceptTouchEvent.
        if (blocked) return super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val dx = event.x - startX
            val dy = event.y - startY
            // Release needs 48dp, more than the 28dp needed to intercept, so a short drag switches
            // nothing.
            if (abs(dx) >= 48 * density && abs(dx) > abs(dy) * 1.5f) switchPane(dx < 0)
        }
        // Consuming every event keeps the gesture here until ACTION_UP.
        return true
    }

    private fun blocksSwipe(view: View, x: Float, y: Float): Boolean {
        if (view.visibility != VISIBLE) return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Raw screen coordinates are compared with the view's screen bounds, edges included.
        if (x < location[0] || x > location[0] + view.width || y < location[1] || y > location[1] + view.height) return false
        if (view is HorizontalScrollView || view is EditText || view is Spinner) return true
        return view is ViewGroup && (0 until view.childCount).any { blocksSwipe(view.getChildAt(it), x, y) }
    }
}
