/*
 * Stateless rules for a photo-collection workflow: restoring a saved category, checking user-typed
 * numbers, join codes, phone numbers and passwords, building DCIM relative paths, choosing photo
 * file names, and fitting images under a byte and edge limit. Path and name builders share
 * validNumber as their segment check. Both image paths start from imageDimensions, and encodeJpeg
 * calls back into the caller's encoder until the output fits.
 */
package com.selterio.anyfield.mapgocollection

import java.security.MessageDigest

object CollectionRules {
    val directories: List<String> = listOf("草图照片", "附属物照片", "门牌照片", "内部照片", "外部照片", "证件及身份证照片")
    const val MAX_IMAGE_BYTES = 1024 * 1024
    const val MAX_IMAGE_LONG_EDGE = 2560
    const val MIN_IMAGE_LONG_EDGE = 2048

    /**
     * An Int is clamped into the directory indices (9 gives index 5). The result is kept only if
     * it is in displayOrder; otherwise the first entry is used, or "" when displayOrder is empty.
     */
    fun restoredCategory(saved: Any?, displayOrder: List<String>): String = when (saved) {
        is Int -> directories[saved.coerceIn(directories.indices)]
        is String -> saved
        else -> null
    }?.takeIf { it in displayOrder } ?: displayOrder.firstOrNull().orEmpty()

    /**
     * Rejects blank, over-100-character, padded, "." and "..", control and reserved characters, so
     * the value can serve as one path segment.
     */
    fun validNumber(value: String): Boolean =
        value.isNotBlank() && value.length <= 100 && value == value.trim() && value !in setOf(".", "..") &&
            value.none { char -> char.isISOControl() || char in "/\\:*?\"<>|" }

    // Type 20 is Character.DASH_PUNCTUATION.
    fun normalizeJoinCode(value: String): String = value.filterNot { char ->
        char.isWhitespace() || char == '\uFEFF' ||
            Character.getType(char) == 20 || char == '−'
    }

    /**
     * For example, "1234-5678" becomes "1234 5678".
     */
    fun formatJoinCode(value: String): String = normalizeJoinCode(value).chunked(4).joinToString(" ")

    fun joinCode(value: String): String {
        val code = normalizeJoinCode(value)
        require(Regex("[0-9]{8}").matches(code)) { "请输入 8 位加入码" }
        return code
    }

    /**
     * Only numeric stems count: ["3.jpg", "10.jpg", "a.jpg"] gives "11.jpg", and an empty list
     * gives "1.jpg". The require keeps last + 1 from overflowing.
     */
    fun nextName(names: List<String>): String {
        val last = names.mapNotNull { it.substringBeforeLast('.').trim().toIntOrNull() }.maxOrNull() ?: 0
        require(last < Int.MAX_VALUE) { "照片编号已达到上限，请改名后继续拍照。" }
        return "${last + 1}.jpg"
    }

    /**
     * Trims again after the 70-character cut, because the cut can expose a trailing dot or space.
     * If the result fails validNumber, "项目" is used.
     */
    fun directoryName(name: String): String = name.map { char ->
        if (char.isISOControl() || char in "/\\:*?\"<>|") '_' else char
    }.joinToString("").trim().trimEnd('.').take(70).trimEnd { it == '.' || it.isWhitespace() }.takeIf(::validNumber) ?: "项目"

    fun relativePath(projectDirectory: String, number: String, category: String): String {
        require(validNumber(projectDirectory) && validNumber(number) && category in directories) { "照片目录无法使用，请重新打开项目后重试。" }
        return "DCIM/MapGo/$projectDirectory/$number/$category/"
    }

    fun readPaths(projectDirectory: String, number: String, category: String): List<String> =
        listOf(relativePath(projectDirectory, number, category))

    fun renamedName(base: String, extension: String, existing: Set<String>): String {
        require(validNumber(base)) { "请输入有效的照片名称。" }
        // Any extension other than jpg or jpeg (in any case) makes require(false) throw.
        val suffix = extension.lowercase().let { ".$it" }.takeIf { it in setOf(".jpg", ".jpeg") } ?: require(false)
        var output = base + suffix
        var index = 1
        // On a clash, "a.jpg" becomes "a(1).jpg", then "a(2).jpg".
        while (output in existing) { output = "$base($index)$suffix"; index += 1 }
        require(output.length <= 120) { "照片名称过长，请缩短后重试。" }
        return output
    }

    /**
     * Keeps the aspect ratio and caps the long edge: 4000x3000 gives 2560x1920, and smaller images
     * stay unchanged.
     */
    fun imageDimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0) { "照片无法读取，请重新选择。" }
        return dimensionsAt(width, height, minOf(MAX_IMAGE_LONG_EDGE, maxOf(width, height)))
    }

    /**
     * Multiplies in Long to avoid Int overflow, and keeps the short edge at least 1.
     */
    private fun dimensionsAt(width: Int, height: Int, edge: Int): Pair<Int, Int> =
        if (width >= height) edge to maxOf(1, (height.toLong() * edge / width).toInt())
        else maxOf(1, (width.toLong() * edge / height).toInt()) to edge

    /**
     * Returns the bytes as they are only when no re-encode is needed. It fails if the bytes read
     * differ from the reported size. Null tells the caller to encode.
     */
    fun originalJpeg(width: Int, height: Int, mime: String?, size: Long, read: () -> ByteArray): ByteArray? {
        imageDimensions(width, height)
        if (mime == "image/jpeg" && size in 1L..MAX_IMAGE_BYTES && maxOf(width, height) <= MAX_IMAGE_LONG_EDGE) {
            return read().also { check(it.size.toLong() == size) { "照片已变化，请重新选择。" } }
        }
        return null
    }

    /**
     * Quality steps 85, 80, 75, then the long edge shrinks 10% per try at quality 75 (2560, 2304,
     * 2073, 2048). It throws once an edge of 2048 or less still exceeds 1 MB.
     */
    fun encodeJpeg(width: Int, height: Int, encode: (Int, Int, Int) -> ByteArray): ByteArray {
        var size = imageDimensions(width, height)
        var quality = 85
        while (true) {
            val output = encode(size.first, size.second, quality)
            if (output.size <= MAX_IMAGE_BYTES) return output
            if (quality > 75) {
                quality -= 5
                continue
            }
            val edge = maxOf(size.first, size.second)
            check(edge > MIN_IMAGE_LONG_EDGE) { "照片压缩后仍超过 1 MB，请重新拍摄或选择较小的照片。" }
            size = dimensionsAt(width, height, maxOf(MIN_IMAGE_LONG_EDGE, edge * 9 / 10))
        }
    }

    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Strips whitespace and hyphens, then requires 11 digits that begin with 1.
     */
    fun phone(value: String): String = value.trim().replace(Regex("[\\s-]"), "").also { require(Regex("1[0-9]{10}").matches(it)) { "请输入有效的手机号。" } }
    fun password(value: String, confirmation: String) { require(value.length in 12..128) { "密码需为 12 至 128 位。" }; require(value == confirmation) { "两次输入的密码不一致。" } }
}
