package com.selterio.anyfield.propertysurvey.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs

/**
 * Shows one photo fitted to the view. Pinch zooms and a drag pans it; while it is not zoomed a
 * horizontal swipe reports -1 or +1 through onPhotoSwipe.
 */
internal class ZoomPhotoView(context: Context) : View(context) {
    var onPhotoSwipe: ((Int) -> Unit)? = null
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val drawMatrix = Matrix()
    private var zoom = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var scaled = false
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 6f)
            if (zoom == 1f) { offsetX = 0f; offsetY = 0f }
            scaled = true
            invalidate()
            return true
        }
    })

    fun setImageBitmap(value: Bitmap?) {
        bitmap = value
        zoom = 1f
        offsetX = 0f
        offsetY = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap?.takeUnless { it.isRecycled } ?: return
        val fit = minOf(width / image.width.toFloat(), height / image.height.toFloat())
        drawMatrix.reset()
        drawMatrix.postScale(fit, fit)
        drawMatrix.postTranslate((width - image.width * fit) / 2f, (height - image.height * fit) / 2f)
        drawMatrix.postScale(zoom, zoom, width / 2f, height / 2f)
        drawMatrix.postTranslate(offsetX, offsetY)
        canvas.drawBitmap(image, drawMatrix, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; scaled = false
            }
            MotionEvent.ACTION_MOVE -> if (zoom > 1f && event.pointerCount == 1 && !scaleDetector.isInProgress) {
                offsetX += event.x - lastX
                offsetY += event.y - lastY
                lastX = event.x; lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep); lastY = event.getY(keep)
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val swipe = width * 0.18f
                if (!scaled && zoom == 1f && abs(dx) > swipe && abs(dx) > abs(event.y - downY)) {
                    onPhotoSwipe?.invoke(if (dx < 0f) 1 else -1)
                }
            }
        }
        return true
    }
}
