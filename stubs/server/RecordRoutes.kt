// Replacement server (stub, not part of the app): the generic form records of AnyField cloud projects,
// on www.survey-portal.example and on www.field-service.example (where the app uploads their files).
// A record is keyed by the SHA-256 of "page/section/record"; it has a number index and a content snapshot,
// each with a revision and a digest (canonical JSON of what the app sent, without its base fields, as the
// app digests it). Each write names the revision and digest it was based on (revision 0 for a new one); a
// stale base is refused with 409, which the app shows as a conflict. A deleted record stays deleted.
package com.selterio.anyfield.stubserver

import java.time.Instant
import org.json.JSONObject

object RecordRoutes : StubArea {
    private val hosts = setOf(StubHosts.PORTAL, StubHosts.FIELD_SERVICE)
    private const val PATH = "/api/v1/projects/{id}/records/{key}"

    override fun register(server: StubServer) {
        server.route("GET", "$PATH/snapshot", hosts) { call ->
            val record = record(call, create = false) ?: JSONObject()
            val reply = JSONObject().put("exists", record.has("content")).put("indexExists", record.has("index")).put("deleted", record.optBoolean("deleted"))
            record.optJSONObject("content")?.let { reply.put("revision", it.getLong("revision")).put("digest", it.getString("digest")) }
            record.optJSONObject("index")?.let { reply.put("indexRevision", it.getLong("revision")).put("indexDigest", it.getString("digest")) }
            StubReply.json(reply)
        }
        server.route("PUT", "$PATH/index", hosts) { call ->
            val record = record(call, create = true)!!
            val body = call.json()
            val index = JSONObject().put("surveyNumber", body.optString("surveyNumber")).put("pageId", body.optString("pageId"))
                .put("sectionId", body.optString("sectionId")).put("localRecordId", body.optString("localRecordId"))
            if (index.getString("surveyNumber").isBlank() || index.getString("surveyNumber").length > 120) throw StubError(400, "INVALID_INDEX", "记录编号无效")
            checkKey(call, index)
            requireBase(record.optJSONObject("index"), body, "云端编号已变化，需要处理冲突后再同步")
            val stored = JSONObject(index.toString()).put("recordId", call.param("key"))
                .put("revision", (record.optJSONObject("index")?.getLong("revision") ?: 0L) + 1).put("digest", TemplateRoutes.digest(index))
            record.put("index", stored)
            StubReply.json(JSONObject().put("ok", true).put("surveyRecordIndex", stored))
        }
        server.route("PUT", "$PATH/assets/{mediaId}", hosts) { call ->
            val record = record(call, create = true)!!
            val sha256 = call.query["sha256"].orEmpty()
            if (call.body.isEmpty()) throw StubError(400, "INVALID_ASSET", "上传文件为空")
            if (StubStore.sha256(call.body) != sha256) throw StubError(422, "ASSET_DIGEST_MISMATCH", "文件摘要不一致，请重新上传")
            call.store.putBlob("record-asset/$sha256", call.body)
            val asset = JSONObject().put("mediaId", call.param("mediaId")).put("fileName", call.query["fileName"].orEmpty())
                .put("sha256", sha256).put("sizeBytes", call.body.size).put("mimeType", call.header("Content-Type"))
            record.child("assets").put(call.param("mediaId"), asset)
            StubReply.json(JSONObject().put("asset", asset))
        }
        server.route("PUT", "$PATH/snapshot", hosts) { call ->
            val record = record(call, create = true)!!
            val body = call.json()
            val payload = JSONObject(body.toString()).apply { remove("baseRevision"); remove("baseDigest") }
            if (payload.optJSONObject("fields") == null || payload.optJSONArray("geometryRefs") == null || payload.optJSONArray("mediaRefs") == null) {
                throw StubError(400, "INVALID_RECORD", "调查记录内容无效")
            }
            checkKey(call, payload)
            val digest = TemplateRoutes.digest(payload)
            val current = record.optJSONObject("content")
            // The same content sent again (its answer was lost) is answered again.
            if (current?.getString("digest") != digest) {
                requireBase(current, body, "云端调查记录已变化，需要处理冲突后再同步")
                val received = record.optJSONObject("assets") ?: JSONObject()
                if (payload.getJSONArray("mediaRefs").objects().any { ref ->
                        received.optJSONObject(ref.optString("mediaId"))?.let { it.getString("sha256") != ref.optString("sha256") || it.getLong("sizeBytes") != ref.optLong("sizeBytes") } != false
                    }
                ) throw StubError(422, "ASSET_MISSING", "附件尚未收讫，请重新上传文件")
                record.put("content", JSONObject().put("revision", (current?.getLong("revision") ?: 0L) + 1).put("digest", digest).put("payload", payload)
                    .put("receipt", JSONObject().put("status", "received").put("assetCount", payload.getJSONArray("mediaRefs").length())
                        .put("verifiedAt", Instant.now().toString())))
            }
            val content = record.getJSONObject("content")
            StubReply.json(JSONObject().put("ok", true).put("revision", content.getLong("revision")).put("digest", content.getString("digest"))
                .put("receipt", content.getJSONObject("receipt")))
        }
        server.route("DELETE", "$PATH/snapshot", hosts) { call ->
            val record = record(call, create = false) ?: throw StubError(404, "RECORD_NOT_FOUND", "云端没有此调查记录")
            val body = call.json()
            val content = record.optJSONObject("content")
            // The base names the content, or the index when the record has no content.
            requireBase(content ?: record.optJSONObject("index"), body, "云端调查记录已变化，需要处理冲突后再删除")
            if (content != null && body.has("baseIndexRevision")) {
                requireBase(record.optJSONObject("index"), JSONObject().put("baseRevision", body.get("baseIndexRevision"))
                    .put("baseDigest", body.opt("baseIndexDigest")), "云端编号已变化，需要处理冲突后再删除")
            }
            record.remove("content")
            record.remove("index")
            record.put("deleted", true).put("deletedAt", Instant.now().toString())
            StubReply.json(JSONObject().put("ok", true).put("deleted", true))
        }
    }

