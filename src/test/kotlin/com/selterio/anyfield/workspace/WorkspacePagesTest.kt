/*
 * Screen tests for the project workspace, run under Robolectric through ScreenKit helpers.
 * startBehindChecks gives the app, taking a permission where a test needs the camera. project
 * installs a parsed template into a new project, and open shows that project's workspace. Each
 * test presses views by their visible text, then reads back what was stored, through
 * ProjectRepository, MediaStore or the repository's spatial features.
 */
package com.selterio.anyfield.workspace

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore as SystemMediaStore
import android.widget.EditText
import com.selterio.anyfield.AnyFieldProcess
import com.selterio.anyfield.ScreenKit.click
import com.selterio.anyfield.ScreenKit.find
import com.selterio.anyfield.ScreenKit.installed
import com.selterio.anyfield.ScreenKit.open
import com.selterio.anyfield.ScreenKit.photoTaken
import com.selterio.anyfield.ScreenKit.project
import com.selterio.anyfield.ScreenKit.startBehindChecks
import com.selterio.anyfield.ScreenKit.texts
import com.selterio.anyfield.ScreenKit.waitUntil
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.template.TemplateFixture
import com.selterio.anyfield.template.TemplateParser
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorkspacePagesTest {
    /**
     * Builds a minimal field definition, to which callers add type-specific keys such as "media".
     */
    private fun field(id: String, label: String, type: String) = JSONObject().put("id", id).put("label", label).put("type", type)

    /** The fixture's survey page with extra fields in its first section, and extra pages after it. */
    private fun template(extraFields: List<JSONObject> = emptyList(), map: JSONObject? = null) = TemplateFixture.source().let { source ->
        val survey = TemplateFixture.surveyPage()
        // Extra fields go after the fixture's own fields in the first section, so the fixture's
        // number field stays first.
        survey.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").apply { extraFields.forEach(::put) }
        // A map page needs two changes. Here the map module is switched on in the source.
        if (map != null) source.getJSONObject("modules").getJSONObject("map").put("enabled", true)
        // The runtime is compiled from the source and the modified survey page.
        val runtime = TemplateFixture.runtime(source, survey)
        // Here the map page is appended to the runtime and its map module is flagged. These are
        // the runtime's two changes for a map page.
        if (map != null) {
            runtime.getJSONArray("pages").put(map)
            runtime.getJSONObject("modules").put("map", true)
        }
        // Passing the source text as well binds the parsed runtime to the source it came from.
        TemplateParser.parse(runtime.toString(), sourceJson = source.toString())
    }

    @Test
    fun surveyPageSavesAnAnswerAndARepeatRecord() {
        val app = startBehindChecks()
        val project = project(app, template())
        val workspace = open(app, project)
        // A phone lists the page's sections and opens one at a time.
        click(workspace.window.decorView, "房屋")
        // The section's number field, numbered on creation, takes another number.
        val number = find<EditText>(workspace.window.decorView)!!
        // The first EditText in the open section is its number field, which already holds H0001
        // from when the record was created.
        assertEquals("H0001", number.text.toString())
        number.setText("H0009")
        // The edit is read back only after 500 ms of main-looper time has run, so any save posted
        // by the edit has had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Answers are keyed by page, section, record and field. "no" is the section's number
        // field, and "primary" is the record of a single-record section.
        assertEquals("H0009", ProjectRepository(app).find(project.id)!!.answer("home", "house", "primary", "no"))
        // The section list shows the number field's label with the new number.
        assertEquals("房屋编号：H0009", texts(workspace).first { it.startsWith("房屋编号") })

        // Back to the sections; a member is added as an adult: the record is stored with its variant.
        click(workspace.window.decorView, "‹ 调查")
        // The members section title carries its record count, zero before any is added.
        click(workspace.window.decorView, "成员（0）")
        click(workspace.window.decorView, "添加成员")
        // Adding a member asks for its variant in a dialog; the test picks one from the latest
        // dialog shown.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "成人")
        val saved = ProjectRepository(app).find(project.id)!!
        // The section's records are listed as ids under "records/<page>/<section>"; the test reads
        // the first id to look up its answer.
        val members = saved.answers.getJSONArray("records/home/members")
        assertEquals(1, members.length())
        assertEquals("adult", saved.answer("home", "members", members.getString(0), "kind"))
        // The new record is titled by its position and its variant's label.
        assertEquals(true, "成员 1 · 成人" in texts(workspace))
    }

    @Test
    fun surveyPageShowsTheRecordsIssuesAsTheyAreTyped() {
        val app = startBehindChecks()
        // Uses the installed "site-survey" template instead of the fixture, for its required
        // fields and photo page.
        val workspace = open(app, project(app, installed(app, "site-survey")))
        click(workspace.window.decorView, "基本情况")
        // The required-field messages show before anything is typed.
        assertEquals(true, texts(workspace).containsAll(listOf("请填写地块名称", "请填写现状用途")))
        // The date field is found by its current text having the year-month-day form. February 30
        // matches that form but is not a real date, so a validity message is expected.
        find<EditText>(workspace.window.decorView) { Regex("""\d{4}-\d{2}-\d{2}""").matches(it.text) }!!.setText("2026-02-30")
        // Typing into the field found by this hint clears the first required message, so the
        // messages follow the typing.
        find<EditText>(workspace.window.decorView) { it.hint == "如：东侧空地" }!!.setText("东侧空地")
        assertEquals(true, "调查日期应填写有效日期（年-月-日）" in texts(workspace))
        assertEquals(false, "请填写地块名称" in texts(workspace))

        // The photo page names its categories and asks for the photo it needs.
        click(workspace.window.decorView, "现场照片")
        // The photo page lists one capture button per category, plus the message for its minimum
        // count.
        assertEquals(true, texts(workspace).containsAll(listOf("拍照·全景", "拍照·细部", "现场照片至少需要1份")))
    }

    @Test
    fun mediaFieldStoresAPhoto() {
        val app = startBehindChecks(Manifest.permission.CAMERA)
        // A photo field taking 0 to 3 photos in the single category "facade", related to the home
        // page's house section.
        val photo = field("front", "正面照片", "photo").put("media", JSONObject().put("minCount", 0).put("maxCount", 3)
            .put("categories", JSONArray().put("facade")).put("relationTarget", JSONObject().put("pageId", "home").put("sectionId", "house")))
        val project = project(app, template(listOf(photo)))
        val workspace = open(app, project)
        click(workspace.window.decorView, "房屋")
        click(workspace.window.decorView, "拍照")
        // Robolectric records the camera request instead of starting a camera activity, so the
        // test can read its intent.
        val capture = shadowOf(workspace).nextStartedActivityForResult
        assertEquals(SystemMediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes its picture where it was asked to.
        val jpeg = photoTaken(workspace, capture.intent)

        val media = MediaStore(app.filesDir)
        // The photo is stored off the main thread, so the test polls until both the stored record
        // and the updated count text are there.
        waitUntil("the stored photo") { media.list(project.id).isNotEmpty() && "已有 1 份，最多 3 份" in texts(workspace) }
        val record = media.list(project.id).single()
        // The media owner names the field's page, section and record, plus the category the photo
        // was taken in.
        assertEquals(listOf("home", "house", "primary", "front", "facade"),
            record.owner.run { listOf(pageId, sectionId, recordId, fieldId, categoryId) })
        // The stored file's bytes equal the camera's, byte for byte.
        assertArrayEquals(jpeg, media.verifiedFile(record).readBytes())
    }

    @Test
    fun mapPageSavesAPointFeatureFromALocationFix() {
        // A map page with point, polygon and locate tools and one editable layer "houses". The
        // layer is linked to the home page's house section, which is how the saved feature gets a
        // survey record.
        val map = JSONObject().put("id", "map").put("title", "地图").put("module", "map").put("capabilityId", "map.gis.v1").put("access", "free")
            .put("map", JSONObject().put("tools", JSONArray().put("draw.point").put("draw.polygon").put("locate"))
                .put("layers", JSONArray().put(JSONObject().put("id", "houses").put("title", "房屋").put("sourceRef", "houses")
                    .put("mode", "editable").put("geometryTypes", JSONArray().put("point").put("polygon")).put("tools", JSONArray())))
                .put("links", JSONArray().put(JSONObject().put("layerId", "houses").put("pageId", "home").put("sectionId", "house"))))
        val app = startBehindChecks()
        val project = project(app, template(map = map))
        val workspace = open(app, project)
        click(workspace.window.decorView, "地图")
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304
            longitude = 121.4737
            accuracy = 4f
            time = 1_700_000_000_000L
        }
        // The simulated fix is given to the LocationManager's shadow. Idling the main looper then
        // delivers it to the page's listeners before a point is taken.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        click(workspace.window.decorView, "采点")
        click(workspace.window.decorView, "完成")

        // The feature is read from the repository, so it had to be saved by the finish step.
        val feature = ProjectRepository(app).find(project.id)!!.spatialFeatures.getJSONObject(0)
        // The feature links the map page and layer to the survey section's record, and records the
        // geometry type of the tool used.
        assertEquals(listOf("map", "houses", "home", "house", "primary", "point"),
            listOf("mapPageId", "layerId", "surveyPageId", "sectionId", "recordId", "geometryType").map(feature::getString))
        val geometry = feature.getJSONObject("geometry")
        // Coordinates are in longitude, latitude order, the reverse of how the fix was set.
        assertEquals("[121.4737,31.2304]", geometry.getJSONArray("coordinates").toString())
        assertEquals(4.0, geometry.getDouble("anchorAccuracyMeters"), 0.0)
        // locatedAt is the fix's epoch milliseconds written as an ISO-8601 instant in UTC.
        assertEquals("2023-11-14T22:13:20Z", geometry.getString("locatedAt"))
    }

    @Test
    fun projectListOpensAProject() {
        val app = startBehindChecks()
        val project = project(app, template())
        // The project list is started by class name, as the system would start it.
        val list = AnyFieldProcess.start(Intent().setClassName(app, "com.selterio.anyfield.ProjectListActivity")).get()
        click(list.window.decorView, project.name)
        // Robolectric records the started activity instead of running it. The test reads the
        // recorded intent and starts the activity itself.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.selterio.anyfield.ProjectActivity", opened.component!!.className)
        val workspace = AnyFieldProcess.start(opened).get()
        // The workspace fills in off the main thread, so the test waits until its survey tab is
        // visible.
        waitUntil("the workspace") { "调查" in texts(workspace) }
        // The list hands the chosen project over through the "project_id" extra.
        assertEquals(project.id, opened.getStringExtra("project_id"))
    }
}
