/*
 * Builds an AutoCAD 2007 (AC1021) ASCII DXF drawing as UTF-8 bytes from layers, text styles and
 * line, polyline and text entities, and checks such output for a fixed set of markers. build first
 * resolves the layer and style tables and the drawing extents. It then writes HEADER, TABLES,
 * BLOCKS, ENTITIES and OBJECTS, in that order, through one Writer, drawing hexadecimal handles
 * from a single counter. Handles needed by several sections are taken up front so that earlier
 * records can point at objects written later, and the header's handle seed is patched in at the
 * end.
 */
package com.selterio.anyfield.propertysurvey.geometry

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state between calls; every call to build starts its own handle counter and Writer.
 */
internal object R2007DxfBuilder {
    /**
     * Returns the whole DXF text encoded as UTF-8. Fails with IllegalArgumentException when a
     * written double is infinite or NaN, a text has non-positive height or width, or polyline
     * xdata breaks the name or size rules; nothing is returned in those cases.
     */
    fun build(
        layers: Collection<R2007Layer>,
        styles: Collection<R2007Style>,
        entities: Collection<R2007Entity>,
        insertionUnits: Int = 6,
        preserveDoublePrecision: Boolean = false
    ): ByteArray {
        // Layer "0" is always present and first. A supplied layer named "0" replaces the default
        // in place, because a LinkedHashMap keeps the original position on overwrite. Blank-named
        // supplied layers are dropped, and layers named by entities but not supplied are added
        // with R2007Layer defaults, so every entity's group 8 has a table entry.
        val resolvedLayers = linkedMapOf("0" to R2007Layer("0"))
        layers.forEach { layer -> if (layer.name.isNotBlank()) resolvedLayers[layer.name] = layer }
        entities.forEach { entity ->
            if (!resolvedLayers.containsKey(entity.layer)) resolvedLayers[entity.layer] = R2007Layer(entity.layer)
        }
        // Text styles follow the same scheme: "Standard" is always first, and any style named by a
        // text but not supplied gets a default record.
        val resolvedStyles = linkedMapOf("Standard" to R2007Style("Standard"))
        styles.forEach { style -> if (style.name.isNotBlank()) resolvedStyles[style.name] = style }
        entities.filterIsInstance<R2007Text>().forEach { text ->
            if (!resolvedStyles.containsKey(text.style)) resolvedStyles[text.style] = R2007Style(text.style)
        }

        // The bounds start inverted so that the first expand call sets all four of them.
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        fun expand(x: Double, y: Double) { minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y) }
        // Only lines, polylines and texts contribute here; a polyline with fewer than two vertices
        // still widens the extents even though it is skipped when entities are written.
        entities.forEach { entity ->
            when (entity) {
                is R2007Line -> { expand(entity.x1, entity.y1); expand(entity.x2, entity.y2) }
                is R2007Polyline -> entity.vertices.forEach { vertex -> expand(vertex.x, vertex.y) }
                is R2007Text -> {
                    // A text's extent covers its insertion point, its alignment point (or the
                    // insertion point again when none is set) and an estimated far corner; a
                    // 4-character value at (10, 5) with height 2 and width 1 adds (18, 7).
                    expand(entity.x, entity.y)
                    expand(entity.alignmentX ?: entity.x, entity.alignmentY ?: entity.y)
                    // Rough text extent: character count times height times width factor
                    expand(entity.x + entity.height * entity.width * entity.value.length, entity.y + entity.height)
                }
            }
        }
        // No drawable geometry: fall back to a unit extent
        if (minX.isInfinite() || minX.isNaN()) { minX = 0.0; minY = 0.0; maxX = 1.0; maxY = 1.0 }

