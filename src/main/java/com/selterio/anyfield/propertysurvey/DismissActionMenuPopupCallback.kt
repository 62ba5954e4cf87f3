/*
 * Wraps a PopupWindow as a no-argument callback that dismisses that popup when invoked.
 */
package com.selterio.anyfield.propertysurvey

import android.widget.PopupWindow

internal class DismissActionMenuPopupCallback(
    private val popup: PopupWindow
) : Function0<Unit> {
    override fun invoke() {
        popup.dismiss()
    }

}
