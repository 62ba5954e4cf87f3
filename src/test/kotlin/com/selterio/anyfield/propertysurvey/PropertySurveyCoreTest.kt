/*
 * Robolectric tests for the property-survey core, each run against hand-built drafts rather than
 * touch input. Every test instance builds a runtime bundle from the bundled runtime.json with a
 * stub frame file and loads its template. It also creates a repository under a fresh random
 * project id, so file-backed tests never share storage. Solver tests shape drafts with the
 * rectangle helper or inline node lists and check SettlementUseCase.solve status and area.
 * Repository tests go from newDraft through save, solve and generateResult to reopening, restoring
 * and deleting.
 */
package com.selterio.anyfield.propertysurvey

import com.selterio.anyfield.propertysurvey.application.SettlementUseCase
import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.data.HouseDeletionStorage
import com.selterio.anyfield.propertysurvey.data.ProjectRuntimeBundle
import com.selterio.anyfield.propertysurvey.data.TemplateLoader
import com.selterio.anyfield.propertysurvey.geometry.R2007DxfBuilder
import com.selterio.anyfield.propertysurvey.geometry.R2007Layer
import com.selterio.anyfield.propertysurvey.geometry.R2007Text
import com.selterio.anyfield.propertysurvey.geometry.SmartStrokeInterpreter
import com.selterio.anyfield.propertysurvey.model.DraftEdge
import com.selterio.anyfield.propertysurvey.model.DraftNode
import com.selterio.anyfield.propertysurvey.model.EdgeKind
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.Measurement
import com.selterio.anyfield.propertysurvey.model.PPoint
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.RightAngleConstraint
import com.selterio.anyfield.propertysurvey.ui.BusinessMarkerPolicy
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Robolectric runner supplies the application context whose filesDir backs the repository
 * paths checked below.
 */
