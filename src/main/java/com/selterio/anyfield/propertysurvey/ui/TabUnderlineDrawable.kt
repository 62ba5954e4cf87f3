/*
 * Draws one anti-aliased line along the bottom of its bounds, inset 12 px at each side, with
 * stroke width equal to thickness. Alpha and color filter changes go to the same Paint.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

/** 在边界底部绘制左右各内缩 12 像素的下划线。 */
class TabUnderlineDrawable(color: Int, private val thickness: Float) : Drawable() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = thickness
    }

    override fun draw(canvas: Canvas) {
        canvas.drawLine(
            bounds.left + 12f,
            bounds.bottom - thickness / 2f,
            bounds.right - 12f,
            bounds.bottom - thickness / 2f,
            paint,
        )
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
