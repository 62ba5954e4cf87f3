// Replacement server (stub, not part of the app): the houses of AnyField cloud projects on
// www.survey-portal.example. Each house (one survey record, its objectId) has a number index, the files
// uploaded for it and one snapshot with a revision and a digest (canonical JSON, as the app digests it).
// A snapshot is taken only on the revision and digest it was based on (revision 0 for a new house; 409
// otherwise, which the app shows as a conflict) and only when every file it names has been received (422 otherwise, after which
// the app uploads the files again). A house with a snapshot can be continued on another install: its
// continuation manifest is signed by its own digest (version), and its package is a ZIP of the manifest,
// the snapshot, the project's locked template and runtime and the files, fetched by that version.
// The progress index of a project not yet in the cloud is kept with the installation's project metadata.
package com.selterio.anyfield.stubserver

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object HouseRoutes : StubArea {
    private val portal = setOf(StubHosts.PORTAL)
    private val hex64 = Regex("[a-f0-9]{64}")

    /** A house's continuation: the manifest (without its file list) and the package files (path to bytes and role). */
    private class Work(val manifest: JSONObject, val files: Map<String, Pair<ByteArray, String>>, val ready: Boolean)

    override fun register(server: StubServer) {
        server.route("PUT", "/api/v1/projects/{id}/houses/{objectId}/index", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            StubReply.json(index(houses(call.store, member.id), call.param("objectId"), call.json()))
        }
        server.route("PUT", "/api/v1/anyfield/projects/{localId}/houses/{objectId}/index", portal) { call ->
            val metadata = ProjectRoutes.metadata(call.store, TelemetryRoutes.installation(call), call.param("localId"), create = false)
                ?.takeIf { it.getString("status") == "active" } ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目尚未登记")
            StubReply.json(index(metadata.child("houses"), call.param("objectId"), call.json()))
        }
        server.route("GET", "/api/v1/projects/{id}/houses/{objectId}/snapshot", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            val snapshot = houses(call.store, member.id).optJSONObject(call.param("objectId"))?.optJSONObject("snapshot")
            StubReply.json(
                if (snapshot == null) JSONObject().put("exists", false)
                else JSONObject().put("exists", true).put("revision", snapshot.getLong("revision")).put("digest", snapshot.getString("digest"))
            )
        }
        server.route("PUT", "/api/v1/projects/{id}/houses/{objectId}/assets/{assetKey}", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            val house = houses(call.store, member.id).optJSONObject(call.param("objectId"))
                ?: throw StubError(404, "HOUSE_NOT_FOUND", "请先登记房屋编号再上传文件")
            val sha256 = call.query["sha256"].orEmpty()
            val category = call.query["category"].orEmpty()
            if (!hex64.matches(call.param("assetKey")) || call.body.isEmpty()) throw StubError(400, "INVALID_ASSET", "上传文件无效")
            if (category == "survey" || category !in ProjectRoutes.allowedCategories(member.project)) {
                throw StubError(403, "CATEGORY_NOT_ALLOWED", "项目上传设置已变化，请联系项目管理员核对后重试")
            }
            if (StubStore.sha256(call.body) != sha256) throw StubError(422, "ASSET_DIGEST_MISMATCH", "文件摘要不一致，请重新上传")
            call.store.putBlob("house-asset/$sha256", call.body)
            val asset = JSONObject().put("assetKey", call.param("assetKey")).put("sha256", sha256).put("sizeBytes", call.body.size)
                .put("fileName", call.query["fileName"].orEmpty()).put("category", category)
            house.child("assets").put(call.param("assetKey"), asset)
            StubReply.json(JSONObject().put("asset", asset))
        }
        server.route("PUT", "/api/v1/projects/{id}/houses/{objectId}/snapshot", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            val objectId = call.param("objectId")
            val body = call.json()
            val houseId = body.optString("houseId")
            val categories = body.optJSONObject("categories") ?: JSONObject()
            val survey = categories.optJSONObject("survey")
            val template = member.project.getJSONObject("template")
            if (!ProjectRoutes.uuid(objectId) || houseId.isBlank() || survey?.optString("schema") != "anyfield.house-survey/v1" ||
                survey.optString("surveyRecordId") != objectId || survey.optString("houseId") != houseId
            ) throw StubError(422, "INVALID_SNAPSHOT", "房屋快照内容无效")
            if (survey.optString("templateId") != template.getString("templateId") || survey.optString("templateVersion") != template.getString("version")) {
                throw StubError(422, "TEMPLATE_MISMATCH", "房屋快照的模板与项目不一致")
            }
            if (categories.keys().asSequence().any { it !in ProjectRoutes.allowedCategories(member.project) }) {
                throw StubError(403, "CATEGORY_NOT_ALLOWED", "项目上传设置已变化，请联系项目管理员核对后重试")
            }
            val houses = houses(call.store, member.id)
            val house = houses.optJSONObject(objectId)
            val current = house?.optJSONObject("snapshot")
            val refs = categories.children().flatMap { it.optJSONArray("assets")?.objects().orEmpty() }
            val received = house?.optJSONObject("assets") ?: JSONObject()
            if (refs.any { ref -> received.optJSONObject(ref.optString("assetKey"))?.let { it.getString("sha256") != ref.optString("sha256") || it.getLong("sizeBytes") != ref.optLong("sizeBytes") } != false }) {
                throw StubError(422, "ASSET_MISSING", "部分文件尚未收讫，请重新上传文件")
            }
            val revision = body.optLong("revision", -1)
            val content = JSONObject().put("schema", "anyfield.house-snapshot/v2").put("houseId", houseId).put("revision", revision).put("categories", categories)
            val digest = TemplateRoutes.digest(content)
            // The same attempt sent again (its answer was lost) is answered again.
            if (current == null || current.getLong("revision") != revision || current.getString("digest") != digest) {
                if ((current?.getLong("revision") ?: 0L) != body.optLong("baseRevision", -1) ||
                    (current != null && current.getString("digest") != body.opt("baseDigest"))
                ) throw StubError(409, "SNAPSHOT_CONFLICT", "云端房屋资料已变化，需要处理冲突后再同步")
                if (revision <= body.getLong("baseRevision")) throw StubError(422, "INVALID_REVISION", "房屋快照修订无效")
                claimNumber(houses, objectId, houseId)
                val stored = content.put("digest", digest)
                    .put("receipt", JSONObject().put("status", "received").put("assetCount", refs.size).put("receivedAt", Instant.now().toString()))
                (house ?: JSONObject().put("objectId", objectId).put("revision", 0).put("measurementRecorded", false).also { houses.put(objectId, it) })
                    .put("surveyNumber", houseId).put("snapshot", stored)
                StubServer.log("house $houseId ($objectId) of project ${member.id} at revision $revision")
            }
            val stored = houses.getJSONObject(objectId).getJSONObject("snapshot")
            StubReply.json(
                JSONObject().put("ok", true).put("revision", stored.getLong("revision")).put("digest", stored.getString("digest"))
                    .put("receipt", stored.getJSONObject("receipt"))
            )
        }
        server.route("GET", "/api/v1/projects/{id}/houses", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            val query = call.query["q"].orEmpty().trim()
            val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = call.query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 25
            val matching = houses(call.store, member.id).children().filter { it.getString("surveyNumber").contains(query, ignoreCase = true) }
                .sortedBy { it.getString("surveyNumber") }
            StubReply.json(
                JSONObject().put("schema", "any.project-house-list/v1")
                    .put("houses", JSONArray(matching.drop((page - 1) * size).take(size).map { view(member, it) }))
                    .put("pagination", JSONObject().put("page", page).put("pageSize", size).put("total", matching.size)
                        .put("totalPages", (matching.size + size - 1) / size))
            )
        }
        server.route("GET", "/api/v1/projects/{id}/houses/lookup", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            val number = Normalizer.normalize(call.query["surveyNumber"].orEmpty().trim(), Normalizer.Form.NFC)
            val house = houses(call.store, member.id).children().firstOrNull { it.getString("surveyNumber") == number }
            val reply = JSONObject().put("schema", "any.project-house-lookup/v1").put("exists", house != null)
            house?.let { reply.put("house", view(member, it)) }
            StubReply.json(reply)
        }
        server.route("GET", "/api/v1/projects/{id}/houses/{objectId}/continuation", portal) { call ->
            val member = ProjectRoutes.member(call, call.param("id"))
            StubReply.json(work(call.store, member.project, snapshotHouse(call.store, member.id, call.param("objectId"))).manifest)
        }
        // Fetched without a sign-in (the app downloads the package unauthenticated): the manifest's version,
        // the digest of everything in it, names the package; a bearer that is sent must belong to a member.
        server.route("GET", "/api/v1/projects/{id}/houses/{objectId}/continuation/package", portal) { call ->
            val project = if (call.bearer().isNotEmpty()) ProjectRoutes.member(call, call.param("id")).project
            else call.store.area(ProjectRoutes.AREA).child("projects").optJSONObject(call.param("id"))
                ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在或已删除")
            val work = work(call.store, project, snapshotHouse(call.store, call.param("id"), call.param("objectId")))
            if (call.query["version"] != work.manifest.getString("version")) throw StubError(409, "HOUSE_CHANGED", "房屋资料已更新，请重新下载")
            if (!work.ready) throw StubError(409, "HOUSE_INCOMPLETE", "手机所需作业资料尚未完整上传")
            val declared = JSONArray(work.files.map { (path, file) ->
                JSONObject().put("path", path).put("sizeBytes", file.first.size).put("sha256", StubStore.sha256(file.first)).put("role", file.second)
            })
            val zip = ByteArrayOutputStream()
            val folders = mutableSetOf<String>()
            ZipOutputStream(zip).use { output ->
                (mapOf("manifest.json" to JSONObject(work.manifest.toString()).put("files", declared).toString().toByteArray()) +
                    work.files.mapValues { it.value.first }).forEach { (path, bytes) ->
                    // Each folder gets an entry of its own before its first file, as ZIP tools write them.
                    val folder = path.substringBeforeLast('/', "")
                    if (folder.isNotEmpty() && folders.add(folder)) output.putNextEntry(ZipEntry("$folder/"))
                    output.putNextEntry(ZipEntry(path))
                    output.write(bytes)
                    output.closeEntry()
                }
            }
            StubReply(200, zip.toByteArray(), "application/zip")
        }
    }

    /** Stores a house's number and progress unless a newer revision is held; a number is one house's only. */
    private fun index(houses: JSONObject, objectId: String, body: JSONObject): JSONObject {
        val number = body.optString("surveyNumber")
        val revision = body.opt("revision")
        if (!ProjectRoutes.uuid(objectId) || number.isBlank() || number.length > 120 || revision !is Number || revision.toLong() < 0 ||
            (body.has("measurementRecorded") && body.opt("measurementRecorded") !is Boolean)
        ) throw StubError(400, "INVALID_HOUSE_INDEX", "房屋编号信息无效")
        val house = houses.optJSONObject(objectId)
        val stored = house == null || revision.toLong() >= house.getLong("revision")
        if (stored) {
            claimNumber(houses, objectId, number)
            (house ?: JSONObject().put("objectId", objectId).also { houses.put(objectId, it) }).put("surveyNumber", number)
                .put("revision", revision.toLong())
                .put("measurementRecorded", if (body.has("measurementRecorded")) body.getBoolean("measurementRecorded") else house?.optBoolean("measurementRecorded") == true)
        }
        val current = houses.getJSONObject(objectId)
        val reply = JSONObject().put("ok", true).put("stored", stored).put(
            "surveyObject",
            JSONObject().put("objectKey", objectId).put("surveyNumber", current.getString("surveyNumber"))
                .put("revision", current.getLong("revision")).put("measurementRecorded", current.getBoolean("measurementRecorded")),
        )
        if (!stored) reply.put("reason", "superseded")
        return reply
    }

    private fun claimNumber(houses: JSONObject, objectId: String, number: String) {
        if (houses.children().any { it.getString("objectId") != objectId && it.getString("surveyNumber") == number }) {
            throw StubError(409, "SURVEY_NUMBER_TAKEN", "编号 $number 已属于云端其他房屋，需要处理冲突")
        }
    }

    private fun view(member: ProjectRoutes.Member, house: JSONObject): JSONObject {
        val continuable = house.has("snapshot")
        return JSONObject().put("objectId", house.getString("objectId")).put("surveyNumber", house.getString("surveyNumber"))
            .put("access", JSONObject().put("relation", if (member.role == "owner") "manager" else "")
                .put("canDownload", continuable).put("canContinue", continuable))
    }

    private fun snapshotHouse(store: StubStore, projectId: String, objectId: String): JSONObject =
        houses(store, projectId).optJSONObject(objectId)?.takeIf { it.has("snapshot") }
            ?: throw StubError(404, "HOUSE_SNAPSHOT_NOT_FOUND", "云端尚无此房屋的调查资料")

    private fun work(store: StubStore, project: JSONObject, house: JSONObject): Work {
        val template = ProjectRoutes.template(project)
        val snapshot = house.getJSONObject("snapshot")
        val categories = snapshot.getJSONObject("categories")
        val files = linkedMapOf(
            "snapshot.json" to (snapshot.toString().toByteArray() to "snapshot"),
            "template/template.json" to (template.payload.toString().toByteArray() to "template"),
            "template/runtime.json" to (template.runtimeText.toByteArray() to "runtime"),
        )
        var complete = true
        fun add(sha256: String, role: String) {
            val bytes = store.blob("house-asset/$sha256")
            if (bytes == null) complete = false else files.putIfAbsent("assets/$sha256", bytes to role)
        }
        categories.children().forEach { category -> category.optJSONArray("assets")?.objects()?.forEach { add(it.getString("sha256"), it.getString("role")) } }
        // The working drawing a sketch was drawn over must travel with it.
        categories.optJSONObject("sketchPackage")?.let { sketch ->
            sketch.optJSONObject("sourceMapping")?.let { add(it.getString("sourceSha256"), "workingDrawing") }
            sketch.optJSONObject("sourcePlacement")?.let { add(it.getString("actualSourceSha256"), "workingDrawing") }
        }
        val sketchEnabled = template.payload.optJSONObject("modules")?.optJSONObject("sketch")?.optBoolean("enabled") == true
        val reason = when {
            sketchEnabled && !categories.has("sketchPackage") -> "草图资料尚未上传，手机无法接续作业"
            !complete -> "手机所需作业资料尚未完整上传"
            else -> null
        }
        val editing = JSONObject().put("available", reason == null)
        reason?.let { editing.put("reason", it) }
        val manifest = JSONObject().put("schema", "any.project-house-work/v1").put("projectId", project.getString("id"))
            .put("objectId", house.getString("objectId")).put("surveyNumber", house.getString("surveyNumber"))
            .put("access", JSONObject().put("canDownload", true).put("canContinue", true))
            .put("editing", JSONObject().put("anyfield", editing))
            .put("configuration", JSONObject().put("revision", ProjectRoutes.configurationRevision(project)))
            .put("template", JSONObject().put("digest", template.digest).put("payload", template.payload))
            .put("snapshot", snapshot)
        val version = TemplateRoutes.digest(manifest)
        manifest.put("version", version)
            .put("packageUrl", "/api/v1/projects/${project.getString("id")}/houses/${house.getString("objectId")}/continuation/package?version=$version")
        return Work(manifest, files, reason == null)
    }

    private fun houses(store: StubStore, projectId: String): JSONObject = store.area(AREA).child(projectId)

    const val AREA = "houses"
}
