/*
 * A Runnable that captures a CanvasInputSource plus sixteen further values, then calls
 * lambdaBody18 with them when run. Its order differs from SketchControllerLambda0: source,
 * controller and input come first, ahead of the flags and text.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.ui.CanvasInputSource
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda18(
    private val source: CanvasInputSource,
    private val controller: PropertySurveyWorkspaceController,
    private val input: EditText,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val text: String,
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
) : Runnable {
  override fun run() {
    // run() takes no arguments, so every input is fixed at construction, except what the Ref
    // holders contain. Those are read through the holder, so later writes to them are visible
    // here.
    lambdaBody18(source, controller, input, firstFlag, secondFlag, text, state, firstRef, secondRef, container, textView, thirdRef, fourthRef, firstInt, secondInt, thirdInt, optionalInt)
  }
}
