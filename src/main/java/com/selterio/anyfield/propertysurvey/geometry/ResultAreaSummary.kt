/*
 * Computes area totals for a fully solved survey. Plan area is the raw sum of all closed-face
 * areas. Land and base areas add each face in full when there is no template; with a template,
 * each face's area is weighted by the first-floor factors of its confirmed assignments. Each
 * face's confirmed assignments are also expanded over their floor ranges into per-floor building
 * rows, which are then merged by structure, floor and factor and sorted. Template structures are
 * matched by upper-cased code throughout.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord

data class ResultAreaSummary(
    val planArea: Double,
    val landArea: Double,
    val baseArea: Double,
    val buildingArea: Double,
    val buildingRows: List<ResultBuildingAreaRow>
) {
    companion object {
        fun calculate(
            draft: HouseDraft,
            solved: SolveRecord,
            template: ProjectTemplate? = null
        ): ResultAreaSummary {
            // Any status other than "solved" throws IllegalArgumentException before any area is
            // computed.
            require(solved.status == "solved") { "需完全解算成功后计算成果面积" }
            // Keys are upper-cased so assignment codes match regardless of case; if two template
            // structures share a code, associateBy keeps the last one.
            val structuresByCode = template?.structures.orEmpty().associateBy { it.code.uppercase() }
            val buildingRowDrafts = mutableListOf<ResultBuildingAreaRow>()
            var landArea = 0.0
            var baseArea = 0.0
            solved.faces.forEach { face ->
                require(face.areaSquareMeters.isFinite() && face.areaSquareMeters >= 0.0) {
                    "闭合面面积无效：${face.faceId}"
                }
                // Only confirmed assignments on this exact face count toward any total;
                // unconfirmed ones are ignored.
                val assignments = draft.structures.filter { it.confirmed && it.faceId == face.faceId }
                // Without a template, every face counts fully toward land and base, and the sums
                // are not rounded.
                if (template == null) {
                    landArea += face.areaSquareMeters
                    baseArea += face.areaSquareMeters
                } else {
                    assignments.forEach { assignment ->
                        val structure = structuresByCode[assignment.standardCode.uppercase()]
                            ?: error("结构未在模板中配置：${assignment.standardCode}")
                        // Any land or base factor other than exactly 0 or 1 throws before this
                        // face adds anything.
                        require(structure.landFactor == 0.0 || structure.landFactor == 1.0) {
                            "${structure.name}用地系数只能为0或1"
                        }
                        require(structure.baseFactor == 0.0 || structure.baseFactor == 1.0) {
                            "${structure.name}建基系数只能为0或1"
                        }
                    }
                    // Each face's weighted area is passed through areaUnit before it is added, so
                    // the totals are sums of per-face values.
                    landArea += MetricPrecision.areaUnit(
                        face.areaSquareMeters *
                            ResultLandBoundaryLayout.firstFloorLandFactor(assignments, template),
                        template
                    )
                    baseArea += MetricPrecision.areaUnit(
                        face.areaSquareMeters *
                            ResultLandBoundaryLayout.firstFloorBaseFactor(assignments, template),
                        template
                    )
                }
                // Example: an assignment whose floor text parses to 1..3 yields the pairs (1,a),
                // (2,a) and (3,a). These are grouped per floor and visited in ascending floor
                // order.
                assignments
                    .flatMap { assignment ->
                        val range = StructureFloorRanges.parse(assignment.floorText)
                        (range.startFloor..range.endFloor).map { floor -> floor to assignment }
                    }
                    .groupBy({ it.first }, { it.second })
                    .toSortedMap()
                    .forEach { (floor, floorAssignments) ->
                        val buildingAssignments = floorAssignments.filter {
                            // A code that is missing from the template, or any code when there is
                            // no template, defaults to factor 1.0 and so counts as building area.
                            val factor = structuresByCode[it.standardCode.uppercase()]?.buildingFactor ?: 1.0
                            require(factor.isFinite() && factor >= 0.0) {
                                "${structuresByCode[it.standardCode.uppercase()]?.name ?: it.standardCode}建筑系数未配置或无效"
                            }
                            // Zero-factor structures produce no building row; a negative or
                            // non-finite factor throws instead.
                            factor > 0.0
                        }
                        val buildingCodes = buildingAssignments.map { it.standardCode.uppercase() }.distinct()
                        // Two different counted codes on the same face and floor are rejected, but
                        // repeated assignments of one code pass.
                        require(buildingCodes.size <= 1) {
                            "闭合面${face.faceId}第${floor}层有多个计建筑结构（${buildingCodes.joinToString("、")}），" +
                                "请先明确该层结构归属"
                        }
                        // When one code is assigned more than once, the assignment with the
                        // smallest id supplies the row. For example, a face area of 50 with factor
                        // 0.5 gives a buildingArea of areaUnit(25).
                        buildingAssignments.minByOrNull { it.id }?.let { assignment ->
                            val structure = structuresByCode[assignment.standardCode.uppercase()]
                            val factor = structure?.buildingFactor ?: 1.0
                            buildingRowDrafts += ResultBuildingAreaRow(
                                assignment.standardCode,
                                structure?.name ?: assignment.standardCode,
                                floor,
                                MetricPrecision.areaUnit(face.areaSquareMeters, template),
                                factor,
                                MetricPrecision.areaUnit(
                                    face.areaSquareMeters * factor,
                                    template
                                )
                            )
                        }
                    }
            }
            // Merge rows that share structure, floor and building factor.
            val buildingRows = buildingRowDrafts
                .groupBy { Triple(it.structureCode, it.floor, it.buildingFactor) }
                .map { (_, rows) ->
                    val first = rows.first()
                    // The merged row keeps the first row's name and factor, and its areas are sums
                    // of already-rounded values.
                    first.copy(
                        area = rows.sumOf { it.area },
                        buildingArea = rows.sumOf { it.buildingArea }
                    )
                }
                .sortedWith(compareBy<ResultBuildingAreaRow> { it.floor }.thenBy { it.structureCode })
            // planArea is the unrounded face sum, unlike land and base under a template;
            // buildingArea sums the merged rows.
            return ResultAreaSummary(
                planArea = solved.faces.sumOf { it.areaSquareMeters },
                landArea = landArea,
                baseArea = baseArea,
                buildingArea = buildingRows.sumOf { it.buildingArea },
                buildingRows = buildingRows
            )
        }
    }
}
