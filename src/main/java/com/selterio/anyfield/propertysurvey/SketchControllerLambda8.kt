/*
 * A one-argument function object that holds seventeen captured values: refs, views, the
 * controller, flags and integers.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda8(
    private val state: Ref.BooleanRef,
    private val firstRef: Ref.ObjectRef<*>,
    private val container: FrameLayout,
    private val controller: PropertySurveyWorkspaceController,
    private val secondRef: Ref.ObjectRef<*>,
    private val textView: TextView,
    private val firstInt: Int,
    private val secondInt: Int,
    private val thirdInt: Int,
    private val input: EditText,
    private val firstFlag: Boolean,
    private val thirdRef: Ref.ObjectRef<*>,
    private val fourthRef: Ref.ObjectRef<*>,
    private val secondFlag: Boolean,
    private val thirdFlag: Boolean,
    private val optionalInt: Int?,
    private val fourthInt: Int,
) : Function1<String, Any> {
  /**
   * The string argument is passed last, after fourthInt. Every captured value keeps its
   * declaration order, and lambdaBody8's result is returned unchanged as Any.
   */
  override operator fun invoke(value: String): Any = lambdaBody8(state, firstRef, container, controller, secondRef, textView, firstInt, secondInt, thirdInt, input, firstFlag, thirdRef, fourthRef, secondFlag, thirdFlag, optionalInt, fourthInt, value)}
