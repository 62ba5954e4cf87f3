/*
 * A zero-argument function object with fourteen captured values, including a list of string pairs.
 * Each invoke hands them unchanged, in declaration order, to lambdaBody9.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda9(
    private val state: Ref.BooleanRef,
    private val firstRef: Ref.ObjectRef<*>,
    private val container: FrameLayout,
    private val controller: PropertySurveyWorkspaceController,
    private val secondRef: Ref.ObjectRef<*>,
    private val items: List<Pair<String, String>>,
    private val firstInt: Int,
    private val secondInt: Int,
    private val textView: TextView,
    private val thirdRef: Ref.ObjectRef<*>,
    private val fourthRef: Ref.ObjectRef<*>,
    private val input: EditText,
    private val thirdInt: Int,
    private val fourthInt: Int,
) : Function0<Any> {
  /**
   * items is passed as the same list reference that was captured.
   */
  override operator fun invoke(): Any = lambdaBody9(state, firstRef, container, controller, secondRef, items, firstInt, secondInt, textView, thirdRef, fourthRef, input, thirdInt, fourthInt)}
