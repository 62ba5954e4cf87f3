/*
 * Turns a photo file or a bitmap into JPEG bytes sized by CollectionRules. For a file, only the
 * bounds are read first. If CollectionRules.originalJpeg yields bytes, they are returned
 * unchanged. Otherwise the file is decoded at a power-of-two sample size and handed to the private
 * encoder. That encoder gives CollectionRules.encodeJpeg a callback that rescales whenever the
 * requested size changes and encodes at the requested quality.
 */
package com.selterio.anyfield.mapgocollection

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

object CollectionImageCompression {
    fun compress(file: File): ByteArray {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        // The file read is passed as a lambda, so the rule decides whether the bytes are ever
        // loaded; a non-null result skips decoding entirely.
        CollectionRules.originalJpeg(
            probe.outWidth, probe.outHeight, probe.outMimeType, file.length(),
        ) { file.readBytes() }?.let { return it }
        val target = CollectionRules.imageDimensions(probe.outWidth, probe.outHeight)
        val decode = BitmapFactory.Options()
        // Halves the sample size while the next halving still meets the target on both axes. For
        // example, 4000x3000 with target 1000x750 goes 1 → 2 → 4, then stops because 4000/8 is
        // below 1000.
        while (probe.outWidth / (decode.inSampleSize.coerceAtLeast(1) * 2) >= target.first &&
            probe.outHeight / (decode.inSampleSize.coerceAtLeast(1) * 2) >= target.second
        ) decode.inSampleSize = decode.inSampleSize.coerceAtLeast(1) * 2
        val decoded = BitmapFactory.decodeFile(file.path, decode)
            ?: error("照片无法读取，请重新选择。")
        return try {
            compress(decoded, target)
        } finally {
            decoded.recycle()
        }
    }

    /** Encodes a bitmap as JPEG within the dimensions allowed by the collection rules. */
    fun compress(bitmap: Bitmap): ByteArray =
        compress(bitmap, CollectionRules.imageDimensions(bitmap.width, bitmap.height))

    private fun compress(bitmap: Bitmap, target: Pair<Int, Int>): ByteArray {
        var current = bitmap
        return try {
        CollectionRules.encodeJpeg(target.first, target.second) { width, height, quality ->
            if (current.width != width || current.height != height) {
                if (current !== bitmap) current.recycle()
                current = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
            ByteArrayOutputStream().use { output ->
                if (!current.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    error("照片未能压缩，请重试。")
                }
                output.toByteArray()
            }
        }
        } finally {
            // Frees the last scaled copy; the input bitmap stays owned by the caller.
            if (current !== bitmap) current.recycle()
        }
    }
}
