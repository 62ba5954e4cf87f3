/*
 * Parses and builds JPEG photo names made of a record number, an optional "-count" and a free
 * suffix, and links them to survey records by number. parse splits a name into these parts, and
 * number derives the matching key from a record's number field. renumber, withCount, linked,
 * renamePlan and issues all compare the two. fileName and withCount pass their candidates through
 * CollectionPhotoNames.unique against the caller's existing names. No state is kept between calls.
 */
package com.selterio.anyfield.mapgocollection

import java.math.BigDecimal

internal object AttachmentPhotoRules {
    data class Name(
        val number: String,
        val count: Long,
        val suffix: String,
    )

    /**
     * Leading zeros are dropped, so "[A] 007-3 left.jpg" gives number "7", count 3 and suffix "
     * left". An all-zero number gives null, and a missing count means 1.
     */
    fun parse(name: String): Name? {
        if (name.substringAfterLast('.').lowercase() !in listOf("jpg", "jpeg") || !CollectionPhotoNames.safeFile(name)) return null
        val stem = stem(name)
        val match = Regex("^([0-9]+)(?:-([0-9]+))?").find(stem) ?: return null
        val number = match.groupValues[1].trimStart('0').ifEmpty { return null }
        val count = match.groupValues[2].toIntOrNull()?.toLong() ?: 1
        return Name(number, count, stem.substring(match.value.length))
    }

    fun renumber(
        name: String,
        next: String,
    ): String {
        // A passing parse means that, after the optional tag and spaces, the name starts with
        // digits, so the !! lookups below always find a match.
        require(parse(name) != null && Regex("[1-9][0-9]*").matches(next)) { "照片编号有误，请核对照片名称。" }
        val category = Regex("^\\[.*?\\]").find(name)?.value?.length ?: 0
        val number = Regex("^\\s*([0-9]+)").find(name.substring(category))!!.groups[1]!!
        // Only the digit run is replaced, and its leading zeros go with it: "[A] 012-2.jpg" with
        // next "5" becomes "[A] 5-2.jpg".
        return name.replaceRange(number.range.first + category..category + number.range.last, next)
    }

    fun withCount(
        name: String,
        count: Int,
        existing: Set<String>,
    ): String {
        require(count > 0) { "这张照片包含的数量需大于 0。" }
        val parsed = parse(name) ?: error("照片名称无法对应记录，请先核对照片名称。")
        require(CollectionPhotoNames.linkedTo(name, parsed.number)) { "照片名称无法对应记录，请先核对照片名称。" }
        // A matching count returns the name untouched, so it is not made unique against itself.
        if (parsed.count == count.toLong()) return name
        val category = Regex("^\\[.*?\\]").find(name)?.value?.length ?: 0
        val number = Regex("^\\s*([0-9]+)").find(name.substring(category))!!.groups[1]!!
        val base = name.substring(0, category + number.range.last + 1)
        val countSuffix = if (count > 1) "-$count" else ""
        // The suffix comes from the trimmed stem and the extension keeps its case. "[A] 12-2
        // x.JPG" with count 3 becomes "[A] 12-3 x.JPG", and count 1 drops the "-2".
        val candidate = base + countSuffix + parsed.suffix + "." + name.substringAfterLast('.')
        return CollectionPhotoNames.unique(candidate, true, existing)
    }

    fun number(
        form: SurveyForm,
        record: SurveyRecord,
    ): String? {
        form.photoCategory ?: return null
        val value = record.values[form.numberField].orEmpty()
        if (!value.startsWith(form.numberPrefix)) return null
        val rawNumber = value.removePrefix(form.numberPrefix)
        if (!Regex("[0-9]+").matches(rawNumber)) return null
        // This key has no leading zeros, so with prefix "P" the value "P007" gives "7", which
        // equals parse's number. Zero or values past Int range give null.
        return rawNumber.toIntOrNull()?.takeIf { it > 0 }?.toString()
    }

    fun linked(
        form: SurveyForm,
        rows: List<SurveyRecord>,
        category: String,
        name: String,
    ): SurveyRecord? {
        if (form.photoCategory != category) return null
        val attachmentNumber = parse(name)?.number ?: return null
        val matched = rows.filter { number(form, it) == attachmentNumber }
        // Two records with the same number leave the photo unlinked, not linked to the first one.
        return matched.singleOrNull()
    }

