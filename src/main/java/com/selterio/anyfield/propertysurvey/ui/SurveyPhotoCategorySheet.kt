/*
 * Builds a bottom sheet that shows one photo category as a two-column thumbnail grid, with import
 * and capture buttons below it. show creates the sheet once and defines refresh, which rebuilds
 * the grid from the photos supplier; refresh is returned so the caller can rebuild after adding
 * photos. Each cell decodes its thumbnail on its own background thread and posts the result back
 * to the UI thread. A shared revision counter, raised by every refresh and by dismissal, lets late
 * thumbnails be dropped. Deleting calls onDelete and then refreshes, but only while the sheet is
 * still showing.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.selterio.anyfield.propertysurvey.media.PhotoBitmapDecoder
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto

/** 分类照片面板：展示、预览和删除某一类别的照片，并提供拍照与从相册添加的入口。 */
internal object SurveyPhotoCategorySheet {
    fun show(
        activity: Activity,
        title: String,
        minimum: Int,
        photos: () -> List<SurveyPhoto>,
        onView: (SurveyPhoto) -> Unit,
        onDelete: (String) -> Unit,
        onCapture: () -> Unit,
        onImport: () -> Unit,
        onDismiss: () -> Unit,
    ): () -> Unit {
        // meta starts empty because refresh fills in the subtitle with the photo count.
        val sheet = SurveySheets.sheet(activity, title, meta = "", close = "完成")
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20f), dp(activity, 8f), dp(activity, 20f), 0)
        }
        val scroll = ScrollView(activity).apply { addView(content) }
        // A height of 0 is only a placeholder, because refresh replaces it with the height
        // computed from the row count.
        sheet.body.addView(scroll, LinearLayout.LayoutParams(-1, 0))
        val actions = LinearLayout(activity).apply {
            setPadding(dp(activity, 20f), dp(activity, 18f), dp(activity, 20f), dp(activity, 34f))
        }
        actions.addView(
            SurveySheets.button(activity, "从相册添加", false, onImport).also {
                setActionIcon(it, "image", SurveyPageTokens.ink)
            },
            LinearLayout.LayoutParams(0, dp(activity, 50f), 1f).apply {
                marginEnd = dp(activity, 10f)
            }
        )
        actions.addView(
            SurveySheets.button(activity, "拍照", true, onCapture).also { setActionIcon(it, "camera", Color.WHITE) },
            LinearLayout.LayoutParams(0, dp(activity, 50f), 1f)
        )
        sheet.body.addView(actions)

        // Counts grid builds. Each thumbnail thread captures the value from when its cell was
        // built and applies its result only if the value is still the same.
        var revision = 0
        // Declared lateinit so the delete handler created inside the lambda can call refresh
        // again.
        lateinit var refresh: () -> Unit
        refresh = {
            revision += 1
            val frameRevision = revision
            val items = photos().sortedBy { it.createdAt }
            content.removeAllViews()
            sheet.subtitle.text = "${items.size} 张 · ${if (minimum > 0) "必拍 $minimum 张" else "选拍"}"
            val size = (activity.resources.displayMetrics.widthPixels - dp(activity, 46f)) / 2
            val gridHeight = (((items.size + 1) / 2) * (size + dp(activity, 6f)) + dp(activity, 8f))
                .coerceAtLeast(dp(activity, 8f))
            scroll.layoutParams = (scroll.layoutParams as LinearLayout.LayoutParams).apply {
                // The grid is capped at 62% of the screen height, and anything taller scrolls.
                height = gridHeight.coerceAtMost((activity.resources.displayMetrics.heightPixels * 0.62f).toInt())
            }
            for (row in items.chunked(2)) {
                content.addView(LinearLayout(activity).apply {
                    row.forEachIndexed { cell, photo ->
                        addView(FrameLayout(activity).apply {
                            background = SurveySheets.surface(activity, SurveyPageTokens.surface, 12f)
                            clipToOutline = true
                            val image = ImageView(activity).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                contentDescription = "$title ${items.indexOf(photo) + 1}"
                                setOnClickListener { onView(photo) }
                            }
                            addView(image, FrameLayout.LayoutParams(-1, -1))
                            val remove = ImageView(activity).apply {
                                setImageDrawable(SurveyIcon("trash", SurveyPageTokens.red))
                                background = SurveySheets.surface(activity, Color.WHITE, 14f)
                                setPadding(dp(activity, 6f), dp(activity, 6f), dp(activity, 6f), dp(activity, 6f))
                                contentDescription = "删除${title} ${items.indexOf(photo) + 1}"
                                setOnClickListener {
                                    AlertDialog.Builder(activity)
                                        .setTitle("删除这张照片？")
                                        .setMessage("只删除当前类别的这一张照片关联，其他照片和记录不受影响。")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("删除") { _, _ ->
                                            onDelete(photo.id)
                                            // The photo list is re-read from photos(), so onDelete
                                            // must already have removed the photo for it to
                                            // disappear.
                                            if (sheet.dialog.isShowing) refresh()
                                        }
                                        .show()
                                }
                            }
                            addView(remove, FrameLayout.LayoutParams(dp(activity, 28f), dp(activity, 28f), Gravity.END or Gravity.TOP).apply {
                                topMargin = dp(activity, 6f)
                                marginEnd = dp(activity, 6f)
                            })
                            // One daemon thread is started for every cell on every refresh.
                            Thread {
                                // 在后台线程按 512 像素解码缩略图，避免阻塞主线程。
                                val bitmap = runCatching {
                                    PhotoBitmapDecoder.decode(activity, Uri.parse(photo.uri), 512)
                                }.getOrNull()
                                activity.runOnUiThread {
                                    // The bitmap is shown only if this cell belongs to the latest
                                    // build and the sheet is open.
                                    if (frameRevision == revision && sheet.dialog.isShowing && bitmap != null) {
                                        image.setImageBitmap(bitmap)
                                    } else {
                                        // Otherwise the bitmap is recycled, since its view has
                                        // been replaced or the sheet is closed.
                                        bitmap?.recycle()
                                        // The missing-file label is added only for the current
                                        // build, so stale cells are left unchanged.
                                        if (frameRevision == revision && bitmap == null) {
                                            image.contentDescription = "${image.contentDescription}，缺少文件"
                                            addView(SurveySheets.label(activity, "缺少文件", 12f, SurveyPageTokens.red).apply {
                                                gravity = Gravity.CENTER
                                            }, FrameLayout.LayoutParams(-1, -1))
                                        }
                                    }
                                }
                            }.apply {
                                isDaemon = true
                                name = "AnyField-category-thumbnail"
                                start()
                            }
                        }, LinearLayout.LayoutParams(size, size).apply {
                            // Only the first cell in a row gets the 6dp gap, which matches the 6dp
                            // counted in the size calculation.
                            if (cell == 0) marginEnd = dp(activity, 6f)
                        })
                    }
                }, LinearLayout.LayoutParams(-1, size).apply { bottomMargin = dp(activity, 6f) })
            }
        }
        sheet.dialog.setOnDismissListener {
            // 递增版本号，让关闭后才返回的缩略图不再显示。
            revision += 1
            // The revision bump above runs before onDismiss, so threads that finish later discard
            // their bitmaps.
            onDismiss()
        }
        refresh()
        // The caller keeps this to rebuild the grid after a capture or import returns.
        return refresh
    }

    private fun setActionIcon(button: TextView, name: String, color: Int) {
        // 通过左右内边距让图标与文字作为整体在半宽按钮中居中。
        val icon = SurveyIcon(name, color)
        // The icon is 18dp square, which is part of the 26dp reserved in the inset below (18dp
        // plus 8dp padding).
        icon.setBounds(
            0,
            0,
            (button.resources.displayMetrics.density * 18).toInt(),
            (18 * button.resources.displayMetrics.density).toInt()
        )
        val textWidth = button.paint.measureText(button.text.toString())
        val density = button.resources.displayMetrics.density
        // Half the screen width minus 50dp approximates one button's width. Subtracting the text
        // and 26dp of icon and padding leaves free space, which is split evenly between both
        // sides. Example: 1080px at density 3 with 120px of text gives (465 - 120 - 78) / 2 =
        // 133px.
        val inset = ((button.resources.displayMetrics.widthPixels - 50 * density) / 2
            - textWidth - 26 * density).toInt() / 2
        // A negative inset, which occurs when the text is wider than the free space, is clamped to
        // 0.
        button.setPadding(inset.coerceAtLeast(0), 0, inset.coerceAtLeast(0), 0)
        button.compoundDrawablePadding = (8 * density).toInt()
        button.setCompoundDrawables(icon, null, null, null)
    }

    private fun dp(activity: Activity, value: Float): Int = SurveySheets.dp(activity, value)
}