        // Handles are uppercase hex from a counter starting at 0x30, so the first is "30". These
        // eight are taken before any output because layer records point at the placeholder and
        // Global material, which the OBJECTS section writes last.
        var handleSeed = 0x30
        fun newHandle(): String = (handleSeed++).toString(16).uppercase(Locale.US)
        val rootDictionary = newHandle()
        val groupDictionary = newHandle()
        val materialDictionary = newHandle()
        val plotstyleDictionary = newHandle()
        val normalPlaceholder = newHandle()
        val materialByBlock = newHandle()
        val materialByLayer = newHandle()
        val materialGlobal = newHandle()
        // Writer keeps all text in memory; doubles get six decimals unless preserveDoublePrecision
        // asks for 17 significant digits.
        val out = Writer(preserveDoublePrecision)

        // Each header variable is its name in group 9 followed by its value group; the extents
        // come from the bounds computed above.
        out.pair(0, "SECTION"); out.pair(2, "HEADER")
        out.pair(9, "\$ACADVER"); out.pair(1, "AC1021")
        out.pair(9, "\$ACADMAINTVER"); out.pair(70, 1)
        out.pair(9, "\$DWGCODEPAGE"); out.pair(3, "ANSI_936")
        // Placeholder replaced with the next free handle once all handles are allocated
        out.pair(9, "\$HANDSEED"); out.pair(5, "__HANDSEED__")
        out.pair(9, "\$INSBASE"); out.point(10, 20, 30, 0.0, 0.0, 0.0)
        out.pair(9, "\$EXTMIN"); out.point(10, 20, 30, minX, minY, 0.0)
        out.pair(9, "\$EXTMAX"); out.point(10, 20, 30, maxX, maxY, 0.0)
        out.pair(9, "\$LIMMIN"); out.pair(10, 0.0); out.pair(20, 0.0)
        out.pair(9, "\$LIMMAX"); out.pair(10, 420.0); out.pair(20, 297.0)
        listOf("\$ORTHOMODE" to 0, "\$REGENMODE" to 1, "\$FILLMODE" to 1, "\$QTEXTMODE" to 0, "\$MIRRTEXT" to 0).forEach { (name, value) ->
            out.pair(9, name); out.pair(70, value)
        }
        out.pair(9, "\$LTSCALE"); out.pair(40, 1.0)
        out.pair(9, "\$TEXTSIZE"); out.pair(40, 0.2)
        out.pair(9, "\$TEXTSTYLE"); out.pair(7, "Standard")
        out.pair(9, "\$CLAYER"); out.pair(8, "0")
        out.pair(9, "\$CELTYPE"); out.pair(6, "BYLAYER")
        out.pair(9, "\$CECOLOR"); out.pair(62, 256)
        // insertionUnits is written unchecked as the $INSUNITS value.
        out.pair(9, "\$INSUNITS"); out.pair(70, insertionUnits)
        out.pair(9, "\$DIMSTYLE"); out.pair(2, "Standard")
        out.pair(9, "\$LWDISPLAY"); out.pair(290, 0)
        out.pair(0, "ENDSEC")

        out.pair(0, "SECTION"); out.pair(2, "TABLES")
        // Every TABLE gets its own handle, owner "0" and record count through tableHeader, and
        // each of its records points back to that handle with group 330.
        out.pair(0, "TABLE"); out.pair(2, "VPORT")
        val activeViewport = newHandle(); out.tableHeader(activeViewport, 1)
        out.pair(0, "VPORT"); out.pair(5, newHandle()); out.pair(330, activeViewport); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbViewportTableRecord")
        out.pair(2, "*ACTIVE"); out.pair(70, 0); out.pair(10, 0.0); out.pair(20, 0.0); out.pair(11, 1.0); out.pair(21, 1.0)
        // The active viewport is centred on the midpoint of the extents, and its height is the
        // extents' height but at least 1: y from 2 to 2.5 gives 1.0, y from 0 to 40 gives 40.
        out.pair(12, (minX + maxX) / 2.0); out.pair(22, (minY + maxY) / 2.0); out.pair(13, 0.0); out.pair(23, 0.0)
        out.pair(14, 10.0); out.pair(24, 10.0); out.pair(15, 10.0); out.pair(25, 10.0)
        out.point(16, 26, 36, 0.0, 0.0, 1.0); out.point(17, 27, 37, 0.0, 0.0, 0.0)
        out.pair(40, max(1.0, maxY - minY)); out.pair(41, 1.0); out.pair(42, 50.0); out.pair(43, 0.0); out.pair(44, 0.0); out.pair(50, 0.0); out.pair(51, 0.0)
        listOf(71 to 0, 72 to 1000, 73 to 1, 74 to 3, 75 to 0, 76 to 1, 77 to 0, 78 to 0, 281 to 0, 65 to 1).forEach { (code, value) -> out.pair(code, value) }
        out.point(110, 120, 130, 0.0, 0.0, 0.0); out.point(111, 121, 131, 1.0, 0.0, 0.0); out.point(112, 122, 132, 0.0, 1.0, 0.0)
        out.pair(79, 0); out.pair(146, 0.0); out.pair(0, "ENDTAB")

