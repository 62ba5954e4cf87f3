/*
 * Turns a house survey draft into an upload payload: a JSON object with one entry per upload
 * category, plus the binary assets those entries point to. `build` checks the draft first. It then
 * adds the survey fields and, for each other category allowed, the matching draft fields and asset
 * references. `resultFiles` and `checkedFile` find and verify the result drawing files that
 * `build` reads. Each `Asset` derives its SHA-256 and asset key from its bytes.
 * `originalFingerprint` condenses the photo and result drawing assets of a finished payload into
 * one digest.
 */
package com.selterio.anyfield.propertysurvey.data

import com.selterio.anyfield.propertysurvey.geometry.DxfWriter
import com.selterio.anyfield.propertysurvey.model.ArtifactRecord
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

internal object HouseSnapshotPayload {
    // Fingerprint over the photo and result drawing assets only, independent of their order.
    fun originalFingerprint(assets: List<Asset>): String {
        // Each asset becomes a line "category|key|sha256", and sorting the lines is what makes the
        // result order-independent; the sketch package asset is left out.
        val lines = assets.filter { it.category in setOf("photos", "resultDrawing") }
            .map { listOf(it.category, it.key, it.sha256).joinToString("|") }
            .sorted()
            .joinToString("\n")
        return digest(lines.toByteArray(Charsets.UTF_8))
    }

    /**
     * Bytes are read under the entry's name; when no digest is recorded, only the empty check
     * applies.
     */
    fun checkedFile(entry: FileEntry, read: (String) -> ByteArray): ByteArray {
        val bytes = read(entry.name)
        require(bytes.isNotEmpty()) { "成果文件为空：${entry.name.substringAfterLast('/')}" }
        require(entry.digest == null || digest(bytes) == entry.digest) {
            "成果文件校验失败：${entry.name.substringAfterLast('/')}"
        }
        return bytes
    }

    fun build(
        draft: HouseDraft,
        allowed: Set<String>,
        readArtifact: (String) -> ByteArray,
        readPhoto: (SurveyPhoto) -> ByteArray,
    ): Payload {
        // `fromString` also accepts forms such as uppercase hex, so comparing with its lowercase
        // `toString` rejects any id not already in canonical form; malformed ids throw from
        // `fromString` itself.
        require(UUID.fromString(draft.surveyRecordId).toString() == draft.surveyRecordId) {
            "房屋原始调查记录身份无效"
        }
        require(draft.createdAt > 0 && draft.updatedAt >= draft.createdAt) {
            "房屋调查时间不完整，请核对后重试"
        }
        require(draft.dictionaryRevision >= 1) {
            "房屋项目配置未就绪，请返回后重新打开项目再上传"
        }
        require("survey" in allowed) { "项目未启用调查资料上传" }
        // All draft checks run before any artifact or photo is read.
        require(!draft.hasInvalidSourcePlacement()) {
            "原图定位依据已失效，请撤销定位节点的修改后上传"
        }
        val draftJson = draft.toJson()
        val assets = mutableListOf<Asset>()
        // Every asset is added to the asset list and to its category's reference array at the same
        // moment, so both keep the same order.
        fun addAsset(asset: Asset, refs: JSONArray) {
            require(asset.bytes.isNotEmpty()) { "上传资料文件为空" }
            assets += asset
            refs.put(asset.reference())
        }
        val categories = JSONObject().put("survey", JSONObject().apply {
            put("schema", "anyfield.house-survey/v1")
            // `get` throws if the draft JSON lacks one of these keys, while "completion" is
            // optional and becomes JSON null.
            for (key in listOf(
                "houseId", "surveyRecordId", "templateId", "templateVersion", "createdAt", "updatedAt",
                "dictionaryRevision", "houseFields", "attachments", "autoRecognizedFieldKeys", "workStatus",
            )) {
                put(key, draftJson.get(key))
            }
            put("completion", draftJson.opt("completion") ?: JSONObject.NULL)
        })
        if ("sketchPackage" in allowed) {
            val package_ = JSONObject().apply {
                for (key in listOf(
                    "coordinateSpace", "nodes", "edges", "rightAngleConstraints", "inks", "relations",
                    "measurements", "structures", "annotations", "businessMarkers",
                )) put(key, draftJson.get(key))
                put("solveRecord", draftJson.opt("solveRecord") ?: JSONObject.NULL)
                draftJson.optJSONObject("sourceMapping")?.let { put("sourceMapping", it) }
                draftJson.optJSONObject("sourcePlacement")?.let { put("sourcePlacement", it) }
            }
            val refs = JSONArray()
            // A corrected working drawing exists only when the solve record's status is "solved";
            // otherwise this category's asset array stays empty.
            val correctDrawing = draft.solveRecord?.takeIf { it.status == "solved" }?.let {
                "${draft.houseId}-工作图.dxf" to DxfWriter.write(draft, it)
            }
            correctDrawing?.let { (name, bytes) ->
                addAsset(Asset("sketchPackage", "correctedWorkingDrawing", name, "correctedWorkingDrawing", bytes), refs)
            }
            package_.put("assets", refs)
            categories.put("sketchPackage", package_)
        }
        if ("resultDrawing" in allowed) {
            val refs = JSONArray()
            // Each result file is read and verified before it becomes an asset, and its version
            // number goes into the reference.
            resultFiles(draft).forEach { file ->
                val bytes = checkedFile(file, readArtifact)
                addAsset(Asset("resultDrawing", file.name, file.name, file.role, bytes, file.artifactVersion), refs)
            }
            categories.put(
                "resultDrawing",
                JSONObject().apply {
                    put("resultArtifact", draftJson.opt("resultArtifact") ?: JSONObject.NULL)
                    put("resultVersions", draftJson.getJSONArray("resultVersions"))
                    put("assets", refs)
                },
            )
        }
        if ("photos" in allowed) {
            // The set holds the survey record id plus all attachment ids; with two attachments
            // sharing an id, its size is 2 instead of 3, so the next check fails.
            val legalRecordIds = setOf(draft.surveyRecordId) + draft.attachments.map { it.id }
            require(legalRecordIds.size == draft.attachments.size + 1) { "调查记录身份重复" }
            require(draft.photos.map { it.id }.distinct().size == draft.photos.size) { "照片记录身份重复" }
            val refs = JSONArray()
            val records = JSONArray()
            draft.photos.forEach { photo ->
                require(photo.recordId in legalRecordIds) { "照片对应的调查记录不存在" }
                // The photo id is both the asset key part and the file name stem.
                val asset = Asset("photos", photo.id, "${photo.id}.jpg", "photo", readPhoto(photo))
                addAsset(asset, refs)
                // The record's local "uri" is replaced by the asset key that links it to the
                // uploaded bytes.
                records.put(photo.toJson().apply {
                    remove("uri")
                    put("assetKey", asset.assetKey)
                })
            }
            categories.put("photos", JSONObject().put("records", records).put("assets", refs))
        }
        return Payload(categories, assets)
    }

