/*
 * A zero-argument function object that holds sixteen captured values: two flags, text, the
 * controller, views, four object refs, a boolean ref and four integers. Each invoke passes them
 * unchanged, in declaration order, to lambdaBody0 and returns its result.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda0(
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
) : Function0<Any> {
  /**
   * The Ref holders are passed themselves, so lambdaBody0 sees whatever they hold at call time.
   * optionalInt may be null.
   */
  override operator fun invoke(): Any = lambdaBody0(firstFlag, secondFlag, text, controller, input, state, firstRef, secondRef, container, textView, thirdRef, fourthRef, firstInt, secondInt, thirdInt, optionalInt)}