        out.pair(0, "TABLE"); out.pair(2, "LTYPE")
        // Four linetypes are declared, matching the count given to tableHeader; dashed layers
        // refer to DASHED.
        val linetypeTable = newHandle(); out.tableHeader(linetypeTable, 4)
        fun linetype(name: String, description: String, dashed: Boolean) {
            out.pair(0, "LTYPE"); out.pair(5, newHandle()); out.pair(330, linetypeTable); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbLinetypeTableRecord")
            out.pair(2, name); out.pair(70, 0); out.pair(3, description); out.pair(72, 65)
            // The dashed pattern has two elements whose absolute lengths add up to the 0.75 total
            // in group 40: a 0.5 dash and a 0.25 gap, written as negative.
            if (!dashed) { out.pair(73, 0); out.pair(40, 0.0) } else { out.pair(73, 2); out.pair(40, 0.75); out.pair(49, 0.5); out.pair(74, 0); out.pair(49, -0.25); out.pair(74, 0) }
        }
        linetype("ByBlock", "", false); linetype("ByLayer", "", false); linetype("Continuous", "Solid line", false); linetype("DASHED", "Dashed __ __ __", true)
        out.pair(0, "ENDTAB")

        out.pair(0, "TABLE"); out.pair(2, "LAYER")
        // The record count is resolvedLayers.size, which is at least 1 because of layer "0".
        val layerTable = newHandle(); out.tableHeader(layerTable, resolvedLayers.size)
        resolvedLayers.values.forEach { layer ->
            out.pair(0, "LAYER"); out.pair(5, newHandle()); out.pair(330, layerTable); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbLayerTableRecord")
            // A locked layer gets flag 4, otherwise 0; the linetype is DASHED or Continuous, both
            // defined in the LTYPE table above.
            out.pair(2, layer.name); out.pair(70, if (layer.locked) 4 else 0); out.pair(62, layer.color); out.pair(6, if (layer.dashed) "DASHED" else "Continuous")
            // Every layer points at the plot-style placeholder and the Global material, whose
            // records appear only in the OBJECTS section.
            out.pair(370, -3); out.pair(390, normalPlaceholder); out.pair(347, materialGlobal)
        }
        out.pair(0, "ENDTAB")

        out.pair(0, "TABLE"); out.pair(2, "STYLE")
        val styleTable = newHandle(); out.tableHeader(styleTable, resolvedStyles.size)
        resolvedStyles.values.forEach { style ->
            out.pair(0, "STYLE"); out.pair(5, newHandle()); out.pair(330, styleTable); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbTextStyleTableRecord")
            out.pair(2, style.name); out.pair(70, 0); out.pair(40, style.fixedHeight); out.pair(41, style.width); out.pair(50, style.oblique)
            out.pair(71, style.generationFlags); out.pair(42, style.lastHeight); out.pair(3, style.font); out.pair(4, style.bigFont)
            // Extended data under ACAD carries the typeface and its flags only when a typeface is
            // set; ACAD is always registered in the APPID table below.
            if (style.typeface.isNotEmpty()) { out.pair(1001, "ACAD"); out.pair(1000, style.typeface); out.pair(1071, style.typefaceFlags) }
        }
        out.pair(0, "ENDTAB")

