/*
 * Shows the given text in a scrollable dialog with a close button and a share button that runs the
 * supplied callback.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.app.AlertDialog
import android.widget.ScrollView
import android.widget.TextView

object Grid26OnceReview {
    fun show(activity: Activity, text: String, share: () -> Unit) =
        ScrollView(activity).apply {
            addView(TextView(activity).apply {
                this.text = text
                textSize = 15f
                (20 * resources.displayMetrics.density).toInt().let { setPadding(it, it, it, it) }
                // Lets the user select and copy the text.
                setTextIsSelectable(true)
            })
        }.let {
            AlertDialog.Builder(activity)
                .setTitle("待核对资料")
                .setView(it)
                .setPositiveButton("关闭", null)
                .setNeutralButton("分享核对资料") { _, _ -> share() }
                .showCollection()
        }
}
