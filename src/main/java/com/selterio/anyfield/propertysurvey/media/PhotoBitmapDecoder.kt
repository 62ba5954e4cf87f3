package com.selterio.anyfield.propertysurvey.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import kotlin.math.max
import kotlin.math.roundToInt

/** Decodes a photo upright, with its longer side at most maxSide, as an opaque bitmap. */
object PhotoBitmapDecoder {
    fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap {
        require(maxSide > 0) { "照片尺寸无效" }
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; only a stream that can't be opened fails here.
        (resolver.openInputStream(uri) ?: error("照片无法读取")).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "照片无法读取" }
        // Sampling halves the size while the result stays at least maxSide; the exact fit follows.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("照片无法读取")
        val rotation = runCatching {
            when (resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        val scale = minOf(1f, maxSide.toFloat() / max(decoded.width, decoded.height))
        val width = (decoded.width * scale).roundToInt().coerceAtLeast(1)
        val height = (decoded.height * scale).roundToInt().coerceAtLeast(1)
        val (outWidth, outHeight) = if (rotation % 180 == 0) width to height else height to width
        // Transparent pixels are laid on white, so the markup editor and JPEG output see an opaque image.
        val opaque = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        Canvas(opaque).apply {
            drawColor(Color.WHITE)
            translate(outWidth / 2f, outHeight / 2f)
            rotate(rotation.toFloat())
            scale(scale, scale)
            drawBitmap(decoded, -decoded.width / 2f, -decoded.height / 2f, null)
        }
        decoded.recycle()
        return opaque
    }
}
