/*
 * A `ScrollView` that calls `refresh` after a mostly vertical downward drag that started while the
 * view was already scrolled to the top. `onInterceptTouchEvent` records the start point and takes
 * the gesture from child views. `onTouchEvent` fires `refresh` on release.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView
import kotlin.math.abs

class CollectionTaskScroll(
    context: Context,
    private val refresh: () -> Unit,
) : ScrollView(context) {
    private var startX = 0f
    private var startY = 0f
    private var tracking = false
    /**
     * The threshold is the larger of 72dp and four times the system touch slop.
     */
    private val threshold = maxOf(
        CollectionUi.dp(context, 72),
        ViewConfiguration.get(context).scaledTouchSlop * 4,
    )

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
            // Tracking only starts when the view cannot scroll further up.
            tracking = !canScrollVertically(-1)
        }
        // Example: a drag of 200px down is taken only if the sideways movement is under 100px.
        if (event.actionMasked == MotionEvent.ACTION_MOVE &&
            tracking &&
            event.y - startY > threshold &&
            abs(event.x - startX) < (event.y - startY) / 2
        ) return true
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && tracking &&
            event.y - startY > threshold &&
            abs(event.x - startX) < (event.y - startY) / 2
        ) {
            tracking = false
            refresh()
            return true
        }
        // A cancelled gesture ends tracking, so a later release cannot trigger a refresh.
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) tracking = false
        return super.onTouchEvent(event)
    }
}
