// Replacement server (stub, not part of the app): the collection (MapGo) API on the portal host, part 1 of
// 2 (the numbers are MapGoNumberRoutes): joining a project by its 8-digit invitation code, the member's
// project list, the template manifest and files, field tasks (listed by status in pages, a house number
// registered for a task), measurement visits (they register the number and complete the day's task for
// it) and the field presence of an installation (active project, location, stop). The projects, codes,
// templates and tasks are the server's data (MapGoData); members, visits, task changes and presence live
// in the store (area "mapgo"). Admin paths for tests: POST /stub-admin/mapgo/invitations
// {"projectId", "role"?} issues a new code, GET /stub-admin/mapgo/presence?projectId= shows presence.
package com.selterio.anyfield.stubserver

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MapGoRoutes : StubArea {
    val portal = setOf(StubHosts.PORTAL)
    const val VISIT = "measurement-visit"
    private val roles = setOf("collector", "manager")

    /** The caller on a project: its account and its role there. */
    class Member(val project: MapGoData.Project, val account: JSONObject, val role: String) {
        val accountId: String get() = account.getString("id")
        val projectId: String get() = project.projectId
    }

    override fun register(server: StubServer) {
        check(MapGoData.projects.isNotEmpty()) { "no collection projects" }
        server.route("POST", "/api/v1/mapgo/invitations/redeem", portal) { call ->
            val account = AccountRoutes.account(call)
            val code = call.json().optString("code")
            if (!Regex("[0-9]{8}").matches(code)) throw StubError(400, "INVALID_CODE", "请输入 8 位加入码")
            val invitation = invitations(call.store).firstOrNull { it.getString("code") == code }
                ?: throw StubError(404, "INVITATION_NOT_FOUND", "加入码无效，请核对后重试")
            if (invitation.optBoolean("expired")) throw StubError(410, "INVITATION_EXPIRED", "加入码已失效，请向项目负责人索取新码")
            val project = MapGoData.project(invitation.getString("projectId"))!!
            val role = invitation.getString("role")
            state(call.store).child("members").child(project.projectId)
                .put(account.getString("id"), JSONObject().put("role", role).put("joinedAt", Instant.now().toString()))
            StubServer.log("account ${account.getString("id")} joined ${project.name} as $role")
            StubReply.json(JSONObject().put("project", row(project, role)).put("template", project.template.manifest()))
        }
        server.route("GET", "/api/v1/mapgo/projects", portal) { call ->
            val accountId = AccountRoutes.account(call).getString("id")
            val members = state(call.store).child("members")
            val rows = MapGoData.projects.mapNotNull { project ->
                members.optJSONObject(project.projectId)?.optJSONObject(accountId)?.let { row(project, it.getString("role")) }
            }
            StubReply.json(JSONObject().put("projects", JSONArray(rows)))
        }
        server.route("GET", "/api/v1/mapgo/templates/{templateId}/latest", portal) { call ->
            StubReply.json(template(call).manifest())
        }
        server.route("GET", "/api/v1/mapgo/templates/{templateId}/versions/{version}/files/{index}", portal) { call ->
            val template = template(call)
            val file = template.files.getOrNull(call.param("index").toIntOrNull() ?: -1)
                ?.takeIf { call.param("version") == template.version.toString() }
                ?: throw StubError(404, "TEMPLATE_FILE_NOT_FOUND", "模板文件不存在")
            StubReply(200, file.bytes, if (file.fileName.endsWith(".json")) "application/json; charset=utf-8" else "application/octet-stream")
        }
        server.route("GET", "/api/v1/mapgo/projects/{projectId}/field-tasks", portal) { call ->
            val member = member(call)
            val status = call.query["status"].orEmpty()
            if (status !in setOf("open", "done")) throw StubError(400, "INVALID_STATUS", "任务状态无效")
            val page = call.query["page"]?.toIntOrNull() ?: 1
            val pageSize = call.query["pageSize"]?.toIntOrNull() ?: 100
            if (page < 1 || pageSize !in 1..100) throw StubError(400, "INVALID_PAGE", "分页参数无效")
            val all = tasks(call.store, member.project).sortedWith(compareBy({ it.getString("bookingDate") }, { it.getString("slotStart") }, { it.getString("taskId") }))
            val listed = all.filter { it.getString("status") == status }
            StubReply.json(
                JSONObject().put("schema", "mapgo.field-tasks/v1").put("serverTime", Instant.now().toString())
                    .put("counts", JSONObject().put("open", all.count { it.getString("status") == "open" }).put("done", all.count { it.getString("status") == "done" }))
                    .put("pagination", JSONObject().put("page", page).put("pageSize", pageSize).put("total", listed.size))
                    .put("tasks", JSONArray(listed.drop((page - 1) * pageSize).take(pageSize).map { task(member.projectId, it) }))
            )
        }
        server.route("POST", "/api/v1/mapgo/projects/{projectId}/field-tasks/{taskId}/number", portal) { call ->
            val member = member(call)
            val number = call.json().optString("number")
            if (!Regex("[A-Z0-9-]{1,20}").matches(number)) throw StubError(400, "INVALID_NUMBER", "请填写有效房屋编号")
            val task = tasks(call.store, member.project).firstOrNull { it.getString("taskId") == call.param("taskId") }
                ?: throw StubError(404, "TASK_NOT_FOUND", "任务不存在，请刷新任务")
            val current = task.getString("number")
            if (current.isNotEmpty() && current != number) throw StubError(409, "TASK_NUMBER_CONFLICT", "该任务已登记编号 $current")
            task.put("number", number)
            StubReply.json(JSONObject().put("ok", true).put("bookingId", task.getString("taskId")).put("number", number))
        }
        server.route("POST", "/api/v1/mapgo/projects/{projectId}/measurement-visits", portal) { call ->
            val member = member(call)
            val body = call.json()
            once(call.store, member.projectId, VISIT, body) { visit(call.store, member, body) }
        }
        server.route("PUT", "/api/v1/mapgo/active-project", portal) { call ->
            val body = call.json()
            val member = member(call, body.optString("projectId"))
            val activity = activity(body)
            if (body.optString("consentVersion") != "mapgoapp.location/v1") throw StubError(400, "LOCATION_CONSENT_REQUIRED", "请先同意位置说明")
            if (!body.optBoolean("precisePermission")) throw StubError(400, "PRECISE_LOCATION_REQUIRED", "请开启精确位置")
            val presence = state(call.store).child("presence")
            presence.optJSONObject(activity.getString("installationId"))?.let { previous ->
                val sequence = previous.getLong("activationSequence")
                if (sequence > activity.getLong("activationSequence") ||
                    (sequence == activity.getLong("activationSequence") && previous.getString("activityId") != activity.getString("activityId"))
                ) throw StubError(409, "ACTIVITY_SUPERSEDED", "作业状态已更新")
                if (previous.getString("activityId") == activity.getString("activityId")) return@route StubReply.json(JSONObject().put("ok", true))
            }
            presence.put(activity.getString("installationId"), activity.put("accountId", member.accountId).put("active", true).put("activatedAt", Instant.now().toString()))
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("PUT", "/api/v1/mapgo/location", portal) { call ->
            val body = call.json()
            val member = member(call, body.optString("projectId"))
            val current = current(call.store, member, activity(body))
                ?.takeIf { it.getBoolean("active") } ?: throw StubError(409, "ACTIVITY_NOT_ACTIVE", "作业状态已结束，请重新打开项目")
            val number = body.optString("number")
            if (number.isNotEmpty() && !MapGoNumberRoutes.validNumber(number)) throw StubError(400, "INVALID_NUMBER", "编号无效")
            val position = body.optJSONObject("position") ?: throw StubError(400, "INVALID_POSITION", "位置无效")
            val latitude = position.getDouble("latitude")
            val longitude = position.getDouble("longitude")
            val accuracy = position.getDouble("accuracyMeters")
            Instant.parse(position.getString("recordedAt"))
            if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || !(accuracy >= 0)) throw StubError(400, "INVALID_POSITION", "位置无效")
            current.put("lastLocation", JSONObject().put("number", number).put("position", position).put("receivedAt", Instant.now().toString()))
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("DELETE", "/api/v1/mapgo/active-project", portal) { call ->
            val body = call.json()
            val member = member(call, body.optString("projectId"))
            // A stop for an activity that is no longer the installation's current one changes nothing.
            current(call.store, member, activity(body))?.let { current ->
                current.put("active", false).put("endedAt", Instant.now().toString())
                if (!body.optBoolean("retainLastLocation")) current.remove("lastLocation")
            }
            StubReply.json(JSONObject().put("ok", true))
        }
        server.route("POST", "/stub-admin/mapgo/invitations", portal) { call ->
            val body = call.json()
            val project = MapGoData.project(body.optString("projectId")) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在")
            val role = body.optString("role", "collector")
            if (role !in roles) throw StubError(400, "INVALID_ROLE", "角色无效")
            val taken = invitations(call.store).map { it.getString("code") }.toSet()
            val code = generateSequence { StubStore.digits(8) }.first { it !in taken }
            state(call.store).child("invitations").put(code, JSONObject().put("code", code).put("projectId", project.projectId).put("role", role))
            StubServer.log("invitation $code for ${project.name} as $role")
            StubReply.json(JSONObject().put("code", code).put("projectId", project.projectId).put("role", role))
        }
        server.route("GET", "/stub-admin/mapgo/presence", portal) { call ->
            val presence = state(call.store).child("presence")
            StubReply.json(JSONObject().put("presence", JSONArray(presence.children().filter { it.getString("projectId") == call.query["projectId"] })))
        }
    }

    fun state(store: StubStore): JSONObject = store.area("mapgo")

    /** The project of the path (or [projectId]) with the caller's membership: 404 PROJECT_NOT_FOUND, 403 PROJECT_ACCESS_DENIED. */
    fun member(call: StubCall, projectId: String = call.param("projectId")): Member {
        val account = AccountRoutes.account(call)
        val project = MapGoData.project(projectId) ?: throw StubError(404, "PROJECT_NOT_FOUND", "项目不存在")
        val membership = state(call.store).child("members").optJSONObject(projectId)?.optJSONObject(account.getString("id"))
            ?: throw StubError(403, "PROJECT_ACCESS_DENIED", "你不在该项目中，请联系项目负责人")
        return Member(project, account, membership.getString("role"))
    }

    /**
     * Runs a request that carries a requestId once: a repeat with the same content gets the first
     * answer again, a repeat with other content REQUEST_CONFLICT. Refused requests are not kept. [kind]
     * names what is asked (the path; VISIT for a visit, which also travels inside a registration or a
     * submit).
     */
    fun once(store: StubStore, projectId: String, kind: String, body: JSONObject, work: () -> JSONObject): StubReply {
        val requestId = uuid(body.optString("requestId"), "requestId")
        val requests = state(store).child("requests").child(projectId)
        val fingerprint = TemplateRoutes.digest(JSONObject().put("kind", kind).put("body", body))
        requests.optJSONObject(requestId)?.let { seen ->
            if (seen.getString("fingerprint") != fingerprint) throw StubError(409, "REQUEST_CONFLICT", "本次提交未能核对，请重新提交")
            return StubReply.json(seen.getJSONObject("reply"))
        }
        val reply = work()
        requests.put(requestId, JSONObject().put("fingerprint", fingerprint).put("reply", reply))
        return StubReply.json(reply)
    }

    /**
     * A measurement visit: it registers the number when the server doesn't hold it yet and completes
     * the open tasks booked for that number on the visit's day (Asia/Shanghai). Answers the receipt.
     */
    fun visit(store: StubStore, member: Member, body: JSONObject): JSONObject {
        if (body.optString("schema") != "mapgo.measurement-visit/v1") throw StubError(400, "INVALID_REQUEST", "作业登记格式无效")
        val requestId = uuid(body.optString("requestId"), "requestId")
        val number = MapGoNumberRoutes.number(body.optString("number"))
        val occurredAt = runCatching { Instant.parse(body.getString("occurredAt")) }.getOrNull()
            ?: throw StubError(400, "INVALID_REQUEST", "作业时间无效")
        uuid(body.optString("installationId"), "installationId")
        val registrationVersion = body.optInt("registrationVersion", 0)
        val record = MapGoNumberRoutes.record(store, member.projectId, number)
        if (record?.optBoolean("deleted") == true) throw StubError(409, "NUMBER_DELETED", "该编号已删除")
        if (registrationVersion != (record?.getInt("startVersion") ?: 0)) throw StubError(409, "NUMBER_RECREATED", "该编号已重新新建")
        if (record == null) MapGoNumberRoutes.create(store, member, number)
        val workDate = MapGoData.today(occurredAt).toString()
        val receivedAt = Instant.now().toString()
        state(store).child("visits").child(member.projectId).put(requestId, JSONObject().put("number", number)
            .put("occurredAt", occurredAt.toString()).put("workDate", workDate).put("installationId", body.getString("installationId"))
            .put("accountId", member.accountId).put("receivedAt", receivedAt))
        tasks(store, member.project).filter {
            it.getString("status") == "open" && it.getString("number") == number && it.getString("bookingDate") == workDate
        }.forEach { it.put("status", "done").put("completedAt", occurredAt.toString()) }
        return JSONObject().put("ok", true).put("schema", "mapgo.measurement-receipt/v1").put("requestId", requestId)
            .put("number", number).put("workDate", workDate).put("receivedAt", receivedAt)
    }

    fun uuid(value: String, name: String): String = value.also {
        if (runCatching { UUID.fromString(it).toString() == it.lowercase() }.getOrDefault(false).not()) {
            throw StubError(400, "INVALID_REQUEST", "$name 无效")
        }
    }

    private fun row(project: MapGoData.Project, role: String) = JSONObject().put("projectId", project.projectId)
        .put("name", project.name).put("templateId", project.template.templateId)
        .put("templateVersion", project.template.version).put("role", role)

    private fun invitations(store: StubStore): List<JSONObject> =
        MapGoData.projects.flatMap { project -> project.invitations.map { JSONObject(it.toString()).put("projectId", project.projectId) } } +
            state(store).child("invitations").children()

    /** A template of a project the caller has joined; 404 otherwise. */
    private fun template(call: StubCall): MapGoData.Template {
        val accountId = AccountRoutes.account(call).getString("id")
        val members = state(call.store).child("members")
        return MapGoData.projects.firstOrNull {
            it.template.templateId == call.param("templateId") && members.optJSONObject(it.projectId)?.has(accountId) == true
        }?.template ?: throw StubError(404, "TEMPLATE_NOT_FOUND", "项目模板不存在")
    }

    /** The project's tasks, kept in the store from the day they are first listed. */
    private fun tasks(store: StubStore, project: MapGoData.Project): List<JSONObject> {
        val tasks = state(store).child("tasks")
        val rows = tasks.optJSONObject(project.projectId) ?: JSONObject().also { seeded ->
            project.tasks(MapGoData.today()).forEach { seeded.put(it.getString("taskId"), it) }
            tasks.put(project.projectId, seeded)
        }
        return rows.children()
    }

    private fun task(projectId: String, task: JSONObject) = JSONObject(task.toString()).put(
        "recordId", task.getString("number").takeIf(String::isNotEmpty)?.let { MapGoNumberRoutes.recordId(projectId, it) } ?: JSONObject.NULL,
    )

    private fun activity(body: JSONObject): JSONObject {
        val sequence = body.optLong("activationSequence", 0)
        if (sequence < 1) throw StubError(400, "INVALID_REQUEST", "作业序号无效")
        return JSONObject().put("installationId", uuid(body.optString("installationId"), "installationId"))
            .put("projectId", body.getString("projectId")).put("activityId", uuid(body.optString("activityId"), "activityId"))
            .put("activationSequence", sequence)
    }

    /** The installation's presence when it is the given activity of the caller. */
    private fun current(store: StubStore, member: Member, activity: JSONObject): JSONObject? =
        state(store).child("presence").optJSONObject(activity.getString("installationId"))?.takeIf {
            it.getString("accountId") == member.accountId && it.getString("projectId") == member.projectId &&
                it.getString("activityId") == activity.getString("activityId") && it.getLong("activationSequence") == activity.getLong("activationSequence")
        }
}
