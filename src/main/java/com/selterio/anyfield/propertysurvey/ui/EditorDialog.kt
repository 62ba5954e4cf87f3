/*
 * Full-screen light dialog whose back press only calls requestClose and does not dismiss, leaving
 * closing to the caller.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.app.Activity
import android.app.Dialog

internal class EditorDialog(
    activity: Activity,
    private val requestClose: () -> Unit,
) : Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = requestClose()
}