    /** The record of the call's project and key; a deleted record takes no writes. */
    private fun record(call: StubCall, create: Boolean): JSONObject? {
        val member = ProjectRoutes.member(call, call.param("id"))
        val key = call.param("key")
        if (!Regex("[a-f0-9]{64}").matches(key)) throw StubError(400, "INVALID_RECORD_KEY", "调查记录标识无效")
        val records = call.store.area(AREA).child(member.id)
        val record = records.optJSONObject(key) ?: if (create) JSONObject().put("recordId", key).also { records.put(key, it) } else return null
        if (call.method != "GET" && record.optBoolean("deleted")) throw StubError(409, "RECORD_DELETED", "调查记录已在云端删除，不能使用旧 ID 重新上传")
        return record
    }

    /** The key is the SHA-256 of "page/section/record", as the app makes it. */
    private fun checkKey(call: StubCall, value: JSONObject) {
        val path = "${value.optString("pageId")}/${value.optString("sectionId")}/${value.optString("localRecordId")}"
        if (StubStore.sha256(path) != call.param("key")) throw StubError(400, "RECORD_KEY_MISMATCH", "调查记录标识与内容不一致")
    }

    /** The write's base (baseRevision, baseDigest) must be the stored revision and digest; revision 0 when there is none. */
    private fun requireBase(current: JSONObject?, body: JSONObject, conflict: String) {
        if (body.optLong("baseRevision", -1) != (current?.getLong("revision") ?: 0L) || (current != null && body.opt("baseDigest") != current.getString("digest"))) {
            throw StubError(409, "RECORD_CONFLICT", conflict)
        }
    }

    const val AREA = "records"
}