        // VIEW and UCS are written as empty tables, each still taking one handle.
        listOf("VIEW", "UCS").forEach { name ->
            out.pair(0, "TABLE"); out.pair(2, name); out.tableHeader(newHandle(), 0); out.pair(0, "ENDTAB")
        }
        out.pair(0, "TABLE"); out.pair(2, "APPID")
        // Registered names are ACAD and ANYFIELD plus every polyline xdata key, with duplicates
        // removed, so each group 1001 written later has an APPID record; keys ANYFIELD and PARCEL
        // give [ACAD, ANYFIELD, PARCEL].
        val appNames = (listOf("ACAD", "ANYFIELD") + entities.filterIsInstance<R2007Polyline>().flatMap { it.xdata.keys }).distinct()
        val appTable = newHandle(); out.tableHeader(appTable, appNames.size)
        appNames.forEach { name ->
            out.pair(0, "APPID"); out.pair(5, newHandle()); out.pair(330, appTable); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbRegAppTableRecord")
            out.pair(2, name); out.pair(70, 0)
        }
        out.pair(0, "ENDTAB")

        out.pair(0, "TABLE"); out.pair(2, "DIMSTYLE")
        val dimstyleTable = newHandle(); out.tableHeader(dimstyleTable, 1)
        // Dimension style records carry their handle in group 105 rather than 5.
        out.pair(100, "AcDbDimStyleTable"); out.pair(0, "DIMSTYLE"); out.pair(105, newHandle()); out.pair(330, dimstyleTable)
        out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbDimStyleTableRecord"); out.pair(2, "Standard")
        out.pair(70, 0); out.pair(40, 1.0); out.pair(41, 0.18); out.pair(140, 0.18); out.pair(0, "ENDTAB")

        // Block record handles are taken before the table so that the BLOCKS section and every
        // entity can name them as owners.
        val modelRecord = newHandle(); val paperRecord = newHandle()
        out.pair(0, "TABLE"); out.pair(2, "BLOCK_RECORD")
        val blockRecordTable = newHandle(); out.tableHeader(blockRecordTable, 2)
        fun blockRecord(name: String, handle: String) {
            out.pair(0, "BLOCK_RECORD"); out.pair(5, handle); out.pair(330, blockRecordTable); out.pair(100, "AcDbSymbolTableRecord"); out.pair(100, "AcDbBlockTableRecord")
            out.pair(2, name); out.pair(70, 0); out.pair(280, 1); out.pair(281, 0)
        }
        blockRecord("*Model_Space", modelRecord); blockRecord("*Paper_Space", paperRecord)
        out.pair(0, "ENDTAB"); out.pair(0, "ENDSEC")

        out.pair(0, "SECTION"); out.pair(2, "BLOCKS")
        // Each BLOCK/ENDBLK pair is empty and owned by its block record; entities are written to
        // ENTITIES instead, with the model-space record as owner.
        fun block(name: String, ownerRecord: String) {
            out.pair(0, "BLOCK"); out.pair(5, newHandle()); out.pair(330, ownerRecord); out.pair(100, "AcDbEntity"); out.pair(8, "0")
            out.pair(100, "AcDbBlockBegin"); out.pair(2, name); out.pair(70, 0); out.point(10, 20, 30, 0.0, 0.0, 0.0); out.pair(3, name); out.pair(1, "")
            out.pair(0, "ENDBLK"); out.pair(5, newHandle()); out.pair(330, ownerRecord); out.pair(100, "AcDbEntity"); out.pair(8, "0"); out.pair(100, "AcDbBlockEnd")
        }
        block("*Model_Space", modelRecord); block("*Paper_Space", paperRecord)
        out.pair(0, "ENDSEC")

