/*
 * Shows a full-screen dialog that previews a list of photo files one at a time and steps through
 * them by swiping. Each photo is decoded on a background daemon thread. A generation counter tags
 * every decode, so only the newest result reaches the view while the dialog is open; stale or late
 * bitmaps are recycled instead. The annotate and delete buttons read the current index, dismiss
 * the dialog and then pass that index to the caller's callback. Dismissing the dialog cancels
 * pending decodes and frees the shown bitmap.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.propertysurvey.media.PhotoBitmapDecoder
import java.io.File

internal object PhotoViewerDialog {
    fun show(activity: Activity, files: List<File>, initial: Int, annotate: (Int) -> Unit, delete: (Int) -> Unit) {
        // An empty list makes files.indices an empty range, which coerceIn rejects with an
        // exception, so return before building anything.
        if (files.isEmpty()) return
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        val imageView = ZoomPhotoView(activity)
        var index = initial.coerceIn(files.indices)
        var bitmap: Bitmap? = null
        var generation = 0
        var active = true
        var counter = TextView(activity).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            setTextColor(Color.DKGRAY)
        }

        fun loadCurrent() {
            // Any decode still running for an earlier photo now holds an old token and discards
            // its result; for example, after two quick swipes the result tagged 2 is recycled once
            // generation is 3.
            generation += 1
            val token = generation
            val target = files[index]
            // Detach the bitmap from the view before recycling it, so the view never draws a
            // recycled bitmap.
            imageView.setImageBitmap(null)
            bitmap?.recycle()
            bitmap = null
            Thread({
                val decoded = runCatching {
                    PhotoBitmapDecoder.decode(activity, Uri.fromFile(target), 2600)
                }.getOrNull()
                activity.runOnUiThread {
                    // This runs on the UI thread, so the check and the assignment cannot
                    // interleave with a later load or with the dismiss listener.
                    if (active && generation == token && !activity.isDestroyed) {
                        bitmap = decoded
                        imageView.setImageBitmap(decoded)
                        if (decoded == null) counter.text = "照片无法读取"
                    } else {
                        decoded?.recycle()
                    }
                }
            }, "AnyField-photo-preview").also { it.isDaemon = true }.start()
        }

        fun load(next: Int) {
            index = next.coerceIn(files.indices)
            counter.text = "${index + 1} / ${files.size}"
            loadCurrent()
        }
        // The new index is clamped, so swiping past either end reloads the same photo.
        imageView.onPhotoSwipe = { delta -> load(index + delta) }
        val tools = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(imageView, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(PaperControls.button(activity, "返回") { dialog.dismiss() }, buttonParams(activity))
                addView(counter, buttonParams(activity))
                addView(PaperControls.button(activity, "照片标注") {
                    // Read the index before dismissing, so the callback gets the photo that was on
                    // screen.
                    val selected = index
                    dialog.dismiss()
                    annotate(selected)
                }, buttonParams(activity))
                addView(PaperControls.button(activity, "删除") {
                    val selected = index
                    dialog.dismiss()
                    delete(selected)
                }, buttonParams(activity))
            })
        }
        PaperControls.safeInsets(tools)
        dialog.setContentView(tools)
        dialog.setOnDismissListener {
            active = false
            // Bumping the generation here makes any decode still in flight fail its token check,
            // so its bitmap is recycled rather than shown.
            generation += 1
            imageView.setImageBitmap(null)
            bitmap?.recycle()
            bitmap = null
        }
        dialog.show()
        dialog.window?.setLayout(-1, -1)
        // The first load sets the counter text and starts decoding the initial photo only after
        // the dialog is shown.
        load(index)
    }

    private fun buttonParams(activity: Activity): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, PaperControls.dp(activity, 52), 1f).apply {
            setMargins(4, 4, 4, 4)
        }
}
