/*
 * A click listener that captures the same sixteen values, in the same order, as
 * SketchControllerLambda0. On each click it forwards them to lambdaBody15, with nothing changed.
 */
package com.selterio.anyfield.propertysurvey

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda15(
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val text: String,
    private val controller: PropertySurveyWorkspaceController,
    private val input: EditText,
    private val state: Ref.BooleanRef,
    private val firstRef: Ref.ObjectRef<*>,
    private val secondRef: Ref.ObjectRef<*>,
    private val container: FrameLayout,
    private val textView: TextView,
    private val thirdRef: Ref.ObjectRef<*>,
    private val fourthRef: Ref.ObjectRef<*>,
    private val firstInt: Int,
    private val secondInt: Int,
    private val thirdInt: Int,
    private val optionalInt: Int?,
) : View.OnClickListener {
  override fun onClick(view: View) {
    // The clicked view is appended after optionalInt, so lambdaBody15 gets one more argument than
    // lambdaBody0 but the same leading order.
    lambdaBody15(firstFlag, secondFlag, text, controller, input, state, firstRef, secondRef, container, textView, thirdRef, fourthRef, firstInt, secondInt, thirdInt, optionalInt, view)
  }
}