        out.pair(0, "SECTION"); out.pair(2, "ENTITIES")
        entities.forEach { entity ->
            when (entity) {
                is R2007Line -> {
                    out.pair(0, "LINE"); out.pair(5, newHandle()); out.pair(330, modelRecord); out.pair(100, "AcDbEntity"); out.pair(8, entity.layer)
                    out.pair(100, "AcDbLine"); out.point(10, 20, 30, entity.x1, entity.y1, 0.0); out.point(11, 21, 31, entity.x2, entity.y2, 0.0)
                }
                is R2007Polyline -> {
                    // Polylines with fewer than two vertices are left out entirely, xdata
                    // included.
                    if (entity.vertices.size < 2) return@forEach
                    out.pair(0, "LWPOLYLINE"); out.pair(5, newHandle()); out.pair(330, modelRecord); out.pair(100, "AcDbEntity"); out.pair(8, entity.layer)
                    // Flag 1 marks a closed polyline; group 43 is written only for a positive
                    // constant width.
                    out.pair(100, "AcDbPolyline"); out.pair(90, entity.vertices.size); out.pair(70, if (entity.closed) 1 else 0)
                    if (entity.constantWidth > 0.0) out.pair(43, entity.constantWidth)
                    entity.vertices.forEach { vertex ->
                        out.pair(10, vertex.x); out.pair(20, vertex.y)
                        // A bulge is written only when its magnitude exceeds 1e-12, so straight
                        // segments carry just their 10/20 pair.
                        if (abs(vertex.bulge) > 1e-12) out.pair(42, vertex.bulge)
                    }
                    // Application names must be an uppercase letter followed by at most 30
                    // uppercase letters, digits or underscores. Each value costs its UTF-8 size
                    // plus 3 against the 16,000 budget, so 100-byte ASCII values cost 103 each and
                    // at most 155 of them fit.
                    entity.xdata.forEach { (application, values) ->
                        require(Regex("[A-Z][A-Z0-9_]{0,30}").matches(application)) { "工作图关联名称无效" }
                        // Each string must fit a single-line 1000 group; the whole block stays under the per-entity limit
                        require(
                            values.all { value ->
                                val bytes = value.toByteArray(Charsets.UTF_8)
                                bytes.size <= 255 && !value.contains('\n') && !value.contains('\r')
                            } && values.sumOf { value -> value.toByteArray(Charsets.UTF_8).size + 3 } < 16_000
                        ) { "工作图关联资料超出单个图元限制" }
                        // The application name opens the group, and each value follows as a 1000
                        // string in list order.
                        out.pair(1001, application)
                        values.forEach { value -> out.pair(1000, value) }
                    }
                }
                is R2007Text -> {
                    // One text with non-positive height or width aborts the whole build.
                    require(entity.height > 0.0 && entity.width > 0.0) { "DXF 文字参数无效" }
                    out.pair(0, "TEXT"); out.pair(5, newHandle()); out.pair(330, modelRecord); out.pair(100, "AcDbEntity"); out.pair(8, entity.layer)
                    out.pair(100, "AcDbText"); out.point(10, 20, 30, entity.x, entity.y, 0.0); out.pair(40, entity.height); out.pair(1, entity.value); out.pair(50, entity.rotation)
                    if (entity.width != 1.0) out.pair(41, entity.width)
                    if (entity.oblique != 0.0) out.pair(51, entity.oblique)
                    out.pair(7, entity.style)
                    // Group 72 and the 11/21/31 point are written when either alignment code is
                    // non-zero or an alignment X is given; a missing alignment coordinate falls
                    // back to the insertion point.
                    if (entity.horizontalAlignment != 0 || entity.verticalAlignment != 0 || entity.alignmentX != null) { out.pair(72, entity.horizontalAlignment); out.point(11, 21, 31, entity.alignmentX ?: entity.x, entity.alignmentY ?: entity.y, 0.0) }
                    // The second AcDbText marker has to come before group 73; validate expects
                    // exactly two such markers per TEXT.
                    out.pair(100, "AcDbText")
                    if (entity.verticalAlignment != 0) out.pair(73, entity.verticalAlignment)
                }
            }
        }
        out.pair(0, "ENDSEC")

