// Replacement server (stub, not part of the app): the collection (MapGo) API on the portal host, part 2 of
// 2: the numbers of a project. A number is one record (recordId = SHA-256 hex of projectId + NUL +
// number) holding its latest version: survey, photos (files kept per record by SHA-256), registration
// start, deleted flag. Each accepted submit adds one version; a submit on a stale base gets
// VERSION_OUTDATED. Requests that carry a requestId (submit, recycle, local deletion, renumber, visit)
// are answered once and repeated with the same answer. Also the collection lookup the number picker
// reads. Admin path for tests: GET /stub-admin/mapgo/projects/{projectId}/numbers/{number} (the record
// as stored).
package com.selterio.anyfield.stubserver

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object MapGoNumberRoutes : StubArea {
    private val directories = listOf("草图照片", "附属物照片", "门牌照片", "内部照片", "外部照片", "证件及身份证照片")
    private const val MAX_PHOTO_BYTES = 20 * 1024 * 1024
    private const val NUMBERS = "/api/v1/mapgo/projects/{projectId}/numbers"
    private const val NUMBER = "$NUMBERS/{recordId}"

    override fun register(server: StubServer) {
        val portal = MapGoRoutes.portal
        server.route("GET", "$NUMBER/latest", portal) { call ->
            val member = MapGoRoutes.member(call)
            val record = records(call.store, member.projectId).optJSONObject(call.param("recordId"))
                ?: throw StubError(404, "NUMBER_NOT_FOUND", "服务器暂无此编号")
            StubReply.json(latest(record, member))
        }
        server.route("POST", NUMBERS, portal) { call ->
            val member = MapGoRoutes.member(call)
            val body = call.json()
            val number = number(body.optString("number"))
            val record = record(call.store, member.projectId, number)
            val reply = JSONObject().put("recordId", recordId(member.projectId, number)).put("number", number)
            if (body.optBoolean("recreate")) {
                val expected = body.getInt("expectedVersion")
                if (record == null) throw StubError(404, "NUMBER_NOT_FOUND", "服务器暂无此编号")
                if (record.getBoolean("deleted")) {
                    if (record.getInt("version") != expected) throw StubError(409, "VERSION_OUTDATED", "服务器资料已更新，请重新查询编号")
                    // A new registration starts one past the deleted version, with nothing in it.
                    clear(record).put("version", expected + 1).put("startVersion", expected + 1).put("deleted", false)
                        .put("registeredBy", member.accountId).put("submitters", JSONArray())
                    record.remove("submittedAt")
                } else if (record.getInt("startVersion") != expected + 1) {
                    throw StubError(409, "NUMBER_ALREADY_EXISTS", "该编号已有人采集")
                }
                return@route StubReply.json(reply.put("latest", latest(record, member)))
            }
            if (record?.optBoolean("deleted") == true) throw StubError(409, "NUMBER_DELETED", "该编号已删除")
            // A visit sent along registers the number as it is recorded.
            val visit = body.optJSONObject("measurementVisit")
            if (visit != null) visit(call, member, number, visit) else if (record == null) create(call.store, member, number)
            StubReply.json(reply)
        }
        server.route("POST", "$NUMBER/versions", portal) { call ->
            val member = MapGoRoutes.member(call)
            val body = call.json()
            MapGoRoutes.once(call.store, member.projectId, call.path, body) { submit(call, member, body) }
        }
        server.route("POST", "$NUMBER/photo-files/check", portal) { call ->
            val member = MapGoRoutes.member(call)
            val digests = call.json().optJSONArray("sha256") ?: throw StubError(400, "INVALID_REQUEST", "照片摘要无效")
            val values = (0 until digests.length()).map { digests.get(it) as? String ?: "" }
            if (values.size > 200 || values.distinct().size != values.size || values.any { !Regex("[0-9a-f]{64}").matches(it) }) {
                throw StubError(400, "INVALID_REQUEST", "照片摘要无效")
            }
            StubReply.json(JSONObject().put("missing", JSONArray(values.filter { call.store.blob(blob(member.projectId, call.param("recordId"), it)) == null })))
        }
        server.route("PUT", "$NUMBER/photo-files/{sha256}", portal) { call ->
            val member = MapGoRoutes.member(call)
            writer(member)
            val sha256 = call.param("sha256")
            if (call.body.size > MAX_PHOTO_BYTES) throw StubError(413, "FILE_TOO_LARGE", "照片超过 20 MB")
            if (call.body.size < 4 || call.body[0] != 0xFF.toByte() || call.body[1] != 0xD8.toByte()) throw StubError(400, "INVALID_FILE", "照片不是 JPEG 文件")
            if (StubStore.sha256(call.body) != sha256) throw StubError(400, "FILE_DIGEST_MISMATCH", "照片内容与摘要不符")
            call.store.putBlob(blob(member.projectId, call.param("recordId"), sha256), call.body)
            StubReply.json(JSONObject().put("ok", true).put("sha256", sha256).put("sizeBytes", call.body.size))
        }
        server.route("POST", "$NUMBER/recycle", portal) { call ->
            val member = MapGoRoutes.member(call)
            val body = call.json()
            MapGoRoutes.once(call.store, member.projectId, call.path, body) { recycle(call, member, body) }
        }
        server.route("POST", "$NUMBER/local-deletion", portal) { call ->
            val member = MapGoRoutes.member(call)
            val body = call.json()
            MapGoRoutes.once(call.store, member.projectId, call.path, body) {
                if (body.optString("schema") != "mapgo.local-deletion/v1" || body.optString("source") != "legacy-local-only") {
                    throw StubError(400, "INVALID_REQUEST", "删除记录格式无效")
                }
                val number = pathNumber(call, member, body.optString("number"))
                MapGoRoutes.state(call.store).child("localDeletions").child(member.projectId).put(body.getString("requestId"),
                    JSONObject(body.toString()).put("accountId", member.accountId).put("receivedAt", Instant.now().toString()))
                JSONObject().put("ok", true).put("schema", "mapgo.local-deletion-receipt/v1")
                    .put("requestId", body.getString("requestId")).put("number", number).put("reported", true)
            }
        }
        server.route("POST", "$NUMBER/renumber", portal) { call ->
            val member = MapGoRoutes.member(call)
            val body = call.json()
            MapGoRoutes.once(call.store, member.projectId, call.path, body) { renumber(call, member, body) }
        }
        server.route("GET", "$NUMBER/photos/{photoId}/{variant}", portal) { call ->
            val member = MapGoRoutes.member(call)
            val variant = call.param("variant")
            val record = records(call.store, member.projectId).optJSONObject(call.param("recordId"))?.takeUnless { it.getBoolean("deleted") }
            val photo = record?.getJSONArray("photos")?.objects()?.firstOrNull { it.getString("photoId") == call.param("photoId") }
            val bytes = photo?.let { call.store.blob(blob(member.projectId, record.getString("recordId"), it.getString("sha256"))) }
            if (bytes == null || variant !in setOf("file", "thumbnail")) throw StubError(404, "PHOTO_NOT_FOUND", "照片不存在")
            StubReply(200, if (variant == "file") bytes else thumbnail(bytes), "image/jpeg")
        }
        server.route("GET", "/api/mapgo-projects/{projectId}/collection", portal) { call ->
            val member = MapGoRoutes.member(call)
            val query = call.query["number"].orEmpty().trim()
            val page = call.query["page"]?.toIntOrNull() ?: 1
            val pageSize = call.query["pageSize"]?.toIntOrNull() ?: 100
            if (page < 1 || pageSize !in 1..100) throw StubError(400, "INVALID_PAGE", "分页参数无效")
            val matches = records(call.store, member.projectId).children()
                .filter { !it.getBoolean("deleted") && it.getString("number").contains(query, ignoreCase = true) }
                .sortedBy { it.getString("number") }
            StubReply.json(
                JSONObject().put("rows", JSONArray(matches.drop((page - 1) * pageSize).take(pageSize).map {
                    JSONObject().put("number", it.getString("number")).put("recordId", it.getString("recordId")).put("version", it.getInt("version"))
                })).put("pagination", JSONObject().put("page", page).put("pageSize", pageSize).put("total", matches.size))
            )
        }
        server.route("GET", "/stub-admin/mapgo/projects/{projectId}/numbers/{number}", portal) { call ->
            StubReply.json(record(call.store, call.param("projectId"), call.param("number")) ?: throw StubError(404, "NUMBER_NOT_FOUND", "服务器暂无此编号"))
        }
    }

    fun recordId(projectId: String, number: String): String = StubStore.sha256("$projectId\u0000$number")

    /** The number rule both ends keep: 1–100 characters, trimmed, no path characters or control characters, not . or .. */
    fun validNumber(value: String): Boolean = value.isNotBlank() && value.length <= 100 && value == value.trim() &&
        value !in setOf(".", "..") && value.none { it.isISOControl() || it in "/\\:*?\"<>|" }

    fun number(value: String): String = value.also { if (!validNumber(it)) throw StubError(400, "INVALID_NUMBER", "编号无效") }

    fun record(store: StubStore, projectId: String, number: String): JSONObject? = records(store, projectId).optJSONObject(recordId(projectId, number))

    /** Registers a number the server doesn't hold: version 0, nothing submitted. */
    fun create(store: StubStore, member: MapGoRoutes.Member, number: String): JSONObject = clear(
        JSONObject().put("number", number).put("recordId", recordId(member.projectId, number)).put("version", 0).put("deleted", false)
            .put("startVersion", 0).put("registeredBy", member.accountId).put("submitters", JSONArray())
            .put("registeredAt", Instant.now().toString())
    ).also { records(store, member.projectId).put(it.getString("recordId"), it) }

    private fun records(store: StubStore, projectId: String) = MapGoRoutes.state(store).child("numbers").child(projectId)

    private fun blob(projectId: String, recordId: String, sha256: String) = "mapgo-$projectId-$recordId-$sha256"

    private fun clear(record: JSONObject) = record.put("survey", JSONObject().put("forms", JSONObject())).put("photos", JSONArray())
        .put("templateVersion", JSONObject.NULL)

    private fun writer(member: MapGoRoutes.Member) {
        if (member.role == "manager") throw StubError(403, "SURVEY_WRITE_FORBIDDEN", "项目管理员不能修改调查或照片")
    }

    /** The body's number, which must be the one the path's recordId stands for. */
    private fun pathNumber(call: StubCall, member: MapGoRoutes.Member, value: String): String = number(value).also {
        if (recordId(member.projectId, it) != call.param("recordId")) throw StubError(400, "INVALID_REQUEST", "编号与记录不一致")
    }

    /** The number's latest version as the caller sees it (mapgo.number-version/v2). */
    private fun latest(record: JSONObject, member: MapGoRoutes.Member): JSONObject {
        val base = "/api/v1/mapgo/projects/${member.projectId}/numbers/${record.getString("recordId")}/photos"
        val reply = JSONObject().put("schema", "mapgo.number-version/v2").put("recordId", record.getString("recordId"))
            .put("number", record.getString("number")).put("version", record.getInt("version")).put("deleted", record.getBoolean("deleted"))
            .put("templateVersion", record.opt("templateVersion").takeUnless { it == JSONObject.NULL } ?: member.project.template.version)
            .put("registration", JSONObject().put("startVersion", record.getInt("startVersion")))
        record.optString("submittedAt").takeIf(String::isNotEmpty)?.let { reply.put("submitted", JSONObject().put("at", it)) }
        if (record.getBoolean("deleted")) return reply
        return reply.put("survey", JSONObject(record.getJSONObject("survey").toString())).put("photos", JSONArray(record.getJSONArray("photos").objects().map { photo ->
            val path = "$base/${URLEncoder.encode(photo.getString("photoId"), "UTF-8")}"
            JSONObject().apply {
                listOf("photoId", "category", "fileName", "rowId", "sha256", "sizeBytes", "capturedAt").forEach { put(it, photo.get(it)) }
            }.put("owner", JSONObject().put("mine", photo.getString("ownerId") == member.accountId).put("person", photo.getString("ownerName")))
                .put("filePath", "$path/file").put("thumbnailPath", "$path/thumbnail")
        }))
    }

    private fun submit(call: StubCall, member: MapGoRoutes.Member, body: JSONObject): JSONObject {
        if (body.optString("schema") != "mapgo.number-submit/v2") throw StubError(400, "INVALID_REQUEST", "提交格式无效")
        val number = pathNumber(call, member, body.optString("number"))
        if (body.optJSONObject("client")?.optString("product") != "anyfield") throw StubError(400, "INVALID_REQUEST", "客户端信息无效")
        writer(member)
        val record = record(call.store, member.projectId, number)
        if (record?.getBoolean("deleted") == true) throw StubError(409, "NUMBER_DELETED", "该编号已删除")
        val startVersion = record?.getInt("startVersion") ?: 0
        val version = record?.getInt("version") ?: 0
        val registrationVersion = body.optInt("registrationVersion", -1)
        val baseVersion = body.optInt("baseVersion", -1)
        if (registrationVersion < startVersion) throw StubError(409, "NUMBER_RECREATED", "该编号已重新新建")
        if (registrationVersion > startVersion || baseVersion < 0 || baseVersion > version) throw StubError(409, "BASE_VERSION_INVALID", "资料版本无法核对")
        if (baseVersion < version) throw StubError(409, "VERSION_OUTDATED", "服务器资料已更新，请重新读取最新资料")
        val survey = body.optJSONObject("survey") ?: throw StubError(400, "INVALID_CHANGE", "调查资料无效")
        checkSurvey(member.project.template, survey)
        val photos = checkPhotos(body.optJSONArray("photos") ?: throw StubError(400, "INVALID_CHANGE", "照片资料无效"))
        // Photos of others stay as they are: each must come back unchanged.
        val previous = record?.getJSONArray("photos")?.objects().orEmpty()
        val changedOthers = previous.filter { it.getString("ownerId") != member.accountId }.filter { old ->
            photos.none { new -> listOf("photoId", "category", "fileName", "rowId", "sha256").all { new.opt(it) == old.opt(it) } }
        }
        if (changedOthers.isNotEmpty()) throw StubError(403, "PHOTO_NOT_EDITABLE", "他人照片只能查看", items(changedOthers.map { target("fileName", it.getString("fileName")) to "他人照片不能修改或删除" }))
        val missing = photos.filter { call.store.blob(blob(member.projectId, call.param("recordId"), it.getString("sha256")))?.size != it.getInt("sizeBytes") }
        if (missing.isNotEmpty()) throw StubError(409, "PHOTO_FILE_MISSING", "照片文件尚未上传", items(missing.map { target("fileName", it.getString("fileName")) to "照片文件尚未上传" }))
        body.optJSONObject("measurementVisit")?.let { visit(call, member, number, it) }
        val current = record(call.store, member.projectId, number) ?: create(call.store, member, number)
        val owners = previous.associateBy { it.getString("photoId") }
        val now = Instant.now().toString()
        current.put("version", version + 1).put("templateVersion", body.getInt("templateVersion")).put("submittedAt", now)
            .put("survey", JSONObject(survey.toString()))
            .put("photos", JSONArray(photos.map { photo ->
                val owner = owners[photo.getString("photoId")]
                JSONObject(photo.toString()).put("ownerId", owner?.getString("ownerId") ?: member.accountId)
                    .put("ownerName", owner?.getString("ownerName") ?: member.account.getString("fullName"))
            }))
        val submitters = current.getJSONArray("submitters")
        if ((0 until submitters.length()).none { submitters.getString(it) == member.accountId }) submitters.put(member.accountId)
        StubServer.log("number $number of ${member.project.name} at version ${version + 1}")
        return JSONObject().put("ok", true).put("schema", "mapgo.number-submit-receipt/v2").put("requestId", body.getString("requestId"))
            .put("recordId", current.getString("recordId")).put("version", version + 1).put("latest", latest(current, member))
    }

    /** Forms and fields of the project's template, string values, row ids; record numbers unique per form. */
    private fun checkSurvey(template: MapGoData.Template, survey: JSONObject) {
        val forms = survey.optJSONObject("forms") ?: throw StubError(400, "INVALID_CHANGE", "调查资料无效")
        val invalid = mutableListOf<Pair<JSONObject, String>>()
        val duplicates = mutableListOf<Pair<JSONObject, String>>()
        forms.keys().forEach { formId ->
            val form = template.forms[formId] ?: return@forEach run { invalid += target("formId", formId) to "调查表不存在" }
            val rows = forms.optJSONArray(formId)?.objects() ?: return@forEach run { invalid += target("formId", formId) to "记录无效" }
            val many = form.optString("Cardinality", "one") == "many"
            val fieldIds = form.getJSONArray("Fields").objects().map { it.getString("Id") }.toSet()
            if (!many && rows.size > 1) invalid += target("formId", formId) to "只能有一条记录"
            val rowIds = mutableSetOf<String>()
            rows.forEach { row ->
                val rowId = row.optString("rowId")
                val known = if (many) runCatching { MapGoRoutes.uuid(rowId, "rowId") }.isSuccess else rowId == "main"
                if (!known || !rowIds.add(rowId)) invalid += target("formId", formId) to "记录标识无效"
                val fields = row.optJSONObject("fields") ?: return@forEach run { invalid += target("formId", formId) to "记录无效" }
                fields.keys().forEach { fieldId ->
                    if (fieldId !in fieldIds) invalid += target("formId", formId).put("fieldId", fieldId) to "调查项不存在"
                    else if (fields.get(fieldId) !is String) invalid += target("formId", formId).put("fieldId", fieldId) to "填写内容应为文字"
                }
            }
            val numberField = form.optString("NumberField")
            if (numberField.isNotEmpty()) {
                rows.mapNotNull { it.optJSONObject("fields")?.optString(numberField)?.takeIf(String::isNotBlank) }
                    .groupingBy { it }.eachCount().filterValues { it > 1 }.keys
                    .forEach { duplicates += target("formId", formId).put("fieldId", numberField) to "记录编号 $it 重复" }
            }
        }
        if (invalid.isNotEmpty()) throw StubError(400, "INVALID_CHANGE", "资料有误", items(invalid))
        if (duplicates.isNotEmpty()) throw StubError(409, "RECORD_NUMBER_DUPLICATE", "记录编号重复", items(duplicates))
    }

    private fun checkPhotos(array: JSONArray): List<JSONObject> {
        val photos = (0 until array.length()).map { array.optJSONObject(it) ?: throw StubError(400, "INVALID_CHANGE", "照片资料无效") }
        val invalid = photos.filterNot { photo ->
            runCatching { MapGoRoutes.uuid(photo.getString("photoId"), "photoId") }.isSuccess &&
                photo.optString("category") in directories && Regex("[0-9a-f]{64}").matches(photo.optString("sha256")) &&
                photo.optInt("sizeBytes") in 1..MAX_PHOTO_BYTES && (photo.isNull("rowId") || photo.get("rowId") is String) &&
                (photo.isNull("capturedAt") || runCatching { Instant.parse(photo.getString("capturedAt")) }.isSuccess)
        }
        if (invalid.isNotEmpty() || photos.map { it.getString("photoId") }.distinct().size != photos.size) {
            throw StubError(400, "INVALID_CHANGE", "照片资料无效", items(invalid.map { target("fileName", it.optString("fileName")) to "照片资料无效" }))
        }
        val badNames = photos.filterNot { photo ->
            photo.optString("fileName").let { validNumber(it) && it.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg") }
        }
        if (badNames.isNotEmpty()) throw StubError(400, "PHOTO_NAME_INVALID", "照片名称无效", items(badNames.map { target("fileName", it.optString("fileName")) to "照片名称无效" }))
        val repeated = photos.groupBy { it.getString("category") to it.getString("fileName").lowercase() }.filterValues { it.size > 1 }
        if (repeated.isNotEmpty()) {
            throw StubError(409, "PHOTO_NAME_DUPLICATE", "照片重名", items(repeated.values.map { target("fileName", it.first().getString("fileName")) to "同一目录下照片重名" }))
        }
        return photos.map { photo ->
            JSONObject().apply { listOf("photoId", "category", "fileName", "rowId", "sha256", "sizeBytes", "capturedAt").forEach { put(it, photo.opt(it) ?: JSONObject.NULL) } }
        }
    }

    private fun recycle(call: StubCall, member: MapGoRoutes.Member, body: JSONObject): JSONObject {
        if (body.optString("schema") != "mapgo.number-recycle/v1") throw StubError(400, "INVALID_REQUEST", "回收请求格式无效")
        val number = pathNumber(call, member, body.optString("number"))
        val record = record(call.store, member.projectId, number)
        val receipt = JSONObject().put("ok", true).put("schema", "mapgo.number-recycle-receipt/v1")
            .put("requestId", body.getString("requestId")).put("number", number)
        if (record == null || record.getBoolean("deleted")) return receipt.put("outcome", "absent")
        if (body.optInt("registrationVersion", -1) != record.getInt("startVersion")) throw StubError(409, "RECYCLE_SCOPE_CHANGED", "该编号的服务器资料已变化")
        if (body.optInt("expectedVersion", -1) != record.getInt("version")) throw StubError(409, "RECYCLE_VERSION_CHANGED", "服务器调查资料已更新")
        if (others(record, member)) throw StubError(409, "RECYCLE_OTHER_DATA", "该编号包含其他人员的资料")
        clear(record).put("deleted", true).put("version", record.getInt("version") + 1).put("deletedAt", Instant.now().toString())
        return receipt.put("outcome", "recycled")
    }

    /**
     * The old number's server record follows a rename made on the phone: moved to the new number when
     * it is unchanged since the phone's version, holds only the caller's data and the new number is
     * free; retained (with the reason) otherwise; absent when the server has none.
     */
    private fun renumber(call: StubCall, member: MapGoRoutes.Member, body: JSONObject): JSONObject {
        val number = pathNumber(call, member, body.optString("number"))
        val newNumber = number(body.optString("newNumber"))
        val receipt = JSONObject().put("ok", true).put("schema", "mapgo.number-renumber-receipt/v1")
            .put("requestId", body.getString("requestId")).put("number", number).put("newNumber", newNumber)
        val old = record(call.store, member.projectId, number)
        if (old == null || old.getBoolean("deleted")) return receipt.put("outcome", "absent")
        val reason = when {
            body.optInt("expectedVersion", -1) != old.getInt("version") || body.optInt("registrationVersion", -1) != old.getInt("startVersion") ->
                "原编号的服务器资料已更新"
            others(old, member) -> "原编号包含其他人员的资料"
            record(call.store, member.projectId, newNumber) != null -> "新编号在服务器上已有资料"
            else -> null
        }
        if (reason != null) return receipt.put("outcome", "retained").put("reason", reason)
        val newId = recordId(member.projectId, newNumber)
        val moved = JSONObject(old.toString()).put("number", newNumber).put("recordId", newId).put("startVersion", 0)
        moved.getJSONArray("photos").objects().forEach { photo ->
            val sha256 = photo.getString("sha256")
            call.store.blob(blob(member.projectId, old.getString("recordId"), sha256))?.let { call.store.putBlob(blob(member.projectId, newId, sha256), it) }
        }
        records(call.store, member.projectId).put(newId, moved)
        clear(old).put("deleted", true).put("version", old.getInt("version") + 1).put("renamedTo", newNumber)
        return receipt.put("outcome", "moved")
    }

    /** Whether anyone but the caller submitted to the record or owns one of its photos. */
    private fun others(record: JSONObject, member: MapGoRoutes.Member): Boolean {
        val submitters = record.getJSONArray("submitters")
        return (0 until submitters.length()).any { submitters.getString(it) != member.accountId } ||
            record.getJSONArray("photos").objects().any { it.getString("ownerId") != member.accountId }
    }

    private fun visit(call: StubCall, member: MapGoRoutes.Member, number: String, visit: JSONObject) {
        if (visit.optString("number") != number) throw StubError(400, "INVALID_REQUEST", "作业登记编号不一致")
        MapGoRoutes.once(call.store, member.projectId, MapGoRoutes.VISIT, visit) { MapGoRoutes.visit(call.store, member, visit) }
    }

    private fun target(key: String, value: String) = JSONObject().put(key, value)

    private fun items(items: List<Pair<JSONObject, String>>) =
        JSONObject().put("items", JSONArray(items.map { (target, reason) -> JSONObject().put("target", target).put("reason", reason) }))

    /** A JPEG of at most 320 px on its long edge (the original when it can't be read and is small). */
    private fun thumbnail(bytes: ByteArray): ByteArray {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return bytes.takeIf { it.size <= 1024 * 1024 } ?: throw StubError(404, "PHOTO_NOT_FOUND", "照片缩略图不可用")
        val scale = minOf(1.0, 320.0 / maxOf(image.width, image.height))
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val small = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, width, height, null)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray()
    }
}
