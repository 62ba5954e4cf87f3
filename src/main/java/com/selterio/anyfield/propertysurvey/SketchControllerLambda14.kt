/*
 * A click listener holding three refs, three flags and an EditText. Each click forwards them, with
 * the clicked view added last, to lambdaBody14.
 */
package com.selterio.anyfield.propertysurvey

import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class SketchControllerLambda14(
    private val firstRef: Ref.ObjectRef<*>,
    private val firstFlag: Boolean,
    private val secondRef: Ref.ObjectRef<*>,
    private val thirdRef: Ref.ObjectRef<*>,
    private val secondFlag: Boolean,
    private val thirdFlag: Boolean,
    private val input: EditText,
) : View.OnClickListener {
  override fun onClick(view: View) {
    lambdaBody14(firstRef, firstFlag, secondRef, thirdRef, secondFlag, thirdFlag, input, view)
  }
}