        out.pair(0, "SECTION"); out.pair(2, "OBJECTS")
        // The root dictionary, owned by "0", links the group, material and plot-style dictionaries
        // through the handles reserved at the start.
        out.pair(0, "DICTIONARY"); out.pair(5, rootDictionary); out.pair(330, "0"); out.pair(100, "AcDbDictionary")
        out.pair(281, 1); out.pair(3, "ACAD_GROUP"); out.pair(350, groupDictionary)
        out.pair(3, "ACAD_MATERIAL"); out.pair(350, materialDictionary)
        out.pair(3, "ACAD_PLOTSTYLENAME"); out.pair(350, plotstyleDictionary)
        out.pair(0, "DICTIONARY"); out.pair(5, groupDictionary); out.pair(330, rootDictionary); out.pair(100, "AcDbDictionary"); out.pair(281, 1)
        out.pair(0, "DICTIONARY"); out.pair(5, materialDictionary); out.pair(330, rootDictionary); out.pair(100, "AcDbDictionary"); out.pair(281, 1)
        out.pair(3, "ByBlock"); out.pair(350, materialByBlock); out.pair(3, "ByLayer"); out.pair(350, materialByLayer); out.pair(3, "Global"); out.pair(350, materialGlobal)
        // The plot-style dictionary has a single entry, Normal, which is also its default, and
        // both point at the placeholder object written next.
        out.pair(0, "ACDBDICTIONARYWDFLT"); out.pair(5, plotstyleDictionary); out.pair(330, rootDictionary); out.pair(100, "AcDbDictionary"); out.pair(281, 1); out.pair(3, "Normal"); out.pair(350, normalPlaceholder)
        out.pair(100, "AcDbDictionaryWithDefault"); out.pair(340, normalPlaceholder)
        out.pair(0, "ACDBPLACEHOLDER"); out.pair(5, normalPlaceholder); out.pair(330, plotstyleDictionary)
        // Writes a fixed material record owned by the material dictionary; only the handle and
        // name differ between the three calls.
        fun material(handle: String, name: String) {
            out.pair(0, "MATERIAL"); out.pair(5, handle); out.pair(102, "{ACAD_REACTORS"); out.pair(330, materialDictionary); out.pair(102, "}"); out.pair(330, materialDictionary)
            out.pair(100, "AcDbMaterial"); out.pair(1, name); out.pair(2, ""); out.pair(70, 0); out.pair(40, 1.0); out.pair(71, 1); out.pair(41, 1.0)
            out.pair(91, -1023410177); out.pair(42, 1.0); out.pair(72, 1); out.pair(3, ""); out.pair(73, 1); out.pair(74, 1); out.pair(75, 1)
            out.pair(44, 0.5); out.pair(73, 0); out.pair(45, 1.0); out.pair(46, 1.0); out.pair(77, 1); out.pair(4, ""); out.pair(78, 1); out.pair(79, 1)
            out.pair(170, 1); out.pair(48, 1.0); out.pair(171, 1); out.pair(6, ""); out.pair(172, 1); out.pair(173, 1); out.pair(174, 1); out.pair(140, 1.0); out.pair(141, 1.0); out.pair(175, 1)
            out.pair(7, ""); out.pair(176, 1); out.pair(177, 1); out.pair(178, 1); out.pair(143, 1.0); out.pair(179, 1); out.pair(8, ""); out.pair(270, 1); out.pair(271, 1); out.pair(272, 1); out.pair(145, 1.0); out.pair(146, 1.0); out.pair(273, 1)
            out.pair(9, ""); out.pair(274, 1); out.pair(275, 1); out.pair(276, 1); out.pair(42, 1.0); out.pair(72, 1); out.pair(3, ""); out.pair(73, 1); out.pair(74, 1); out.pair(75, 1); out.pair(94, 63)
        }
        material(materialByBlock, "ByBlock"); material(materialByLayer, "ByLayer"); material(materialGlobal, "Global")
        out.pair(0, "ENDSEC"); out.pair(0, "EOF")

