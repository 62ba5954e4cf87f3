/*
 * A small clickable view that draws one of three stroked line icons, chosen by kind, with every
 * size given in dp and scaled by the display density. onDraw centers the drawing slightly above
 * the vertical middle and passes that center to the routine for the kind. Only the distance-meter
 * kind also draws a filled status dot, colored by the connected flag. setConnected updates that
 * flag and redraws only when it changes. All routines share one stroke paint, so a routine that
 * changes its width must restore it.
 */
package com.selterio.anyfield.propertysurvey

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.View

/**
 * Assigning connected directly skips the redraw that setConnected triggers.
 */
class InputSourceIconView(
    context: Context,
    internal val kind: Kind,
    internal var connected: Boolean = false
) : View(context) {
    enum class Kind { DISTANCE_METER, KEYBOARD, CLEAR }

    /**
     * Multiplier from the dp numbers in the drawing code to pixels; at density 2, the 1.7 stroke
     * width becomes 3.4 px.
     */
    internal val density = resources.displayMetrics.density
    /**
     * Black outline paint shared by all three routines; round caps and joins soften the line ends
     * and corners.
     */
    internal val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt()
        style = Paint.Style.STROKE
        strokeWidth = density * 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * No color is set here; onDraw sets it each frame before drawing the dot.
     */
    internal val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    init {
        isClickable = true
        isFocusable = false
        // The view draws only shapes and has no text, so this gives each kind its own accessible
        // label.
        contentDescription = when (kind) {
            Kind.DISTANCE_METER -> "测距仪"
            Kind.KEYBOARD -> "键盘"
            Kind.CLEAR -> "清空"
        }
        background = ColorDrawable(Color.TRANSPARENT)
    }

    fun setConnected(value: Boolean) {
        // Skips the redraw when the state is unchanged.
        if (connected == value) return
        connected = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        // Placing the center at 46% of the height lifts the icon slightly; for a height of 48 px,
        // cy is 22.08 px.
        val cy = height * 0.46f
        when (kind) {
            Kind.DISTANCE_METER -> drawDistanceMeter(canvas, cx, cy)
            Kind.KEYBOARD -> drawKeyboard(canvas, cx, cy)
            Kind.CLEAR -> drawClear(canvas, cx, cy)
        }
        // The connected flag only affects this kind; it is ignored for the other two.
        if (kind == Kind.DISTANCE_METER) {
            // Connection status dot in the bottom-right corner
            fillPaint.color = if (connected) {
                Color.rgb(29, 201, 129)
            } else {
                Color.rgb(131, 141, 136)
            }
            // A dot of radius 2.6 dp centered 5.2 dp in from the right and bottom edges, leaving a
            // 2.6 dp margin on each side.
            canvas.drawCircle(width - density * 5.2f, height - density * 5.2f, density * 2.6f, fillPaint)
        }
    }

    /**
     * Draws a 12.4 dp wide rounded body from 8.8 dp above to 7.4 dp below center, a window inside
     * it, a small round button, and an up arrow, all standing on a base line.
     */
    internal fun drawDistanceMeter(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawRoundRect(
            cx - density * 6.2f,
            cy - density * 8.8f,
            cx + density * 6.2f,
            cy + density * 7.4f,
            density * 2.2f,
            density * 2.2f,
            iconPaint
        )
        canvas.drawRect(
            cx - density * 3.8f,
            cy - density * 5.5f,
            cx + density * 3.8f,
            cy - density * 1.4f,
            iconPaint
        )
        canvas.drawCircle(cx, cy + density * 3.2f, density * 1.15f, iconPaint)
        // The arrow shaft runs from 9 dp to 12.5 dp above center, just over the body's top edge at
        // 8.8 dp, and the two head strokes slant down from its tip.
        canvas.drawLine(cx, cy - density * 9f, cx, cy - density * 12.5f, iconPaint)
        canvas.drawLine(cx, cy - density * 12.5f, cx - density * 1.8f, cy - density * 10.5f, iconPaint)
        canvas.drawLine(cx, cy - density * 12.5f, cx + density * 1.8f, cy - density * 10.5f, iconPaint)

        // The width is saved and restored because iconPaint is shared; without the restore, the
        // legs and every later frame would use the thicker stroke.
        val oldWidth = iconPaint.strokeWidth
        iconPaint.strokeWidth = density * 2.4f
        // A thicker base line, 20 dp wide, at 10 dp below center.
        canvas.drawLine(cx - density * 10f, cy + density * 10f, cx + density * 10f, cy + density * 10f, iconPaint)
        iconPaint.strokeWidth = oldWidth
        // The two legs join the body's bottom corners at 7.4 dp down to the base line at 10 dp.
        canvas.drawLine(cx - density * 6.2f, cy + density * 7.4f, cx - density * 6.2f, cy + density * 10f, iconPaint)
        canvas.drawLine(cx + density * 6.2f, cy + density * 7.4f, cx + density * 6.2f, cy + density * 10f, iconPaint)
    }

    /**
     * Draws an 18 by 14 dp rounded frame with two rows of key dots and a space-bar line.
     */
    internal fun drawKeyboard(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawRoundRect(
            cx - density * 9f,
            cy - density * 7f,
            cx + density * 9f,
            cy + density * 7f,
            density * 2f,
            density * 2f,
            iconPaint
        )
        // Produces a 2 by 4 grid of dots with x offsets of −5.8, −1.9, 2.0 and 5.9 dp and y
        // offsets of −3.2 and 0.8 dp; they are stroked, not filled.
        repeat(2) { row ->
            repeat(4) { column ->
                canvas.drawCircle(
                    cx - density * 5.8f + column * density * 3.9f,
                    cy - density * 3.2f + row * density * 4f,
                    density * 0.55f,
                    iconPaint
                )
            }
        }
        // An 11 dp space-bar line at 4.5 dp below center.
        canvas.drawLine(cx - density * 5.5f, cy + density * 4.5f, cx + density * 5.5f, cy + density * 4.5f, iconPaint)
    }

    /**
     * Draws a 16 dp top line and a shorter 7 dp line above it, then a rounded box under both with
     * two vertical lines inside.
     */
    internal fun drawClear(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawLine(cx - density * 8f, cy - density * 6f, cx + density * 8f, cy - density * 6f, iconPaint)
        canvas.drawLine(cx - density * 3.5f, cy - density * 8.5f, cx + density * 3.5f, cy - density * 8.5f, iconPaint)
        canvas.drawRoundRect(
            cx - density * 6.2f,
            cy - density * 4f,
            cx + density * 6.2f,
            cy + density * 8.5f,
            density * 1.6f,
            density * 1.6f,
            iconPaint
        )
        // The inner lines sit 2.2 dp either side of center, within the box's 6.2 dp half-width.
        canvas.drawLine(cx - density * 2.2f, cy - density * 1.5f, cx - density * 2.2f, cy + density * 5.5f, iconPaint)
        canvas.drawLine(cx + density * 2.2f, cy - density * 1.5f, cx + density * 2.2f, cy + density * 5.5f, iconPaint)
    }
}