@RunWith(RobolectricTestRunner::class)
class PropertySurveyCoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The double-bang makes construction fail at once if the test resource is missing.
     */
    private val runtimeText = javaClass.getResource("/propertysurvey/runtime.json")!!.readText()
    /**
     * The expected digest is computed from the same bytes as the text, so it matches by
     * construction; the only frame file is a minimal DXF holding just the EOF marker.
     */
    private val runtime: ProjectRuntimeBundle = TemplateLoader.createTrustedRuntime(
        runtimeText, mapOf("frame.dxf" to "0\r\nEOF\r\n".toByteArray()), sha256(runtimeText.toByteArray()),
    )
    /**
     * JUnit builds a new instance per test, so each test gets its own runtime, template, project
     * id and repository.
     */
    private val template: ProjectTemplate = runtime.loadConfigured()
    /**
     * A random id keeps each test's files under its own projects/<id> directory, the path the
     * deletion tests inspect.
     */
    private val projectId = UUID.randomUUID().toString()
    private val repository = DraftRepository(context, projectId, "测试项目", runtime)

    @Test
    fun measuredRectangleSolvesToItsArea() {
        val record = SettlementUseCase.solve(rectangle(6.0, 4.0), template)
        assertEquals(record.message, "solved", record.status)
        assertEquals(24.0, record.faces.single().areaSquareMeters, 1e-9)
        // Only the extents are checked, since the test does not fix where the solver places the
        // outline's origin.
        val xs = record.faces.single().vertices.map { it.xMeters }
        val ys = record.faces.single().vertices.map { it.yMeters }
        assertEquals(6.0, xs.max() - xs.min(), 1e-9)
        assertEquals(4.0, ys.max() - ys.min(), 1e-9)
    }

    @Test
    fun oppositeSidesBeyondToleranceConflict() {
        // The bottom at 6.5 m disagrees by 0.5 m with the 6 m top, which is parallel to it through
        // the right angles.
        val draft = rectangle(6.0, 4.0, bottomMeters = 6.5)
        assertEquals("conflict", SettlementUseCase.solve(draft, template).status)
    }

    @Test
    fun arcSideAddsItsSegmentAreaOnceItsSagittaIsMeasured() {
        val draft = rectangle(6.0, 4.0)
        // The top edge runs from (0,0) to (600,0); a control point at y = −100 lies above it in
        // y-down canvas space, outside the face, so the arc adds area.
        draft.edges[0].apply { kind = EdgeKind.ARC; controlX = 300f; controlY = -100f }
        val unmeasured = SettlementUseCase.solve(draft, template)
        assertEquals("underconstrained", unmeasured.status)
        draft.measurements += Measurement(
            rawText = "1.0", edgeIds = mutableListOf(draft.edges[0].id), anchorX = 0f, anchorY = 0f,
            kind = "arc_sagitta", confirmed = true,
        )
        // Chord 6 m, sagitta 1 m: radius 5 m, segment r²(θ − sin θ)/2 on top of the 24 m² rectangle.
        val solved = SettlementUseCase.solve(draft, template)
        assertEquals(solved.message, "solved", solved.status)
        // Radius 5 and chord 6 give sin(θ/2) = 0.6, so θ ≈ 1.2870 and the segment is 25 × 0.3270 /
        // 2 ≈ 4.0875; 28.0875 only meets a 1e-9 tolerance if the reported area is rounded to 0.01.
        assertEquals(28.09, solved.faces.single().areaSquareMeters, 1e-9)
    }

    @Test
    fun arcChordClosesItsAxisWhenTheOppositeSideIsUnmeasured() {
        // 3 m arc chord and 3 m line along the top, 4 m right side; bottom and left unmeasured.
        val draft = HouseDraft("F001", template.id, template.version)
        // The top is split at (300,0): edge 0 is the arc piece, edge 1 the straight piece, then
        // edge 2 right, edge 3 bottom, edge 4 left.
        val nodes = listOf(DraftNode(x = 0f, y = 0f), DraftNode(x = 300f, y = 0f), DraftNode(x = 600f, y = 0f), DraftNode(x = 600f, y = 400f), DraftNode(x = 0f, y = 400f))
        val edges = nodes.indices.map { DraftEdge(startNodeId = nodes[it].id, endNodeId = nodes[(it + 1) % 5].id) }
        edges[0].apply { kind = EdgeKind.ARC; controlX = 150f; controlY = -100f }
        draft.nodes += nodes
        draft.edges += edges
        // Node 1 gets no right angle because the arc chord and the straight piece meet there in
        // line; each constraint pairs the edge ending at the node with the edge leaving it.
        listOf(2, 3, 4, 0).forEach { index ->
            draft.rightAngleConstraints += RightAngleConstraint(nodeId = nodes[index].id, edgeAId = edges[(index + 4) % 5].id, edgeBId = edges[index].id)
        }
        listOf(0 to "3.0", 1 to "3.0", 2 to "4.0").forEach { (index, value) ->
            draft.measurements += Measurement(rawText = value, edgeIds = mutableListOf(edges[index].id), anchorX = 0f, anchorY = 0f, confirmed = true)
        }
        draft.measurements += Measurement(rawText = "0.5", edgeIds = mutableListOf(edges[0].id), anchorX = 0f, anchorY = 0f, kind = "arc_sagitta", confirmed = true)
        val record = SettlementUseCase.solve(draft, template)
        assertEquals(record.message, "solved", record.status)
        // The bottom closes the 3 m chord and the 3 m line: 6 m, as drawn.
        assertEquals(6.0, record.faces.single().edgeAdjustments.single { it.edgeId == edges[3].id }.adoptedMeters, 1e-9)
        // Chord 3 and sagitta 0.5 give radius (2.25 + 0.25) / 1 = 2.5 and the same θ ≈ 1.2870, so
        // the segment is 6.25 × 0.3270 / 2 ≈ 1.0219 on top of 24, shown as 25.02.
        assertEquals(25.02, record.faces.single().areaSquareMeters, 1e-9)
    }

    @Test
    fun drawingWithALayerNamedTextPassesTheReadBackCheck() {
        // The layer's name equals an entity type name; the check expects validate to report no
        // problems for it.
        val bytes = R2007DxfBuilder.build(listOf(R2007Layer("TEXT")), emptyList(), listOf(R2007Text("TEXT", 0.0, 0.0, 0.2, "F001")))
        assertEquals(emptyList<String>(), R2007DxfBuilder.validate(bytes))
    }

    @Test
    fun strokeDrawnDownThenRightKeepsItsHorizontalLeg() {
        // An L shape: 21 points going 200 px down at x = 100, then 20 points going 200 px right
        // along y = 300.
        val points = (0..20).map { SmartStrokeInterpreter.Point(100f, 100f + it * 10f) } + (1..20).map { SmartStrokeInterpreter.Point(100f + it * 10f, 300f) }
        val result = SmartStrokeInterpreter.interpret(points, simplifyTolerance = 4f, minimumSegment = 20f, minimumSpan = 20f, closeTolerance = 20f)!!
        // Hints are keyed by segment index: the downward leg gets the vertical label and the
        // rightward leg the horizontal one.
        assertEquals(mapOf(0 to "垂直", 1 to "水平"), result.segmentDirectionHints)
    }

    @Test
    fun projectConfigurationWithoutStructuresKeepsTheTemplates() {
        // The configuration has no structures key at all, only schema, revision, template identity
        // and an empty sketch.
        val configuration = JSONObject().put("schema", "any.project-runtime/v2").put("revision", 1)
            .put("templateId", template.id).put("templateVersion", template.version).put("sketch", JSONObject())
        // No frame files are passed here because only loadConfigured is exercised.
        val configured = TemplateLoader.createTrustedRuntime(runtimeText, emptyMap(), sha256(runtimeText.toByteArray()), configuration).loadConfigured()
        assertEquals(template.structures.map { it.code }, configured.structures.map { it.code })
    }

    @Test
    fun generatedResultDrawingIsValidAndHoldsTheSolvedOutline() {
        val draft = repository.newDraft("F001", template)
        // rectangle fills the repository's draft in place rather than making a new one.
        rectangle(6.0, 4.0, into = draft)
        repository.save(draft)
        draft.solveRecord = SettlementUseCase.solve(draft, template)
        // The frame comes from the stub file given to the runtime at construction.
        val frame = runtime.loadFrame(template)!!
        val record = repository.generateResult(draft, frame, template)
        val bytes = repository.artifactFile(record).readBytes()
        assertTrue(record.fileName.endsWith("-成果图.dxf"))
        assertEquals(emptyList<String>(), R2007DxfBuilder.validate(bytes))
        // Every solved corner starts a boundary polyline segment, in metres.
        val text = String(bytes)
        draft.solveRecord!!.faces.single().vertices.forEach { vertex ->
            val point = " 10\r\n%.6f\r\n 20\r\n%.6f\r\n".format(Locale.US, vertex.xMeters, vertex.yMeters)
            assertTrue(point, text.contains("LWPOLYLINE\r\n") && text.contains(point))
        }
        // The hand draft is the work drawing of the same solve.
        assertEquals(emptyList<String>(), R2007DxfBuilder.validate(repository.artifactFileByName(record.handDraftFileName).readBytes()))
    }

    @Test
    fun savedHouseReloadsAndDeletes() {
        val draft = repository.newDraft("F001", template)
        draft.houseFields["owner"] = "张三"
        repository.save(draft)

        // A second repository over the same project id can only see what save wrote to disk.
        val reopened = DraftRepository(context, projectId, "测试项目", runtime)
        assertEquals(listOf("F001"), reopened.listHouseIds())
        val loaded = reopened.loadExisting("F001", template)
        assertEquals("张三", loaded.houseFields["owner"])
        assertEquals(draft.surveyRecordId, loaded.surveyRecordId)

        // A successful deleteHouse is expected to return null.
        assertEquals(null, reopened.deleteHouse("F001"))
        assertEquals(emptyList<String>(), reopened.listHouseIds())
        assertFalse(reopened.objectExists("F001", draft.surveyRecordId))
        assertFalse(File(context.filesDir, "projects/$projectId/houses/F001").exists())
    }

    @Test
    fun resultVersionRestoresAndDeletesWithItsFiles() {
        val draft = repository.newDraft("F001", template)
        rectangle(6.0, 4.0, into = draft)
        draft.houseFields["owner"] = "张三"
        repository.save(draft)
        draft.solveRecord = SettlementUseCase.solve(draft, template)
        val frame = runtime.loadFrame(template)!!
        val first = repository.generateResult(draft, frame, template)
        // The owner changes between generations so the two versions carry different fields.
        draft.houseFields["owner"] = "李四"
        repository.save(draft)
        val second = repository.generateResult(draft, frame, template)
        assertEquals(listOf(1, 2), draft.resultVersions.map { it.versionNumber })

        // Restoring version 1 brings back both its house fields and its result artifact.
        val restored = repository.restoreResultVersion(draft, first)
        assertEquals("张三", restored.houseFields["owner"])
        assertEquals(first.fileName, restored.resultArtifact?.fileName)

        // The audit record's name is the result file's name with the plan suffix replaced by the
        // record suffix.
        val audit = repository.artifactFileByName(second.fileName.removeSuffix("-成果图.dxf") + "-生成记录.json")
        assertTrue(audit.isFile)
        assertTrue(repository.deleteResultVersion(restored, second))
        assertFalse(audit.exists() || repository.artifactFile(second).exists())
        assertEquals(listOf(first.fileName), restored.resultVersions.map { it.fileName })
    }

    @Test
    fun interruptedDeleteFinishesOnReopenAndTheOldPageCannotSave() {
        val doomed = repository.newDraft("F001", template)
        // A second house exists so another house can become active while F001 is half deleted.
        repository.newDraft("F002", template)
        // The steps deleteHouse takes before it finishes: stage, record tombstone, index.
        HouseDeletionStorage.stage(context.filesDir, projectId, "F001")
        // The tombstone is a file named by the doomed house's survey record id.
        File(context.filesDir, "projects/$projectId/.deleted-records/${doomed.surveyRecordId}")
            .apply { parentFile!!.mkdirs() }.writeText("deleted")
        repository.setActiveHouse("F002")

        // Reopening has to finish the staged deletion: the house is no longer listed and no
        // staging directory is left.
        val reopened = DraftRepository(context, projectId, "测试项目", runtime)
        assertEquals(listOf("F002"), reopened.listHouseIds())
        assertEquals(emptyList<String>(), File(context.filesDir, "projects/$projectId").list()!!.filter { it.startsWith(".deleting-house-") })
        // doomed is the stale in-memory draft from before the deletion; saving it must throw
        // rather than recreate the house.
        val refused = runCatching { reopened.save(doomed) }.exceptionOrNull()
        assertEquals("房屋已删除，不能保存旧页面", refused?.message)
    }

    @Test
    fun markerStrokeEndingAtTheLineStartJoinsInFront() {
        val line = BusinessMarkerPolicy.DraftGeometry("line", listOf(PPoint(10f, 0f), PPoint(20f, 0f)))
        val before = BusinessMarkerPolicy.DraftGeometry("line", listOf(PPoint(0f, 0f), PPoint(10f, 0f)))
        // The pieces are passed line first; before ends at (10,0), where line starts, so it is
        // joined ahead of it within the 1-unit tolerance.
        val joined = BusinessMarkerPolicy.assembleDraftGeometry(listOf(line, before), 1f)
        assertEquals(listOf(0f to 0f, 10f to 0f, 20f to 0f), joined.points.map { it.x to it.y })
    }

    /** A 600 × 400 canvas rectangle (y down) with right angles at every corner and measured top and right sides. */
    private fun rectangle(
        widthMeters: Double,
        heightMeters: Double,
        bottomMeters: Double? = null,
        into: HouseDraft = HouseDraft("F001", template.id, template.version),
    ): HouseDraft {
        // Nodes go clockwise from the top-left in y-down canvas space, so edge i runs from node i
        // to node i+1 (mod 4): 0 top, 1 right, 2 bottom, 3 left.
        val nodes = listOf(DraftNode(x = 0f, y = 0f), DraftNode(x = 600f, y = 0f), DraftNode(x = 600f, y = 400f), DraftNode(x = 0f, y = 400f))
        val edges = nodes.indices.map { DraftEdge(startNodeId = nodes[it].id, endNodeId = nodes[(it + 1) % 4].id) }
        into.nodes += nodes
        into.edges += edges
        // Corner i pairs its incoming edge (i+3) % 4 with its outgoing edge i; for example node 0
        // pairs the left edge 3 with the top edge 0.
        nodes.indices.forEach { index ->
            into.rightAngleConstraints += RightAngleConstraint(
                nodeId = nodes[index].id, edgeAId = edges[(index + 3) % 4].id, edgeBId = edges[index].id,
            )
        }
        // rawText comes from Double.toString, so 6.0 is entered as "6.0"; every measurement is
        // already confirmed.
        fun measure(edge: DraftEdge, meters: Double) {
            into.measurements += Measurement(
                rawText = meters.toString(), edgeIds = mutableListOf(edge.id),
                anchorX = 0f, anchorY = 0f, confirmed = true,
            )
        }
        measure(edges[0], widthMeters)
        measure(edges[1], heightMeters)
        // The bottom is measured only when a test asks for it, which is how the conflict test gets
        // a redundant, disagreeing side.
        bottomMeters?.let { measure(edges[2], it) }
        // The returned draft is the same object passed as into, now mutated.
        return into
    }

    /**
     * Each byte is written as two lowercase hex digits, giving a 64-character digest string.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