        // After the last allocation handleSeed is one past the highest handle used, so $HANDSEED
        // receives the next free handle.
        return out.text.toString().replace("__HANDSEED__", handleSeed.toString(16).uppercase(Locale.US)).toByteArray(Charsets.UTF_8)
    }

    /**
     * Decodes the bytes as UTF-8, runs substring and structure checks, and returns one message per
     * failed check; an empty list means every check passed. The header checks match Writer's exact
     * padding, such as " 70" and "  3", so text with other padding fails them.
     */
    fun validate(bytes: ByteArray): List<String> {
        val text = String(bytes, Charsets.UTF_8)
        val problems = mutableListOf<String>()
        fun require(token: String, message: String) { if (!text.contains(token)) problems.add(message) }
        require("AC1021", "DXF 版本不是 AC1021")
        require("\$ACADMAINTVER\r\n 70\r\n1\r\n", "缺少 AutoCAD 2007 维护版本")
        require("\$DWGCODEPAGE\r\n  3\r\nANSI_936\r\n", "缺少中文代码页")
        require("\$HANDSEED\r\n  5\r\n", "缺少句柄种子")
        require("BLOCK_RECORD", "缺少块记录表")
        require("OBJECTS", "缺少 OBJECTS 段")
        require("ACAD_GROUP", "缺少 ACAD_GROUP 字典")
        require("ACAD_MATERIAL", "缺少 ACAD_MATERIAL 字典")
        require("ACAD_PLOTSTYLENAME", "缺少 ACAD_PLOTSTYLENAME 字典")
        if (text.contains("__HANDSEED__")) problems.add("句柄种子没有回填")
        // Removing every CRLF leaves only bare line feeds, so any that remain are lines not ending
        // in CRLF.
        if (text.replace("\r\n", "").contains('\n')) problems.add("DXF 行尾不是完整 CRLF")
        // Each TEXT must contribute exactly two AcDbText lines, so 3 texts need 6. The style
        // table's AcDbTextStyleTableRecord line does not count, because the pattern matches a
        // whole line only.
        val textCount = Regex("\r\n  0\r\nTEXT\r\n").findAll(text).count()
        val dualSubclassCount = Regex("\r\nAcDbText\r\n").findAll(text).count()
        if (dualSubclassCount != textCount * 2) problems.add("TEXT 实体缺少完整的双 AcDbText 子类结构")
        // Trailing whitespace, such as the CRLF after EOF, is ignored.
        if (!text.trimEnd().endsWith("EOF")) problems.add("DXF 文件未正常结束")
        return problems
    }

    /**
     * Uses six decimals in the US locale, so the separator is always a dot; 0.2 becomes
     * "0.200000".
     */
    private fun number(value: Double): String = String.format(Locale.US, "%.6f", value)

    private class Writer(private val preserveDoublePrecision: Boolean) {
        val text = StringBuilder()
        fun pair(code: Int, value: String) {
            // Codes are right-aligned to width three, so 0 becomes "  0" and 70 becomes " 70"; a
            // four-digit code such as 1001 takes four characters.
            text.append(String.format(Locale.US, "%3d", code)).append("\r\n")
            // Control characters other than tab would break the group-code/value line structure
            text.append(value.filter { character -> character == '\t' || character.code >= 0x20 }).append("\r\n")
        }
        fun pair(code: Int, value: Int) = pair(code, value.toString())
        fun pair(code: Int, value: Double) {
            // Infinite or NaN values are rejected here, and that is how a bad coordinate aborts
            // build.
            require(!value.isInfinite() && !value.isNaN()) { "图纸坐标无效" }
            // %.17g keeps enough digits to round-trip a double; 0.1 becomes "0.10000000000000001".
            pair(code, if (preserveDoublePrecision) String.format(Locale.US, "%.17g", value) else number(value))
        }
    }

    private fun Writer.point(xc: Int, yc: Int, zc: Int, x: Double, y: Double, z: Double) {
        pair(xc, x); pair(yc, y); pair(zc, z)
    }

    /**
     * The count must equal the number of records written after this header.
     */
    private fun Writer.tableHeader(handle: String, count: Int) {
        pair(5, handle); pair(330, "0"); pair(100, "AcDbSymbolTable"); pair(70, count)
    }
}
