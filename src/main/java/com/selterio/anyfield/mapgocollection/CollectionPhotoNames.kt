/*
 * Checks and resolves photo file names. rename turns a base into a .jpg name and validates it, and
 * for linked photos it also requires the name to parse as a positive record number with a positive
 * count. It then passes the name to unique. unique compares names against the existing set without
 * regard to case. Plain numeric names continue through CollectionRules.nextName, and other names
 * get _2, _3 and so on.
 */
package com.selterio.anyfield.mapgocollection

import kotlin.text.Regex

object CollectionPhotoNames {

  fun safeFile(name: String): Boolean {
    // A name passes only if it is 1 to 120 characters long, has no leading or trailing whitespace,
    // and is not . or .. itself.
    if (name.length !in 1..120 || name != name.trim() || name in listOf(".", "..")) return false
    return name.none { char ->
      Character.isISOControl(char) || char in "/\\:*?\"<>|"
    }
  }

  fun rename(base: String, linked: Boolean, existing: Set<String>): String {
    val target = base + ".jpg"
    // The error text allows 116 characters because the .jpg suffix adds four toward the 120 limit
    // of safeFile.
    if (!safeFile(target) || base.isBlank() || base != base.trim() || base in listOf(".", "..")) {
      throw IllegalArgumentException("请输入有效的照片名称（不超过 116 个字符）。")
    }
    if (linked) {
      val parsed = AttachmentPhotoRules.parse(target)
      if (parsed == null || !linkedTo(target, parsed.number) || (parsed.number.toIntOrNull() ?: 0) <= 0 || parsed.count <= 0L) {
        throw IllegalArgumentException("照片名称请以记录编号开头，例如 3、3-4（含 4 个）、3-4_2。")
      }
    }
    return unique(target, linked, existing)
  }

  fun unique(name: String, linked: Boolean, existing: Set<String>): String {
    if (!safeFile(name)) throw IllegalArgumentException("请输入有效的照片名称。")
    if (!uniqueTaken(existing, name)) return name
    val stem = name.substringBeforeLast('.')
    val extension = name.substringAfterLast('.')
    // Plain numeric names continue the numbering instead of taking a suffix.
    if (!linked && stem.matches(Regex("[0-9]+"))) {
      return CollectionRules.nextName(existing.filter { it.substringBeforeLast('.').matches(Regex("[0-9]+")) })
    }
    var suffix = 2
    while (true) {
      // With photo.jpg and photo_2.jpg already present, this yields photo_3.jpg, and the suffix
      // keeps growing until a free name is found.
      val candidate = stem + "_" + suffix++ + "." + extension
      if (!uniqueTaken(existing, candidate)) {
        if (!safeFile(candidate)) throw IllegalArgumentException("照片名称过长，请缩短后重试。")
        return candidate
      }
    }
  }

  private fun uniqueTaken(existing: Set<String>, candidate: String): Boolean {
    // Because the check ignores case, an existing PHOTO.JPG blocks photo.jpg.
    return existing.any { it.equals(candidate, ignoreCase = true) }
  }

  fun linkedTo(name: String, number: String?): Boolean {
    if (number == null || !safeFile(name)) return false
    // A stem ending in a dangling range such as "3-" is not linked to a record.
    if (AttachmentPhotoRules.stem(name).matches(Regex("[0-9]+-"))) return false
    return AttachmentPhotoRules.parse(name)?.number == number
  }
}
