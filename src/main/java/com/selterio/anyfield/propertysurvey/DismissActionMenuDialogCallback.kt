/*
 * Wraps an AlertDialog as a no-argument callback that dismisses that dialog when invoked.
 */
package com.selterio.anyfield.propertysurvey

import android.app.AlertDialog

internal class DismissActionMenuDialogCallback(
    private val dialog: AlertDialog
) : Function0<Unit> {
    override fun invoke() {
        dialog.dismiss()
    }

}
