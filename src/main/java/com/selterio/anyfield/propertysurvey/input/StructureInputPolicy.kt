/*
 * Turns free-text structure input, an alias or code with an optional floor or floor range after
 * it, into a structure code, floor text and normalized code. Bad input instead yields a Result
 * with a user-facing message and an IssueKind. parse matches the input against each template's
 * aliases and codes, longest first, then checks the floor suffix. duplicateOnFace takes the
 * structure code and floor text and checks the floor range against confirmed assignments on the
 * same face. entryAlias picks the alias shown for a structure.
 */
package com.selterio.anyfield.propertysurvey.input

import com.selterio.anyfield.propertysurvey.geometry.StructureFloorRanges
import com.selterio.anyfield.propertysurvey.model.StructureAssignment
import com.selterio.anyfield.propertysurvey.model.StructureType
import kotlin.math.max
import kotlin.math.min

/**
 * 结构与楼层输入的解析与校验规则。
 */
object StructureInputPolicy {

    enum class IssueKind { INCOMPLETE, OUT_OF_TEMPLATE, INVALID_FORMAT, INVALID_FLOOR }

    /**
     * issue and issueKind stay null on success, and normalizedText is only filled then. Blank
     * input gives empty codes and no issue.
     */
    data class Result(
        val standardCode: String,
        val floorText: String,
        val issue: String? = null,
        val issueKind: IssueKind? = null,
        val normalizedText: String = "",
    )
    data class Duplicate(
        val assignmentId: String,
        val overlappingFloors: IntRange,
        val existingStructureCode: String,
    ) {
        /**
         * An overlap of one floor such as 3..3 gets the single-floor label, and a wider one such
         * as 2..4 gets the range label.
         */
        val floorLabel: String
            get() = if (overlappingFloors.first == overlappingFloors.last) "第 ${overlappingFloors.first} 层"
            else "第 ${overlappingFloors.first}-${overlappingFloors.last} 层"
    }

    /**
     * Prefers the first non-blank trimmed alias that differs from the code, ignoring case. If
     * there is none, it falls back to the first non-blank alias, then to the code itself.
     */
    fun entryAlias(structure: StructureType): String = structure.aliases
        .map { it.trim() }
        .firstOrNull { it.isNotBlank() && !it.equals(structure.code, ignoreCase = true) }
        ?: structure.aliases.firstOrNull { it.isNotBlank() }?.trim()
        ?: structure.code

    fun duplicateOnFace(
        assignments: List<StructureAssignment>,
        editingAssignmentId: String?,
        faceId: String?,
        standardCode: String,
        floorText: String,
    ): Duplicate? {
        // With no face or no structure there is nothing to compare, so no duplicate is reported.
        if (faceId.isNullOrBlank() || standardCode.isBlank()) return null
        val range = StructureFloorRanges.parse(floorText)
        // Skips the assignment being edited so that re-saving it does not clash with itself. Only
        // confirmed assignments on the same face count, and the first overlap found is returned.
        return assignments
            .asSequence()
            .filter { it.id != editingAssignmentId && it.confirmed && it.faceId == faceId }
            .mapNotNull { assignment ->
                val other = StructureFloorRanges.parse(assignment.floorText)
                // Intersects the two ranges: 2..5 against 4..8 gives 4..5, while 2..3 against 4..8
                // gives start 4 > end 3, so there is no overlap.
                val start = max(range.startFloor, other.startFloor)
                val end = min(range.endFloor, other.endFloor)
                if (start <= end) Duplicate(assignment.id, start..end, assignment.standardCode) else null
            }
            .firstOrNull()
    }

    fun parse(raw: String, structures: List<StructureType>): Result {
        val text = raw.trim()
        if (text.isBlank()) return Result("", "")

        // Sorting the candidates longest first lets a longer alias win over a shorter alias that
        // is its prefix.
        val candidates = structures.flatMap { structure ->
            (structure.aliases + structure.code)
                .distinctBy { it.uppercase() }
                .map { Triple(it, structure.code, structure) }
        }.sortedByDescending { it.first.length }

        // If no alias starts the input, input that is a prefix of an alias or structure name is
        // reported as incomplete; for example, "B" with alias "BK" is incomplete. Anything else is
        // reported as outside the template.
        val match = candidates.firstOrNull { text.startsWith(it.first, ignoreCase = true) }
            ?: candidates.firstOrNull { (alias, _, structure) ->
                alias.startsWith(text, ignoreCase = true) || structure.name.startsWith(text, ignoreCase = true)
            }?.let { (alias, _, structure) -> return Result("", "", "已识别“$text”，请继续写完整结构，例如“${alias.ifBlank { structure.name }}”", IssueKind.INCOMPLETE) }
            ?: return Result("", "", "模板中没有“$text”；请重写，或联系管理员增加模板配置", IssueKind.OUT_OF_TEMPLATE)

        // A bare alias with no suffix means floor 1.
        val floor = text.substring(match.first.length).trim().ifBlank { "1" }
        if (!Regex("""\d+(?:-\d+)?""").matches(floor)) return Result(match.second, floor, "楼层格式不正确；请用 B、B2 或 B2-3", IssueKind.INVALID_FORMAT)
        val floorParts = floor.split('-')
        // Any part with a leading zero is rejected, so both "0" and "03" fail here.
        floorParts.firstOrNull { it.startsWith('0') }?.let { return Result(match.second, floor, "楼层编号最小为 1，不能输入 0", IssueKind.INVALID_FLOOR) }
        // toIntOrNull returns null when the digits overflow Int.
        val start = floorParts.first().toIntOrNull() ?: return Result(match.second, floor, "楼层数字过大或无效", IssueKind.INVALID_FLOOR)
        val end = floorParts.getOrNull(1)?.let { it.toIntOrNull() ?: return Result(match.second, floor, "楼层数字过大或无效", IssueKind.INVALID_FLOOR) }
        if (start < 1 || (end != null && end < 1)) return Result(match.second, floor, "楼层编号最小为 1，不能输入 0", IssueKind.INVALID_FLOOR)
        // For example, "5-3" is rejected here.
        if (end != null && end < start) return Result(match.second, floor, "结束楼层不能小于开始楼层；$start 层起应输入 $start 或更大", IssueKind.INVALID_FLOOR)
        // Floor 1 is implicit, so "X" and "X1" both normalize to the bare code, while "X2-3" keeps
        // its suffix.
        val code = if (floor == "1") match.second else match.second + floor
        return Result(match.second, floor, normalizedText = code)
    }
}
