/*
 * Turns a horizontal scroll view into a pager over pages of equal width. On touch-down it records
 * the finger's x and the nearest page in shared refs. It takes over the gesture once the finger
 * has moved 6 dp sideways. On release it asks StructurePagerPolicy for a target page, then
 * smooth-scrolls there and refreshes the dots.
 */
package com.selterio.anyfield.propertysurvey

import android.view.MotionEvent
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.input.StructurePagerPolicy
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class CanvasPagerScrollView(
private val controller: PropertySurveyWorkspaceController,
private val pagerDownX: Ref.FloatRef,
private val pagerStartPage: Ref.IntRef,
private val pageWidth: Int,
private val pages: List<List<Pair<String, String>>>,
private val pageIndicator: TextView,
) : HorizontalScrollView(controller) {
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        pagerDownX.element = ev.x
        // Adding half a page before the integer division rounds to the nearest page. With
        // pageWidth 1000, scrollX 1400 gives page 1 and scrollX 1600 gives page 2.
        pagerStartPage.element = ((scrollX + pageWidth / 2) / pageWidth).coerceIn(pages.indices)
      }
      // Returning true takes the gesture from child views, so short taps still reach children
      // while drags scroll the pager.
      MotionEvent.ACTION_MOVE -> if (abs(ev.x - pagerDownX.element) >= with(controller) { 6.dp }) return true
    }
    return super.onInterceptTouchEvent(ev)
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // Super runs first, so scrollX already includes this event's movement when the target is
    // computed.
    val handled = super.onTouchEvent(ev)
    if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
      // A cancelled gesture counts as no drag, so the pager settles on the nearest page.
      val drag = if (ev.actionMasked == MotionEvent.ACTION_UP) ev.x - pagerDownX.element else 0f
      val target = StructurePagerPolicy.targetPage(pagerStartPage.element, drag, scrollX, pageWidth, pages.size, with(controller) { 8.dp }.toFloat())
      // The snap is posted so it runs after the current touch event has returned.
      post {
    smoothScrollTo(target * pageWidth, 0)
    updateDots(pageIndicator, pages, target)
  }
    }
    return handled
  }
}