    fun label(
        form: SurveyForm,
        record: SurveyRecord,
    ): String {
        val nameField = form.fields.firstOrNull { it.id == form.nameField }
        // A hidden name field adds nothing, and the trim below removes the joining space when
        // either part is empty.
        val rawName = if (nameField?.hidden == true) "" else record.values[form.nameField].orEmpty()
        val displayName = nameField?.let { SurveyFieldPolicy.display(it, rawName) } ?: rawName
        return (record.values[form.numberField].orEmpty() + " " + displayName).trim()
    }

    fun fileName(
        form: SurveyForm,
        record: SurveyRecord,
        count: Int,
        existing: Set<String>,
    ): String {
        val downloadNumber = number(form, record)
        if (downloadNumber == null) {
            val numberField = form.fields.firstOrNull { it.id == form.numberField }?.label ?: "记录编号"
            error("请先填写有效的$numberField。")
        }
        require(count > 0) { "这张照片包含的数量需大于 0。" }
        // Count 3 on number "7" gives "7-3.jpg", and count 1 gives "7.jpg".
        val stem = if (count > 1) "$downloadNumber-$count" else downloadNumber
        return CollectionPhotoNames.unique("$stem.jpg", true, existing)
    }

    fun renamePlan(
        form: SurveyForm,
        oldNumber: String,
        nextNumber: String,
        owned: List<String>,
        all: Set<String>,
    ): List<Rename> {
        // Each raw number is wrapped in a temporary record, so number's prefix and digit rules
        // decide it.
        fun source(value: String, message: String) =
            number(form, SurveyRecord(values = mutableMapOf(form.numberField to value))) ?: error(message)
        val oldKey = source(oldNumber, "原记录编号无法对应照片，请先核对编号。")
        val nextKey = source(nextNumber, "新记录编号无法对应照片，请填写有效编号。")
        if (oldKey == nextKey) return emptyList()
        val plan =
            owned
                .mapNotNull { name ->
                    parse(name)?.takeIf { it.number == oldKey }?.let {
                        Rename(name, renumber(name, nextKey))
                    }
                }
        // A clash with any current name, ignoring case, rejects the whole plan, so no file is
        // renamed unless every one can be.
        require(plan.none { item -> all.any { it.equals(item.newName, true) } }) {
            "照片名称已被使用，请先处理重名照片后重试；现有照片已保留。"
        }
        // This check catches two owned files that would map to the same new name, such as "7.jpg"
        // and "07.jpg".
        require(plan.map { it.newName.lowercase() }.distinct().size == plan.size) {
            "照片名称已被使用，请先处理重名照片后重试；现有照片已保留。"
        }
        return plan
    }

    fun issues(
        form: SurveyForm,
        rows: List<SurveyRecord>,
        names: List<String>,
    ): List<String> {
        val category = form.photoCategory ?: return emptyList()
        // Photos that link to no record come first, then at most one warning per record, in row
        // order.
        return names.filter { linked(form, rows, category, it) == null }.map { "$it：未对应${form.name}" }.toMutableList().also { warnings ->
            rows.forEach { record ->
                val label = label(form, record)
                val number = number(form, record)
                // A duplicated number gets one warning and no photo checks, because linked cannot
                // match it either.
                if (number == null || rows.count { number(form, it) == number } > 1) {
                    warnings += "$label：请核对记录编号"
                    return@forEach
                }
                val attachments = names.mapNotNull(::parse).filter { it.number == number }
                if (attachments.isEmpty()) {
                    warnings += "$label：没有照片"
                    return@forEach
                }
                val value = record.values[form.quantityField].orEmpty()
                val quantity = SurveyFieldPolicy.decimal(value)
                val total = attachments.sumOf { it.count }
                // compareTo ignores scale, so quantity "5.0" against photos "7-2.jpg" and
                // "7-3.jpg" (total 5) gives no warning. A blank, unparsable or non-positive
                // quantity skips the check.
                if (quantity != null && quantity.signum() > 0 && quantity.compareTo(BigDecimal(total)) != 0) {
                    warnings += "$label：数量 ${quantity.stripTrailingZeros().toPlainString()}，照片合计 $total"
                }
            }
        }
    }

    // Drops the extension and a leading "[...]" tag.
    internal fun stem(name: String): String = Regex("^\\[.*?\\]").replaceFirst(name.substringBeforeLast('.'), "").trim()

    /**
     * The plan lists only names whose number changes, so each pair's two names differ.
     */
    data class Rename(
        val oldName: String,
        val newName: String,
    )
}
