// Replacement server (stub, not part of the app): AnyField cloud projects on www.survey-portal.example.
// A project is made by POST /api/projects (one per owner and clientProjectId) or by a signed-in metadata
// upsert, locked to a template the server publishes (TemplateRoutes). Its owner manages the upload policy,
// from which the delivery policy follows; others join with a share code, which only the server issues:
// POST /stub-admin/projects/{id}/invitations (GET /stub-admin/projects lists the projects). The project
// metadata of an installation (X-Any-Installation-Token, see TelemetryRoutes) is kept by its local id
// (GET /stub-admin/metadata/{localId} shows it).
// A project's runtime overlay and its frame files (reference files) are set by
// PUT /stub-admin/projects/{id}/runtime-overlay and PUT /stub-admin/projects/{id}/reference-files/propertyFrame.
package com.selterio.anyfield.stubserver

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ProjectRoutes : StubArea {
    private val portal = setOf(StubHosts.PORTAL)
    private val uploadCategories = listOf("sketchPackage", "resultDrawing", "photos")
    private const val MANAGE = "project.upload_policy.manage"
    private val random = SecureRandom()

    /** A project as one account sees it. */
    class Member(val project: JSONObject, val account: JSONObject, val role: String) {
        val id: String get() = project.getString("id")
        val accountId: String get() = account.getString("id")
    }

    override fun register(server: StubServer) {
        server.route("POST", "/api/projects", portal) { call ->
            val account = AccountRoutes.account(call)
            val body = call.json()
            val clientProjectId = body.optString("clientProjectId")
            if (!uuid(clientProjectId) || body.optString("name").isBlank()) throw StubError(400, "INVALID_PROJECT", "项目信息无效")
            val existing = owned(call.store, account.getString("id"), clientProjectId)
            val project = existing ?: create(call.store, account.getString("id"), clientProjectId, body.getString("name"),
                body.optString("templateId"), body.optString("templateVersion"))
            StubReply.json(JSONObject().put("project", view(Member(project, account, "owner"))), if (existing == null) 201 else 200)
        }
        server.route("GET", "/api/projects/{id}", portal) { call ->
            StubReply.json(JSONObject().put("project", view(member(call, call.param("id")))))
        }
        server.route("PUT", "/api/projects/{id}/upload-policy", portal) { call ->
            val member = member(call, call.param("id"))
            if (member.role != "owner") throw StubError(403, "PROJECT_ACCESS_DENIED", "仅项目所有者可以修改上传设置")
            val body = call.json()
            val policy = member.project.getJSONObject("uploadPolicy")
            if (body.optInt("revision", -1) != policy.getInt("revision")) {
                throw StubError(409, "UPLOAD_POLICY_CONFLICT", "上传设置已被修改，请刷新后重试")
            }
            val categories = body.optJSONObject("categories") ?: JSONObject()
            if (body.opt("businessDataEnabled") !is Boolean || categories.keys().asSequence().any { it !in uploadCategories || categories.opt(it) !is Boolean }) {
                throw StubError(400, "INVALID_UPLOAD_POLICY", "上传设置无效")
            }
            policy.put("revision", policy.getInt("revision") + 1).put("businessDataEnabled", body.getBoolean("businessDataEnabled"))
                .put("categories", JSONObject().apply { uploadCategories.forEach { put(it, categories.optBoolean(it)) } })
                .put("updatedAt", Instant.now().toString())
            StubReply.json(JSONObject().put("ok", true).put("uploadPolicy", policy))
        }
        server.route("GET", "/api/v1/projects/{id}/delivery-policy", portal) { call ->
            val member = member(call, call.param("id"))
            StubReply.json(
                JSONObject().put("schema", "anyfield.project-delivery-policy/v2").put("projectId", member.id)
                    .put("revision", member.project.getJSONObject("uploadPolicy").getInt("revision")).put("indexAllowed", true)
                    .put("allowedUploadCategories", JSONArray(allowedCategories(member.project)))
            )
        }
        server.route("DELETE", "/api/projects/{id}", portal) { call ->
            val member = member(call, call.param("id"))
            if (member.role != "owner") throw StubError(403, "PROJECT_ACCESS_DENIED", "仅项目所有者可以删除项目")
            projects(call.store).remove(member.id)
            call.store.area(HouseRoutes.AREA).remove(member.id)
            call.store.area(RecordRoutes.AREA).remove(member.id)
            StubServer.log("project ${member.id} deleted by its owner")
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("DELETE", "/api/projects/{id}/membership", portal) { call ->
            val member = member(call, call.param("id"))
            if (member.role == "owner") throw StubError(409, "OWNER_CANNOT_LEAVE", "项目所有者不能退出项目，请删除项目")
            member.project.getJSONObject("members").remove(member.accountId)
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("POST", "/api/v1/project-invitations/redeem", portal) { call ->
            val account = AccountRoutes.account(call)
            val code = call.json().optString("code").uppercase()
            val invitation = invitations(call.store).optJSONObject(code)
                ?.takeIf { Instant.parse(it.getString("expiresAt")) > Instant.now() }
            val project = invitation?.let { projects(call.store).optJSONObject(it.getString("projectId")) }
                ?: throw StubError(404, "INVITATION_NOT_FOUND", "共享码无效或已过期")
            val members = project.getJSONObject("members")
            if (!members.has(account.getString("id"))) {
                members.put(account.getString("id"), JSONObject().put("role", "member").put("joinedAt", Instant.now().toString()))
                StubServer.log("account ${account.getString("id")} joined project ${project.getString("id")} with $code")
            }
            val member = Member(project, account, members.getJSONObject(account.getString("id")).getString("role"))
            StubReply.json(JSONObject().put("project", view(member).put("templateSnapshot", template(project).payload)))
        }
        server.route("GET", "/stub-admin/projects", portal) { call ->
            StubReply.json(JSONObject().put("projects", JSONArray(projects(call.store).children().map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("ownerAccountId", it.getString("ownerAccountId"))
                    .put("clientProjectId", it.getString("clientProjectId")).put("templateId", it.getJSONObject("template").getString("templateId"))
                    .put("members", it.getJSONObject("members").length())
            })))
        }
        // Issues a share code for a project the server holds, so a second install can join it.
        server.route("POST", "/stub-admin/projects/{id}/invitations", portal) { call ->
            val project = projects(call.store).optJSONObject(call.param("id")) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在")
            val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
            val days = call.query["days"]?.toLongOrNull() ?: 7
            val invitation = JSONObject().put("code", code).put("projectId", project.getString("id"))
                .put("expiresAt", Instant.now().plus(Duration.ofDays(days)).toString()).put("link", "anyfield://project/join?code=$code")
            invitations(call.store).put(code, invitation)
            StubServer.log("share code for project ${project.getString("id")}: $code")
            StubReply.json(invitation)
        }
        server.route("PUT", "/api/v1/anyfield/projects/{localId}/metadata", portal) { call ->
            val installation = TelemetryRoutes.installation(call)
            val localId = call.param("localId")
            val body = call.json()
            if (!uuid(localId) || body.optString("schema") != "anyfield.project-metadata/v1" || body.optString("name").isBlank() ||
                body.optString("templateId").isBlank() || body.optString("templateVersion").isBlank() ||
                runCatching { Instant.parse(body.getString("createdAt")) }.isFailure
            ) throw StubError(400, "INVALID_METADATA", "项目登记信息无效")
            val account = AccountRoutes.optionalAccount(call)
            val metadata = metadata(call.store, installation, localId, create = true)!!
            if (account != null && metadata.optString("accountId").let { it.isNotEmpty() && it != account.getString("id") }) {
                throw StubError(409, "PROJECT_OWNED_BY_OTHER", "项目已关联其他账号")
            }
            listOf("name", "templateId", "templateVersion", "createdAt").forEach { metadata.put(it, body.getString(it)) }
            metadata.put("status", "active").put("updatedAt", Instant.now().toString())
            // A signed-in owner links the project to the account: its cloud project is found or made.
            val linked = account?.let { owner ->
                runCatching {
                    owned(call.store, owner.getString("id"), localId) ?: create(call.store, owner.getString("id"), localId,
                        body.getString("name"), body.getString("templateId"), body.getString("templateVersion"))
                }.getOrNull()
            }
            if (linked != null) metadata.put("accountId", account.getString("id")).put("projectId", linked.getString("id"))
            val receipt = JSONObject().put("schema", "anyfield.project-metadata-receipt/v1").put("clientProjectId", localId)
                .put("status", "active").put("ownerLinked", linked != null)
            metadata.optString("projectId").takeIf { it.isNotEmpty() }?.let { receipt.put("projectId", it) }
            StubReply.json(receipt)
        }
        server.route("DELETE", "/api/v1/anyfield/projects/{localId}/metadata", portal) { call ->
            val installation = TelemetryRoutes.installation(call)
            val localId = call.param("localId")
            val metadata = metadata(call.store, installation, localId, create = false) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目尚未登记")
            metadata.put("status", "deleted").put("houses", JSONObject()).put("updatedAt", Instant.now().toString())
            StubReply.json(JSONObject().put("schema", "anyfield.project-metadata-receipt/v1").put("clientProjectId", localId).put("status", "deleted"))
        }
        server.route("GET", "/stub-admin/metadata/{localId}", portal) { call ->
            StubReply.json(call.store.area(AREA).child("metadata").optJSONObject(call.param("localId"))
                ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目尚未登记"))
        }
        server.route("GET", "/api/v1/projects/{id}/runtime-overlay", portal) { call ->
            val member = member(call, call.param("id"))
            StubReply.json(overlayManifest(member.project) ?: throw StubError(404, "RUNTIME_OVERLAY_NOT_FOUND", "项目尚无专属配置"))
        }
        server.route("GET", "/api/v1/projects/{id}/runtime-overlay/content", portal) { call ->
            val member = member(call, call.param("id"))
            val overlay = member.project.optJSONObject("overlay") ?: throw StubError(404, "RUNTIME_OVERLAY_NOT_FOUND", "项目尚无专属配置")
            StubReply.text(overlay.getString("text"))
        }
        server.route("GET", "/api/v1/projects/{id}/reference-files", portal) { call ->
            val member = member(call, call.param("id"))
            val versions = frames(member.project).objects().map { JSONObject(it.toString()) }
            val entry = JSONObject().put("kind", "propertyFrame").put("enabled", versions.isNotEmpty()).put("versions", JSONArray(versions))
            versions.lastOrNull()?.let { entry.put("selected", it) }
            StubReply.json(JSONObject().put("schema", "anyweb.project-reference-files/v1").put("projectId", member.id).put("files", JSONArray().put(entry)))
        }
        server.route("GET", "/api/v1/projects/{id}/reference-files/propertyFrame/versions/{version}/file", portal) { call ->
            val member = member(call, call.param("id"))
            val version = frames(member.project).objects().firstOrNull { it.getInt("version").toString() == call.param("version") }
                ?: throw StubError(404, "REFERENCE_FILE_NOT_FOUND", "图框版本不存在")
            StubReply(200, call.store.blob("frame/${version.getString("sha256")}")!!, "application/dxf")
        }
        // Adds a frame file version (the DXF as the body) to a project's reference files.
        server.route("PUT", "/stub-admin/projects/{id}/reference-files/propertyFrame", portal) { call ->
            val project = projects(call.store).optJSONObject(call.param("id")) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在")
            val fileName = call.query["fileName"].orEmpty()
            if (!Regex("""[^/\\:]{1,196}\.dxf""", RegexOption.IGNORE_CASE).matches(fileName) || call.body.size !in 1..5_242_880) {
                throw StubError(400, "INVALID_REFERENCE_FILE", "图框文件无效")
            }
            val sha256 = StubStore.sha256(call.body)
            call.store.putBlob("frame/$sha256", call.body)
            val version = JSONObject().put("fileName", fileName).put("sha256", sha256).put("sizeBytes", call.body.size)
                .put("version", frames(project).length() + 1)
            frames(project).put(version)
            StubReply.json(version)
        }
        // Sets a project's runtime overlay from {"sketch": {...}, "propertyPlan"?: {...}}; each call is a new revision.
        server.route("PUT", "/stub-admin/projects/{id}/runtime-overlay", portal) { call ->
            val project = projects(call.store).optJSONObject(call.param("id")) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在")
            val body = call.json()
            val sketch = body.getJSONObject("sketch")
            sketch.getJSONArray("structures")
            sketch.getJSONArray("attachmentTypes")
            body.optJSONObject("propertyPlan")?.let { plan ->
                val sha256 = plan.getJSONObject("frame").getJSONObject("asset").getString("sha256")
                if (frames(project).objects().none { it.getString("sha256") == sha256 }) {
                    throw StubError(400, "FRAME_NOT_UPLOADED", "图框原件尚未上传到项目资料")
                }
            }
            val revision = (project.optJSONObject("overlay")?.getInt("revision") ?: 0) + 1
            val template = project.getJSONObject("template")
            val content = JSONObject().put("schema", "any.project-runtime/v2").put("projectId", project.getString("id"))
                .put("templateId", template.getString("templateId")).put("templateVersion", template.getString("version"))
                .put("revision", revision).put("sketch", sketch)
            body.optJSONObject("propertyPlan")?.let { content.put("propertyPlan", it) }
            project.put("overlay", JSONObject().put("revision", revision).put("text", TemplateRoutes.canonical(content)))
            StubReply.json(overlayManifest(project)!!)
        }
    }

    /** The project the call's account belongs to: 404 PROJECT_NOT_FOUND when it doesn't exist, 403 PROJECT_ACCESS_DENIED for others. */
    fun member(call: StubCall, projectId: String): Member {
        val account = AccountRoutes.account(call)
        val project = projects(call.store).optJSONObject(projectId) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在或已删除")
        val role = project.getJSONObject("members").optJSONObject(account.getString("id"))?.getString("role")
            ?: throw StubError(403, "PROJECT_ACCESS_DENIED", "当前账号不是此项目的成员")
        return Member(project, account, role)
    }

    /** The categories the project's upload policy lets members deliver (survey first), empty when uploads are off. */
    fun allowedCategories(project: JSONObject): List<String> {
        val policy = project.getJSONObject("uploadPolicy")
        return if (!policy.getBoolean("businessDataEnabled")) emptyList()
        else listOf("survey") + uploadCategories.filter { policy.getJSONObject("categories").optBoolean(it) }
    }

    /** The published template the project is locked to. */
    fun template(project: JSONObject): TemplateRoutes.Published {
        val template = project.getJSONObject("template")
        return TemplateRoutes.published.firstOrNull { it.templateId == template.getString("templateId") && it.version == template.getString("version") }
            ?.takeIf { it.digest == template.getString("digest") }
            ?: throw StubError(409, "TEMPLATE_CHANGED", "项目锁定的模板已不在服务器上")
    }

    /** The project's configuration revision: its runtime overlay's, 1 without one (as the app counts it). */
    fun configurationRevision(project: JSONObject): Int = project.optJSONObject("overlay")?.getInt("revision") ?: 1

    /** The active metadata of a local project registered by this installation; null when there is none. */
    fun metadata(store: StubStore, installation: JSONObject, localId: String, create: Boolean): JSONObject? {
        val all = store.area(AREA).child("metadata")
        val metadata = all.optJSONObject(localId) ?: if (create) {
            JSONObject().put("clientProjectId", localId).put("installationId", installation.getString("installationId"))
                .put("houses", JSONObject()).also { all.put(localId, it) }
        } else return null
        if (metadata.getString("installationId") != installation.getString("installationId")) {
            throw StubError(403, "PROJECT_ACCESS_DENIED", "项目由其他安装登记")
        }
        return metadata
    }

    private fun create(store: StubStore, ownerId: String, clientProjectId: String, name: String, templateId: String, version: String): JSONObject {
        val template = TemplateRoutes.published.firstOrNull { it.templateId == templateId && it.version == version }
            ?: throw StubError(404, "TEMPLATE_NOT_FOUND", "服务器上没有此项目模板版本")
        val now = Instant.now().toString()
        val project = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.trim().take(80))
            .put("ownerAccountId", ownerId).put("clientProjectId", clientProjectId).put("createdAt", now)
            .put("template", JSONObject().put("templateId", template.templateId).put("version", template.version)
                .put("name", template.payload.getString("name")).put("digest", template.digest).put("runtimeDigest", template.runtimeDigest))
            .put("members", JSONObject().put(ownerId, JSONObject().put("role", "owner").put("joinedAt", now)))
            .put("uploadPolicy", JSONObject().put("revision", 1).put("businessDataEnabled", true)
                .put("categories", JSONObject().apply { uploadCategories.forEach { put(it, true) } }))
        projects(store).put(project.getString("id"), project)
        StubServer.log("project ${project.getString("id")} \"${project.getString("name")}\" made for $ownerId")
        return project
    }

    private fun owned(store: StubStore, ownerId: String, clientProjectId: String): JSONObject? =
        projects(store).children().firstOrNull { it.getString("ownerAccountId") == ownerId && it.getString("clientProjectId") == clientProjectId }

    private fun view(member: Member): JSONObject {
        val project = member.project
        val template = project.getJSONObject("template")
        return JSONObject().put("id", member.id).put("name", project.getString("name")).put("ownerAccountId", project.getString("ownerAccountId"))
            .put("role", member.role).put("permissions", JSONArray(if (member.role == "owner") listOf(MANAGE) else emptyList()))
            .put("template", JSONObject().put("templateId", template.getString("templateId")).put("version", template.getString("version"))
                .put("name", template.getString("name")).put("digest", template.getString("digest")))
            .put("uploadPolicy", project.getJSONObject("uploadPolicy")).put("createdAt", project.getString("createdAt"))
    }

    private fun overlayManifest(project: JSONObject): JSONObject? {
        val overlay = project.optJSONObject("overlay") ?: return null
        val bytes = overlay.getString("text").toByteArray(Charsets.UTF_8)
        val template = project.getJSONObject("template")
        return JSONObject().put("schema", "any.project-runtime-manifest/v2").put("projectId", project.getString("id"))
            .put("templateId", template.getString("templateId")).put("templateVersion", template.getString("version"))
            .put("revision", overlay.getInt("revision")).put("sizeBytes", bytes.size).put("sha256", StubStore.sha256(bytes))
            .put("downloadUrl", "/api/v1/projects/${project.getString("id")}/runtime-overlay/content")
    }

    private fun frames(project: JSONObject): JSONArray = project.list("frames")

    fun uuid(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    private fun projects(store: StubStore) = store.area(AREA).child("projects")
    private fun invitations(store: StubStore) = store.area(AREA).child("invitations")

    const val AREA = "projects"
}
