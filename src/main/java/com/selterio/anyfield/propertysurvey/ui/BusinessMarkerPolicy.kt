/*
 * Turns drawing gestures into business marker geometry and keeps a draft's markers, marker groups
 * and linked attachment records consistent. inferDraftGeometry classifies one gesture as a point,
 * line or polygon, and assembleDraftGeometry stitches several line parts into one chain. addPart,
 * linkRecord and renameGroup change the draft's businessMarkers and attachments lists after first
 * running validate on the whole draft. validate enforces the cross-marker rules, and
 * validateMarker checks a single marker's ids, number and vertices.
 */
package com.selterio.anyfield.propertysurvey.ui

import com.selterio.anyfield.propertysurvey.model.AttachmentRow
import com.selterio.anyfield.propertysurvey.model.BusinessMarker
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.model.id
import kotlin.math.hypot

object BusinessMarkerPolicy {
    /**
     * Id shape used for marker, group and record ids: a letter or digit first, then up to 119 more
     * of letters, digits, dot, underscore or dash, so 1 to 120 characters in all.
     */
    private val stableId = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,119}")

    private fun distance(first: PPoint, second: PPoint): Float =
        hypot((first.x - second.x).toDouble(), (first.y - second.y).toDouble()).toFloat()

    /**
     * The comparison is inclusive, so a tolerance of 0 joins only points that coincide exactly.
     */
    private fun joined(first: PPoint, second: PPoint, tolerance: Float): Boolean =
        distance(first, second) <= tolerance

    /**
     * Copies each point and drops any point within 1e-6 of the point kept just before it, so
     * (1,1),(1,1),(2,2) becomes (1,1),(2,2). Only back-to-back repeats go; a later return to an
     * earlier point is kept.
     */
    private fun normalize(points: List<PPoint>): MutableList<PPoint> =
        points.map { PPoint(it.x, it.y) }.fold(mutableListOf()) { out, next ->
            if (out.lastOrNull()?.let { distance(it, next) <= 1e-6f } != true) out += next
            out
        }

    /**
     * Lists each remaining part whose first point (flag false) or last point (flag true) lies
     * within tolerance of endpoint. A short part with both ends near endpoint yields two entries,
     * which callers reject as a fork.
     */
    private fun candidates(parts: List<List<PPoint>>, tolerance: Float, endpoint: PPoint): List<Pair<Int, Boolean>> =
        buildList {
            parts.forEachIndexed { index, part ->
                if (joined(endpoint, part.first(), tolerance)) add(index to false)
                if (joined(endpoint, part.last(), tolerance)) add(index to true)
            }
        }.distinct()

    /** Joins line parts end to end into one line, or into a polygon when the chain's ends meet. */
    fun assembleDraftGeometry(parts: List<DraftGeometry>, joinTolerance: Float): DraftGeometry {
        // Checks run in this order, so a single part is returned unchanged whatever its type and
        // without normalizing.
        require(joinTolerance.isFinite() && joinTolerance >= 0f) { "标记吸附容差无效" }
        require(parts.isNotEmpty()) { "请先绘制标记" }
        if (parts.size == 1) return parts.single()
        require(parts.none { it.type == "point" }) { "点标记不能与线面连续绘制" }
        require(parts.none { it.type == "polygon" }) { "闭合面已经完成，请直接确定或取消" }
        require(parts.all { it.type == "line" && it.points.size >= 2 }) { "标记图形无效" }
        val remaining = parts.map { normalize(it.points) }.toMutableList()
        val chain = remaining.removeAt(0)
        // Normalizing can shrink a two-point part whose points coincide to one point, which is
        // rejected here.
        require(chain.size >= 2) { "标记线至少需要两个点" }
        while (remaining.isNotEmpty()) {
            // The tail is extended first. The head is tried only when no part touches the tail.
            val appendMatches = candidates(remaining, joinTolerance, chain.last())
            require(appendMatches.size <= 1) { "标记线出现分叉，请撤销后按连续路径绘制" }
            if (appendMatches.size == 1) {
                val (index, reversed) = appendMatches.single()
                // A true flag means the part's last point touches the tail, so the part is walked
                // backwards. drop(1) skips the shared joint: chain (0,0),(5,0) plus part
                // (5,0),(5,5) gives (0,0),(5,0),(5,5).
                val part = remaining.removeAt(index).let { if (reversed) it.asReversed() else it }
                chain += part.drop(1).map { PPoint(it.x, it.y) }
                continue
            }
            val prependMatches = candidates(remaining, joinTolerance, chain.first())
            require(prependMatches.size <= 1) { "标记线出现分叉，请撤销后按连续路径绘制" }
            // A part touching neither end of the chain fails through check, so this case throws
            // IllegalStateException rather than IllegalArgumentException.
            check(prependMatches.size == 1) { "标记线尚未连接，请从已有端点继续绘制" }
            val (index, reversed) = prependMatches.single()
            // To prepend, the part must end at the chain's head. A match on its first point (flag
            // false) therefore reverses it, and dropLast(1) removes the joint.
            val part = remaining.removeAt(index).let { if (reversed) it else it.asReversed() }
            chain.addAll(0, part.dropLast(1).map { PPoint(it.x, it.y) })
        }
        val points = normalize(chain)
        // The chain closes into a polygon when it has at least 4 points, its ends lie within
        // tolerance and the points other than the last give at least 3 distinct positions. The
        // closing point is dropped so the polygon is stored open, as validateMarker requires.
        if (points.size >= 4 && joined(points.first(), points.last(), joinTolerance) &&
            points.dropLast(1).map { it.x to it.y }.distinct().size >= 3
        ) return DraftGeometry("polygon", points.dropLast(1))
        return DraftGeometry("line", points)
    }

    enum class GestureKind { TAP, DRAW }

    /**
     * type is "point", "line" or "polygon", the same strings that validateMarker accepts.
     */
    data class DraftGeometry(val type: String, val points: List<PPoint>)

    /**
     * A tap keeps only the last raw point. A drag must cover at least two distinct positions. It
     * becomes a polygon when the end lies within closeTolerance of the start and the earlier
     * points hold 3 distinct positions. For example, (0,0),(10,0),(10,10),(0,1) with tolerance 2
     * closes at distance 1 into a polygon of the first three points.
     */
    fun inferDraftGeometry(rawPoints: List<PPoint>, gestureKind: GestureKind, closeTolerance: Float): DraftGeometry {
        require(closeTolerance.isFinite() && closeTolerance >= 0f) { "标记闭合容差无效" }
        /**
         * The 20,000 cap matches the vertex limit in validateMarker.
         */
        require(rawPoints.isNotEmpty() && rawPoints.size <= 20_000) { "标记轨迹点数无效" }
        require(rawPoints.all { it.x.isFinite() && it.y.isFinite() }) { "标记坐标必须为有限数值" }
        if (gestureKind == GestureKind.TAP) {
            val point = rawPoints.last()
            return DraftGeometry("point", listOf(PPoint(point.x, point.y)))
        }
        val points = rawPoints.map { PPoint(it.x, it.y) }
        require(points.map { it.x to it.y }.distinct().size >= 2) { "请拖动绘制标记线" }
        val first = points.first()
        val last = points.last()
        val stableVertices = points.dropLast(1)
        val closedByDistance = hypot(
            (last.x - first.x).toDouble(),
            (last.y - first.y).toDouble(),
        ) <= closeTolerance
        return if (stableVertices.map { it.x to it.y }.distinct().size >= 3 && closedByDistance) {
            DraftGeometry("polygon", stableVertices)
        } else {
            DraftGeometry("line", points)
        }
    }

    /**
     * A part whose trimmed number matches an existing marker takes that marker's groupId and
     * recordId and so joins its group. Otherwise it gets a fresh group id and no record. validate
     * runs on the draft before the append, not after it.
     */
    fun addPart(draft: HouseDraft,
        number: String,
        type: String,
        points: List<PPoint>,
    ): BusinessMarker {
        validate(draft)
        val normalized = number.trim()
        val existingGroup = draft.businessMarkers.firstOrNull { it.businessNumber == normalized }
        val marker = BusinessMarker(
            businessNumber = normalized, groupId = existingGroup?.groupId ?: id("bmg"),
            recordId = existingGroup?.recordId, geometryType = type, points = points.map { it.copy() },
        )
        validateMarker(marker)
        // Strictly less than 10,000 before the append, so the draft holds at most 10,000 markers
        // afterwards, matching validate's limit.
        require(draft.businessMarkers.size < 10_000) { "业务标记数量已达上限" }
        draft.businessMarkers += marker
        return marker
    }

    /**
     * The record is the group's current one, else the single attachment whose id field equals the
     * marker's number, else a new row carrying that number. Conflicting or duplicate matches are
     * refused, and every marker in the group then gets the record's id.
     */
    fun linkRecord(draft: HouseDraft, markerId: String, idFieldId: String = "id"): AttachmentRow {
        validate(draft)
        require(idFieldId.isNotBlank()) { "对象编号字段未配置" }
        val marker = draft.businessMarkers.firstOrNull { it.markerId == markerId } ?: error("业务标记不存在")
        val sameNumberMatches = draft.attachments.filter { it.values[idFieldId]?.trim() == marker.businessNumber }
        require(sameNumberMatches.size <= 1) { "存在多条同编号附属物，请先处理重复编号" }
        // first throws when the linked id is absent, but validate above has already required every
        // linked record to exist.
        val currentRecord = marker.recordId?.let { recordId -> draft.attachments.first { it.id == recordId } }
        require(currentRecord == null || sameNumberMatches.isEmpty() ||
            sameNumberMatches.single().id == currentRecord.id) { "标记已关联其他记录，不能覆盖" }
        val record = currentRecord ?: sameNumberMatches.singleOrNull() ?: AttachmentRow().apply {
            values[idFieldId] = marker.businessNumber
        }
        // A missing id field counts as blank and is filled with the marker's number below.
        val currentNumber = record.values[idFieldId].orEmpty()
        require(currentNumber.isBlank() || currentNumber.trim() == marker.businessNumber) {
            "已关联记录的编号已修改，请先解除关联"
        }
        require(draft.businessMarkers.none { it.recordId == record.id && it.groupId != marker.groupId }) {
            "调查记录已关联其他业务标记组"
        }
        if (currentNumber.isBlank()) record.values[idFieldId] = marker.businessNumber
        // A new row is appended only once. An existing attachment is not added again.
        if (draft.attachments.none { it.id == record.id }) draft.attachments += record
        draft.businessMarkers.filter { it.groupId == marker.groupId }.forEach { it.recordId = record.id }
        return record
    }

    /**
     * The new number is set on every marker of the group and written into the linked record's id
     * field. The number must not belong to any other group. validate runs again at the end over
     * the changed draft.
     */
    fun renameGroup(draft: HouseDraft, markerId: String, number: String, idFieldId: String = "id") {
        validate(draft)
        val normalized = number.trim()
        require(normalized.isNotBlank() && normalized.length <= 120 && normalized.none(Char::isISOControl)) {
            "业务编号无效"
        }
        val marker = draft.businessMarkers.firstOrNull { it.markerId == markerId } ?: error("业务标记不存在")
        require(draft.businessMarkers.none { it.groupId != marker.groupId && it.businessNumber == normalized }) {
            "标记编号已存在"
        }
        val record = marker.recordId?.let { recordId -> draft.attachments.firstOrNull { it.id == recordId } }
        require(marker.recordId == null || idFieldId.isNotBlank()) { "对象编号字段未配置" }
        draft.businessMarkers.filter { it.groupId == marker.groupId }.forEach { it.businessNumber = normalized }
        record?.values?.set(idFieldId, normalized)
        validate(draft)
    }

    /**
     * Markers and their groups stay. Only links to the given record ids are cleared.
     */
    fun unlinkRecords(draft: HouseDraft, recordIds: Set<String>) {
        draft.businessMarkers.filter { it.recordId in recordIds }.forEach { it.recordId = null }
    }

    /**
     * Returns true when a marker was removed. Removing a group's last part leaves nothing of that
     * group.
     */
    fun removePart(draft: HouseDraft, markerId: String): Boolean =
        draft.businessMarkers.removeAll { it.markerId == markerId }

    /** Enforces one business group per number and one record per group. */
    fun validate(draft: HouseDraft) {
        require(draft.businessMarkers.size <= 10_000) { "业务标记数量超限" }
        val markerIds = mutableSetOf<String>()
        // Maps each group to the number and record id it first showed, and every later marker of
        // that group must show the same pair.
        val groupBusiness = mutableMapOf<String, Pair<String, String?>>()
        val businessGroup = mutableMapOf<String, String>()
        val recordIds = draft.attachments.mapTo(mutableSetOf(), AttachmentRow::id)
        val recordGroup = mutableMapOf<String, String>()
        draft.businessMarkers.forEach { marker ->
            validateMarker(marker)
            require(markerIds.add(marker.markerId)) { "业务标记 ID 重复" }
            val business = marker.businessNumber to marker.recordId
            // putIfAbsent returns null on first sight, which passes. Otherwise the stored value
            // must equal this marker's.
            require(groupBusiness.putIfAbsent(marker.groupId, business)?.let { it == business } ?: true) { "同一标记组的编号和关联不一致" }
            require(businessGroup.putIfAbsent(marker.businessNumber, marker.groupId)?.let { it == marker.groupId } ?: true) { "同一业务编号不能分属多组" }
            marker.recordId?.let { recordId ->
                require(recordId in recordIds) { "业务标记关联的调查记录不存在" }
                // A record may be shared by markers of one group but never by two groups.
                require(recordGroup.putIfAbsent(recordId, marker.groupId)?.let { it == marker.groupId } ?: true) { "同一调查记录不能关联多组" }
            }
        }
    }

    fun validateMarker(marker: BusinessMarker) {
        require(stableId.matches(marker.markerId) && stableId.matches(marker.groupId)) { "业务标记 ID 无效" }
        require(marker.recordId?.let(stableId::matches) ?: true) { "业务标记 ID 无效" }
        require(marker.businessNumber.isNotBlank() &&
            marker.businessNumber.length <= 120 &&
            marker.businessNumber == marker.businessNumber.trim()) { "业务编号无效" }
        // Minimum number of distinct vertices per geometry type. An unknown type throws through
        // error as IllegalStateException.
        val minPoints = when (marker.geometryType) {
            "point" -> 1; "line" -> 2; "polygon" -> 3; else -> error("业务标记几何类型无效")
        }
        // A point marker must hold exactly one vertex, and every type is capped at 20,000
        // vertices.
        require(marker.points.size in minPoints..20_000 &&
            (marker.geometryType != "point" || marker.points.size == 1)) { "业务标记顶点数量无效" }
        require(marker.points.all { it.x.isFinite() && it.y.isFinite() }) { "业务标记坐标必须为有限数值" }
        require(marker.points.distinctBy { it.x to it.y }.size >= minPoints) { "业务标记缺少不同顶点" }
        // Polygons are stored open, so a last vertex equal to the first is refused.
        if (marker.geometryType == "polygon") require(marker.points.first().let { it.x to it.y } != marker.points.last().let { it.x to it.y }) { "面标记末点不能重复首点" }
    }
}