    fun resultFiles(draft: HouseDraft): List<FileEntry> {
        // The current artifact comes after the listed versions; the linked map keeps each file
        // name at its first position.
        val records = draft.resultVersions + listOfNotNull(draft.resultArtifact)
        val merged = linkedMapOf<String, FileEntry>()
        fun add(record: ArtifactRecord, name: String, role: String, digest: String?) {
            // A blank name means the record has no file for that role.
            if (name.isBlank()) return
            // A digest, when present, must be 64 lowercase hex characters, the form `digest`
            // produces.
            require(digest == null || Regex("[a-f0-9]{64}").matches(digest)) {
                "成果文件校验信息不完整：${name.substringAfterLast('/')}"
            }
            val entry = FileEntry(name, role, digest, record.versionNumber)
            // A name seen again must match exactly, including role, digest and version number, or
            // the whole build fails.
            require(merged[name] == null || merged[name] == entry) { "成果版本的文件记录冲突" }
            merged[name] = entry
        }
        records.forEach { record ->
            require(record.versionNumber >= 1) { "平面图成果版本不完整，请核对原成果记录" }
            add(record, record.fileName, "planDrawing", record.sha256)
            add(record, record.modelFileName, "artifactModel", record.modelSha256)
            add(record, record.handDraftFileName, "handDraft", record.handDraftSha256)
            add(record, record.diagnosticFileName, "diagnostic", record.diagnosticSha256)
            // Page files are sorted by name so their order does not depend on the map's own
            // ordering.
            record.pageFiles.toSortedMap().forEach { (name, digest) -> add(record, name, "planPage", digest) }
            // A DXF result drawing comes with a generation record next to it, which has no stored digest.
            if (record.fileName.endsWith("-成果图.dxf")) {
                add(
                    record,
                    record.fileName.removeSuffix("-成果图.dxf") + "-生成记录.json",
                    "generationRecord",
                    null,
                )
            }
        }
        return merged.values.toList()
    }

    /**
     * Formats each byte as two lowercase hex digits, giving 64 characters for SHA-256.
     */
    fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    data class Asset(
        val category: String,
        val key: String,
        val fileName: String,
        val role: String,
        val bytes: ByteArray,
        val artifactVersion: Int? = null,
    ) {
        /**
         * The key hashes category, key and content together, so identical bytes under another key
         * or category get a different asset key.
         */
        val sha256 = digest(bytes)
        val assetKey = digest("$category|$key|$sha256".toByteArray(Charsets.UTF_8))

        /**
         * `artifactVersion` is written only when set, which in `build` happens only for result
         * drawing files.
         */
        fun reference(): JSONObject = JSONObject()
            .put("assetKey", assetKey)
            .put("fileName", fileName)
            .put("role", role)
            .put("sha256", sha256)
            .put("sizeBytes", bytes.size)
            .also { ref -> artifactVersion?.let { ref.put("artifactVersion", it) } }
    }

    /**
     * Pairs the category JSON with the assets it references by `assetKey`.
     */
    data class Payload(
        val categories: JSONObject,
        val assets: List<Asset>,
    )

    /**
     * A null digest means `checkedFile` only checks that the file is not empty.
     */
    data class FileEntry(
        val name: String,
        val role: String,
        val digest: String?,
        val artifactVersion: Int,
    )
}
