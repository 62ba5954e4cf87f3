/*
 * Turns a house draft, its solve record and a project template into three tables of string-keyed
 * rows for area results. First, each solved face gets one summary row. Next, each confirmed
 * structure assignment on a face is expanded into one detail row per floor in its parsed floor
 * range, with areas scaled by the template structure's factors and rounded through
 * MetricPrecision.areaUnit. Finally, those detail rows are grouped and summed into numbered range
 * rows. Every value is stored as a string, so readers must parse numbers back.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.MetricPrecision
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord

import java.text.Collator
import java.util.Locale

/**
 * faces holds one row per solved face, floorStructures holds the per-floor detail rows, and
 * structureFloorRanges holds the grouped, summed rows.
 */
data class ResultAreaSources(
    val faces: List<Map<String, String>>,
    val floorStructures: List<Map<String, String>>,
    val structureFloorRanges: List<Map<String, String>>,
) {
    companion object {
        fun create(
            draft: HouseDraft,
            solved: SolveRecord,
            template: ProjectTemplate,
        ): ResultAreaSources {
            // Keys are uppercased so assignment codes match regardless of case; if two template
            // structures share a code, associateBy keeps the last.
            val structuresByCode = template.structures.associateBy { it.code.uppercase() }
            // The summary row fixes floor at "1", and both area and netArea carry the raw,
            // unrounded face area.
            val faces = solved.faces.map { face ->
                val confirmedStructures = draft.structures.filter { it.confirmed && it.faceId == face.faceId }
                // Codes are deduplicated after uppercasing, so "a1" and "A1" appear once; with no
                // confirmed structures the joined text is empty.
                val codes = confirmedStructures.map { it.standardCode.uppercase() }.distinct()
                linkedMapOf(
                    "faceId" to face.faceId,
                    "floor" to "1",
                    "netArea" to face.areaSquareMeters.toString(),
                    "area" to face.areaSquareMeters.toString(),
                    "landFactor" to
                        ResultLandBoundaryLayout.firstFloorLandFactor(confirmedStructures, template).toString(),
                    "baseFactor" to
                        ResultLandBoundaryLayout.firstFloorBaseFactor(confirmedStructures, template).toString(),
                    "structureCode" to codes.joinToString("、")
                )
            }
            // Assignments that are unconfirmed or sit on faces missing from the solve record
            // produce no rows; a confirmed code absent from the template fails checkNotNull with
            // IllegalStateException.
            val floorStructureDetails = solved.faces.flatMap { face ->
                draft.structures
                    .filter { it.confirmed && it.faceId == face.faceId }
                    .flatMap { assignment ->
                        val structure = checkNotNull(structuresByCode[assignment.standardCode.uppercase()]) {
                            "成果指标引用了未配置结构：${assignment.standardCode}"
                        }
                        // The inclusive startFloor..endFloor range gives one row per floor; if
                        // endFloor is below startFloor the range is empty and the assignment adds
                        // nothing.
                        val floorRange = StructureFloorRanges.parse(assignment.floorText)
                        val structureFloorText = normalizedStructureFloorText(assignment.standardCode, assignment.floorText)
                        (floorRange.startFloor..floorRange.endFloor).map { floor ->
                            val faceArea = face.areaSquareMeters
                            // Computed once per floor and reused for buildingArea and mergeArea; a
                            // 50.0 face with factor 0.5 gives areaUnit(25.0).
                            val buildingArea = MetricPrecision.areaUnit(faceArea * structure.buildingFactor, template)
                            linkedMapOf(
                                "faceId" to face.faceId,
                                "sortIndex" to assignment.sortIndex.toString(),
                                "floor" to floor.toString(),
                                "startFloor" to floorRange.startFloor.toString(),
                                "endFloor" to floorRange.endFloor.toString(),
                                "floorCount" to floorRange.floorCount.toString(),
                                "floorText" to assignment.floorText,
                                "structureCode" to assignment.standardCode,
                                "structureName" to structure.name,
                                "structureFloorText" to structureFloorText,
                                "class" to structure.category,
                                "category" to structure.category,
                                "primary" to structure.primary.toString(),
                                "area" to faceArea.toString(),
                                "netArea" to faceArea.toString(),
                                "graphicArea" to MetricPrecision.areaUnit(faceArea, template).toString(),
                                "landArea" to when {
                                    // Land area is counted only on floor 1, so a 1-3 range
                                    // contributes it once and a range starting at floor 2
                                    // contributes none; baseArea below follows the same rule.
                                    floor != 1 -> "0.0"
                                    else -> MetricPrecision.areaUnit(faceArea * structure.landFactor, template).toString()
                                },
                                "baseArea" to when {
                                    floor != 1 -> "0.0"
                                    else -> MetricPrecision.areaUnit(faceArea * structure.baseFactor, template).toString()
                                },
                                "buildingArea" to buildingArea.toString(),
                                "mergeArea" to if (structure.buildingFactor == 0.0) {
                                    // With a zero building factor the merge area falls back to the
                                    // rounded face area instead of zero.
                                    MetricPrecision.areaUnit(faceArea, template).toString()
                                } else {
                                    buildingArea.toString()
                                },
                                "graphicBuildingArea" to MetricPrecision.areaUnit(faceArea, template).toString(),
                                "graphicBuildArea" to MetricPrecision.areaUnit(faceArea, template).toString(),
                                "landFactor" to structure.landFactor.toString(),
                                "baseFactor" to structure.baseFactor.toString(),
                                "buildingFactor" to structure.buildingFactor.toString(),
                                "factor" to structure.buildingFactor.toString()
                            )
                        }
                    }
            }
            // groupBy keeps first-appearance order, and the stable sort keeps that order among
            // equal collation keys; rows from different faces merge when their keys match.
            val structureFloorRanges = floorStructureDetails.groupBy {
                // The key includes floor text and all factors, so the same code with different
                // floor text or factors forms separate groups; the first element is the sort key
                // for the Chinese collator.
                listOf(
                    it.getValue("structureFloorText"),
                    it.getValue("structureCode"),
                    it.getValue("structureName"),
                    it.getValue("floorText"),
                    it.getValue("buildingFactor"),
                    it.getValue("landFactor"),
                    it.getValue("baseFactor"),
                    it.getValue("primary"),
                    it.getValue("category")
                )
            }.entries
                .sortedWith { left, right ->
                    Collator.getInstance(Locale.SIMPLIFIED_CHINESE).compare(left.key.first(), right.key.first())
                }
                .mapIndexed { index, (_, rows) ->
                    val representative = rows.first()
                    // Keeping one row per face stops the footprint from multiplying by floor
                    // count: a 40.0 face over floors 1-3 yields area 40.0, not 120.0.
                    val footprintRows = rows.distinctBy { it.getValue("faceId") }
                    // Takes the smallest positive sortIndex among the rows, or 0 when none parses
                    // to a positive number.
                    val sortIndex = rows.mapNotNull { row -> row["sortIndex"]?.toIntOrNull()?.takeIf { it > 0 } }.minOrNull() ?: 0
                    // slot is the 1-based sorted position; floor fields come from the first row,
                    // which is valid because floorText is part of the key. The area sums run over
                    // all floor rows, so a 40.0 face on floors 1-3 with building factor 1.0 gives
                    // buildingArea 120.0.
                    linkedMapOf(
                        "slot" to (index + 1).toString(),
                        "sortIndex" to sortIndex.toString(),
                        "floor" to representative.getValue("startFloor"),
                        "startFloor" to representative.getValue("startFloor"),
                        "endFloor" to representative.getValue("endFloor"),
                        "floorCount" to representative.getValue("floorCount"),
                        "floorText" to representative.getValue("floorText"),
                        "structureCode" to representative.getValue("structureCode"),
                        "structureName" to representative.getValue("structureName"),
                        "structureFloorText" to representative.getValue("structureFloorText"),
                        "class" to representative.getValue("class"),
                        "category" to representative.getValue("category"),
                        "primary" to representative.getValue("primary"),
                        "area" to footprintFieldOf(footprintRows, "area"),
                        "netArea" to footprintFieldOf(footprintRows, "netArea"),
                        "graphicArea" to sumFieldOf(rows, "graphicArea"),
                        "landArea" to sumFieldOf(rows, "landArea"),
                        "baseArea" to sumFieldOf(rows, "baseArea"),
                        "buildingArea" to sumFieldOf(rows, "buildingArea"),
                        "mergeArea" to sumFieldOf(rows, "mergeArea"),
                        "graphicBuildingArea" to sumFieldOf(rows, "graphicBuildingArea"),
                        "graphicBuildArea" to sumFieldOf(rows, "graphicBuildArea"),
                        "landFactor" to representative.getValue("landFactor"),
                        "baseFactor" to representative.getValue("baseFactor"),
                        "buildingFactor" to representative.getValue("buildingFactor"),
                        "factor" to representative.getValue("factor")
                    )
                }
            // floorStructures receives the per-floor detail rows, not the grouped ones.
            return ResultAreaSources(faces, floorStructureDetails, structureFloorRanges)
        }

        /**
         * Same sum as sumFieldOf; the difference comes only from being passed face-deduplicated
         * rows.
         */
        private fun footprintFieldOf(rows: List<Map<String, String>>, field: String): String =
            rows.sumOf { it.getValue(field).toDouble() }.toString()

        /**
         * Sums are not rounded again after summing, so the result can carry more decimals than
         * each rounded addend.
         */
        private fun sumFieldOf(rows: List<Map<String, String>>, field: String): String =
            rows.sumOf { it.getValue(field).toDouble() }.toString()

        /**
         * Builds the label used both as the group key and as the sort key.
         */
        fun normalizedStructureFloorText(structureCode: String, floorText: String): String {
            // Trims and uppercases the code, so " a " and "A" give the same label.
            val code = structureCode.trim().uppercase()
            // Blank floor text is read as "1", so it reduces to the bare code.
            val rawText = floorText.trim().ifBlank { "1" }
            // When the parsed range equals StructureFloorRange(1, 1) only the code is returned;
            // any other text is appended raw, so "A" with blank text gives "A".
            return if (StructureFloorRanges.parse(rawText) == StructureFloorRange(1, 1)) code else "$code$rawText"
        }

    }
}
