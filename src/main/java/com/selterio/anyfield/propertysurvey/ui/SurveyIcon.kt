/*
 * Draws one of several single-colour line icons, picked by a kind string, on a 24×24 grid that is
 * scaled to fit the drawable's bounds. One stroked paint is built once from the tint and used for
 * every shape. draw moves and scales the canvas, draws the shapes for the kind, and then restores
 * the canvas. Any kind it does not recognise gets three horizontal lines. Alpha and colour-filter
 * changes go to that same paint, so they apply to every later draw.
 */
package com.selterio.anyfield.propertysurvey.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** 圆角、细线、单一墨色的线性图标，按 24×24 网格绘制。 */
class SurveyIcon(private val kind: String, private val tint: Int = SurveyPageTokens.ink) : Drawable() {
    /**
     * The stroke width is in grid units, so it scales with the bounds: at 48 px bounds it is drawn
     * about 3.4 px wide.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The save/restore pair keeps the translate and scale from reaching the caller's canvas.
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled on its own, so bounds that are not square stretch the icon; 48×24
        // bounds double it horizontally only.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            "search" -> {
                canvas.drawCircle(10.5f, 10.5f, 6f, paint)
                // The handle starts just outside the lens edge, which reaches about 14.74 on the
                // diagonal (10.5 + 6·0.707).
                canvas.drawLine(15f, 15f, 19.5f, 19.5f, paint)
            }
            "copy" -> {
                canvas.drawRoundRect(RectF(8f, 8f, 19.5f, 19.5f), 2.5f, 2.5f, paint)
                // This open path traces only the top and left edges of the back sheet. It ends at
                // x 6.5 and starts at y 5.5, both short of the front square at 8, so the two
                // outlines never touch.
                canvas.drawPath(Path().apply {
                    moveTo(15.5f, 5.5f); lineTo(15.5f, 5.0f); quadTo(15.5f, 3.5f, 14.0f, 3.5f)
                    lineTo(6.0f, 3.5f); quadTo(4.5f, 3.5f, 4.5f, 5.0f); lineTo(4.5f, 13.0f)
                    quadTo(4.5f, 14.5f, 6.0f, 14.5f); lineTo(6.5f, 14.5f)
                }, paint)
            }
            "trash" -> {
                canvas.drawLine(5f, 7f, 19f, 7f, paint)
                canvas.drawLine(10f, 4f, 14f, 4f, paint)
                // The can body is left open at the top, so the lid line drawn above closes it.
                canvas.drawPath(Path().apply {
                    moveTo(7f, 7f); lineTo(7.8f, 19f)
                    quadTo(7.9f, 20.5f, 9.3f, 20.5f)
                    lineTo(14.7f, 20.5f)
                    quadTo(16.1f, 20.5f, 16.2f, 19f)
                    lineTo(17f, 7f)
                }, paint)
            }
            "camera" -> {
                canvas.drawPath(Path().apply {
                    moveTo(4.5f, 8.2f); lineTo(7.3f, 8.2f); lineTo(8.9f, 6.0f); lineTo(15.1f, 6.0f)
                    lineTo(16.7f, 8.2f); lineTo(19.5f, 8.2f); quadTo(20.5f, 8.2f, 20.5f, 9.2f)
                    lineTo(20.5f, 17.8f); quadTo(20.5f, 18.8f, 19.5f, 18.8f); lineTo(4.5f, 18.8f)
                    quadTo(3.5f, 18.8f, 3.5f, 17.8f); lineTo(3.5f, 9.2f); quadTo(3.5f, 8.2f, 4.5f, 8.2f)
                }, paint)
                canvas.drawCircle(12f, 13.3f, 3.3f, paint)
            }
            "image" -> {
                canvas.drawRoundRect(RectF(3.5f, 5f, 20.5f, 19f), 2.5f, 2.5f, paint)
                // The dot is filled, then the style goes straight back to STROKE so that the
                // mountain path and every later draw stay outlined.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(9f, 10f, 1.6f, paint); paint.style = Paint.Style.STROKE
                canvas.drawPath(Path().apply { moveTo(4f, 17f); lineTo(9f, 12.5f); lineTo(12.5f, 15.5f); lineTo(15.5f, 13f); lineTo(20f, 17f) }, paint)
            }
            else -> {
                // This is the fallback for any unrecognised kind.
                canvas.drawLine(5f, 6f, 19f, 6f, paint)
                canvas.drawLine(5f, 12f, 19f, 12f, paint)
                canvas.drawLine(5f, 18f, 14f, 18f, paint)
            }
        }
        canvas.restore()
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * The icon always reports TRANSLUCENT, whatever the tint.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
