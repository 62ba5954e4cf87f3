/*
 * Parses and checks the server's house list, house lookup and continuation-package responses, then
 * turns a downloaded zip into a local house draft and the files it needs. verify checks the
 * expected manifest first, unzips every entry into memory under a byte cap, and then checks the
 * packaged manifest, the declared file list, and the house snapshot against the house, template
 * and project. It builds draft JSON from the survey category, sketch package, result drawing and
 * photo records. Result-drawing file names are rewritten to local artifact references, and photo
 * URIs become pending markers. The returned Verified holds the final draft with the raw entries
 * and the bytes to store per artifact reference and per photo id.
 */
package com.selterio.anyfield.project

import com.selterio.anyfield.propertysurvey.application.RemoteHouse
import com.selterio.anyfield.propertysurvey.application.RemoteHousePage
import com.selterio.anyfield.propertysurvey.data.ArtifactStorage
import com.selterio.anyfield.propertysurvey.data.HouseSnapshotPayload
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.ui.SurveyPhotoPolicy
import com.selterio.anyfield.template.TemplateDigest
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.zip.ZipInputStream

object HouseContinuationPackage {
    /**
     * 256 MiB, or 268,435,456 bytes, caps both the downloaded zip size and the total decompressed
     * bytes read across all entries.
     */
    const val MAX_BYTES = 256 * 1024 * 1024

    /**
     * artifactFiles is keyed by ArtifactStorage reference and photoFiles by photo record id.
     * artifactOrigins maps each reference to its server file name and sha256.
     */
    data class Verified(
        val manifest: JSONObject,
        val draft: HouseDraft,
        val entries: Map<String, ByteArray>,
        val artifactFiles: Map<String, ByteArray>,
        val photoFiles: Map<String, ByteArray>,
        val artifactOrigins: JSONObject
    )

    fun house(value: JSONObject): RemoteHouse {
        val access = value.getJSONObject("access")
        /**
         * relation must be empty, "assigned" or "manager". Any other value, or a missing access
         * object or key, throws.
         */
        require(access.getString("relation") in setOf("", "assigned", "manager")) { "房屋作业权限无效" }
        /**
         * A blank objectId or surveyNumber is rejected after construction, so callers never get a
         * house without both identities.
         */
        return RemoteHouse(
            value.getString("objectId"),
            value.getString("surveyNumber"),
            access.getBoolean("canDownload"),
            access.getBoolean("canContinue")
        ).also { require(it.objectId.isNotBlank() && it.number.isNotBlank()) { "房屋身份不完整" } }
    }

    fun page(value: JSONObject, expectedPage: Int): RemoteHousePage {
        require(value.getString("schema") == "any.project-house-list/v1") { "" }
        val array = value.getJSONArray("houses")
        // Every element goes through house(), so one invalid entry fails the whole page.
        val houses = List(array.length()) { house(array.getJSONObject(it)) }
        // Houses must be unique by objectId and also by number. A page repeating either one is
        // rejected.
        require(houses.map { it.objectId }.distinct().size == houses.size) { "" }
        require(houses.map { it.number }.distinct().size == houses.size) { "" }
        val pagination = value.getJSONObject("pagination")
        // The returned page must be the one asked for, and totalPages may be zero but not
        // negative.
        require(pagination.getInt("page") == expectedPage && pagination.getInt("totalPages") >= 0) { "房屋列表分页无效" }
        return RemoteHousePage(houses, expectedPage, pagination.getInt("totalPages"))
    }

    fun lookup(value: JSONObject, number: String): RemoteHouse? {
        require(value.getString("schema") == "any.project-house-lookup/v1") { "" }
        // When exists is false the response must not carry a house, and null is returned.
        // Otherwise the found house's number must equal the queried number.
        if (!value.getBoolean("exists")) {
            require(!value.has("house")) { "" }
            return null
        }
        return house(value.getJSONObject("house")).also { require(it.number == number) { "编号查询结果不一致" } }
    }

    fun verify(
        bytes: ByteArray,
        expected: JSONObject,
        cloudId: String,
        house: RemoteHouse,
        localProjectId: String,
        template: ProjectTemplate
    ): Verified {
        // Empty input or input over MAX_BYTES is rejected before any decompression.
        require(bytes.size in 1..MAX_BYTES) { "" }
        // The expected manifest is checked before unzipping, so a wrong project, house or
        // signature fails without reading the zip.
        validateManifest(expected, cloudId, house)
        val entries = linkedMapOf<String, ByteArray>()
        // The count is a Long summed over all entries, so it is compared against MAX_BYTES without
        // overflowing.
        var extracted = 0L
        ZipInputStream(bytes.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val name = entry.name
                // Rejects blank names, backslashes, colons, leading slashes and any empty, "." or
                // ".." segment, with one trailing slash tolerated. For example "assets/abc"
                // passes, while "a//b" and "../x" fail.
                val safeName = name.isNotBlank() && '\\' !in name && ':' !in name && !name.startsWith('/') &&
                    name.removeSuffix("/").split('/').none { it.isBlank() || it == "." || it == ".." }
                require(safeName) { "房屋资料包含无效文件路径" }
                // Directory entries are only path-checked, never stored.
                if (!entry.isDirectory) {
                    // A zip repeating a file name is rejected.
                    require(!entries.containsKey(entry.name)) { "" }
                    entries[entry.name] = ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            extracted += read
                            // The check runs after each read and before writing, so decompressed
                            // data never grows past MAX_BYTES in total.
                            require(extracted <= MAX_BYTES) { "" }
                            output.write(buffer, 0, read)
                        }
                    }.toByteArray()
                }
            }
        }
        val manifest = entries.readJson("manifest.json")
        validateManifest(manifest, cloudId, house)
        // The packaged manifest, with its files array removed, must have the same server digest as
        // the expected manifest. This catches a package that changed between listing and download.
        val manifestWithoutFiles = JSONObject(manifest.toString()).apply { remove("files") }
        require(TemplateDigest.serverDigest(manifestWithoutFiles) ==
            TemplateDigest.serverDigest(expected)) { "下载期间房屋资料已变化，请重新下载" }
        val files = manifest.getJSONArray("files")
        val declared = linkedSetOf<String>()
        // Each declared path must be unique, not manifest.json, and present in the zip with
        // matching sizeBytes and sha256.
        repeat(files.length()) { index ->
            val declaration = files.getJSONObject(index)
            val path = declaration.getString("path")
            require(path != "manifest.json" && declared.add(path)) { "" }
            val data = entries[path] ?: error("房屋资料缺少已声明文件")
            require(data.size.toLong() == declaration.getLong("sizeBytes") &&
                HouseSnapshotPayload.digest(data) == declaration.getString("sha256")) { "" }
        }
        // The zip must hold exactly the declared files plus manifest.json, so undeclared extra
        // entries fail. snapshot.json must therefore be declared too.
        require(entries.keys == declared + "manifest.json") { "" }
        val houseSnapshot = entries.readJson("snapshot.json")
        // The snapshot file must match the snapshot embedded in the manifest by server digest.
        require(TemplateDigest.serverDigest(houseSnapshot) ==
                TemplateDigest.serverDigest(manifest.getJSONObject("snapshot"))) { "房屋调查快照不一致" }
        require(houseSnapshot.getString("schema") == "anyfield.house-snapshot/v2" &&
            houseSnapshot.getString("houseId") == house.number &&
            houseSnapshot.getJSONObject("receipt").getString("status") == "received") { "" }
        val categories = houseSnapshot.getJSONObject("categories")
        val surveyDraft = categories.getJSONObject("survey")
        require(surveyDraft.getString("schema") == "anyfield.house-survey/v1" &&
            surveyDraft.getString("surveyRecordId") == house.objectId &&
            surveyDraft.getString("houseId") == house.number &&
            surveyDraft.getString("templateId") == template.id &&
            surveyDraft.getString("templateVersion") == template.version) { "房屋调查身份或模板不一致" }
        // 对象标识必须是规范格式的 UUID。
        require(UUID.fromString(house.objectId).toString() == house.objectId &&
            surveyDraft.getLong("createdAt") > 0 &&
            surveyDraft.getLong("updatedAt") >= surveyDraft.getLong("createdAt")) { "" }
        // The dictionary revision runs from 1 up to the template's revision, inclusive. A template
        // at 3 accepts 1, 2 or 3.
        require(surveyDraft.getInt("dictionaryRevision") in 1..template.dictionaryRevision) { "" }
        // The draft is a copy of the survey object with its schema replaced and the local
        // projectId and snapshot revision added.
        val draftJson = JSONObject(surveyDraft.toString())
            .put("schema", "anyfield.property-survey.house-draft/1")
            .put("projectId", localProjectId)
            .put("revision", houseSnapshot.getLong("revision"))
        require(surveyDraft.has("autoRecognizedFieldKeys") &&
            surveyDraft.has("attachments") &&
            surveyDraft.has("houseFields")) { "" }
        val sketchPackage = categories.optJSONObject("sketchPackage")
        val moduleConfig = manifest.getJSONObject("template").getJSONObject("payload")
            .optJSONObject("modules")
        // 模块开关来自服务端模板载荷；启用草图时必须带有草图包。
        require(moduleConfig?.optJSONObject("sketch")?.optBoolean("enabled") != true || sketchPackage != null) { "" }
        // get throws if any of the ten listed keys is absent, so a sketch package must carry all
        // of them. A missing solveRecord becomes JSON null.
        sketchPackage?.let {
            listOf(
                "coordinateSpace", "nodes", "edges", "rightAngleConstraints", "inks",
                "relations", "measurements", "structures", "annotations", "businessMarkers"
            ).forEach { key -> draftJson.put(key, it.get(key)) }
            draftJson.put("solveRecord", it.opt("solveRecord") ?: JSONObject.NULL)
            it.optJSONObject("sourceMapping")?.let { mapping ->
                draftJson.put("sourceMapping", mapping)
            }
            it.optJSONObject("sourcePlacement")?.let { placement ->
                draftJson.put("sourcePlacement", placement)
            }
            // Only abstract topology-canvas coordinates that are not authoritative for metric
            // geometry are accepted.
            val coordinateSpace = it.getJSONObject("coordinateSpace")
            require(coordinateSpace.getString("kind") == "topology-canvas" &&
                coordinateSpace.getString("unit") == "abstract" &&
                !coordinateSpace.getBoolean("authoritativeForMetricGeometry")) {
                "此草图坐标类型不支持手机编辑"
            }
        }
        val artifactFiles = linkedMapOf<String, ByteArray>()
        val photoFiles = linkedMapOf<String, ByteArray>()
        val artifactOrigins = JSONObject()
        val resultDrawing = categories.optJSONObject("resultDrawing")
        // Result versions are copied unchanged first so the parse below can list the result files.
        // They are rewritten with local references further down.
        resultDrawing?.let {
            draftJson.put("resultArtifact", it.opt("resultArtifact") ?: JSONObject.NULL)
            draftJson.put("resultVersions", it.getJSONArray("resultVersions"))
        }
        // This first parse feeds the solveRecord check and resultFiles. The final draft is parsed
        // again after remapping.
        val draft = HouseDraft.fromJson(draftJson)
        // Every category's assets must exist in the zip with matching size and digest, including
        // categories not otherwise used here.
        for (categoryName in categories.keys()) {
            val category = categories.getJSONObject(categoryName)
            val assets = category.readArray("assets")
            for (index in 0 until assets.length()) {
                readAsset(entries, categoryName, assets.getJSONObject(index))
            }
        }
        // Source mapping and placement files are found by their digest keys. Each must be in the
        // zip, declared exactly once in files with role workingDrawing or sketchPackage, and match
        // that digest.
        listOf("sourceMapping" to "sourceSha256", "sourcePlacement" to "actualSourceSha256")
            .forEach { (field, digestKey) ->
                sketchPackage?.optJSONObject(field)?.let { artifact ->
                    val digest = artifact.getString(digestKey)
                    val data = entries["assets/$digest"] ?: error("")
                    val file = files.collectFiles().single { it.getString("path") == "assets/$digest" }
                    require(file.getString("role") in setOf(
                        "workingDrawing",
                        "sketchPackage"
                    ) &&
                        file.getString("sha256") == digest &&
                        HouseSnapshotPayload.digest(data) == digest) { "" }
                }
            }
        draft.solveRecord?.takeIf { it.status == "solved" }?.let {
            // 已求解的草图必须带有校正后的工作图。
            val assets = requireNotNull(sketchPackage).readArray("assets")
            val hasCorrectedWorkingDrawing = (0 until assets.length()).any { index ->
                assets.getJSONObject(index).optString("role") == "correctedWorkingDrawing"
            }
            require(hasCorrectedWorkingDrawing) { "已校正的工作图尚未完整上传" }
        }
        val remapped = linkedMapOf<String, String>()
        // Each result file must match exactly one resultDrawing asset by fileName, role and
        // artifactVersion. A missing resultDrawing category throws.
        HouseSnapshotPayload.resultFiles(draft).forEach { result ->
            val asset = requireNotNull(resultDrawing).readArray("assets").collectObjects().singleOrNull {
                it.getString("fileName") == result.name && it.getString("role") == result.role &&
                    it.getInt("artifactVersion") == result.artifactVersion
            } ?: error("平面图成果版本文件不完整")
            val data = readAsset(entries, "resultDrawing", asset)
            // The digest is compared only when the result provides one, though size and asset
            // digest were already checked by readAsset.
            require(result.digest == null || HouseSnapshotPayload.digest(data) == result.digest) {
                "平面图成果版本校验失败"
            }
            // The name must have four slash-separated parts with the second equal to objectId. For
            // "a/<objectId>/b/c.png", the scope uses "b" and the stored name is "c.png".
            val components = result.name.split('/')
            require(components.size == 4 && components[1] == house.objectId) { "平面图文件不属于该调查对象" }
            val reference = ArtifactStorage.reference(
                ArtifactStorage.scope(localProjectId, house.objectId, components[2]),
                components[3]
            )
            remapped[result.name] = reference
            artifactFiles[reference] = data
            artifactOrigins.put(reference, JSONObject()
                .put("fileName", result.name)
                .put("sha256", HouseSnapshotPayload.digest(data)))
        }
        // Versions and the result artifact are rewritten to local references. A file name absent
        // from remapped makes getValue throw.
        resultDrawing?.let {
            val originalVersions = it.getJSONArray("resultVersions")
            val versions = JSONArray()
            repeat(originalVersions.length()) { index ->
                versions.put(remap(remapped, originalVersions.getJSONObject(index)))
            }
            draftJson.put("resultVersions", versions)
            draftJson.put("resultArtifact", it.optJSONObject("resultArtifact")?.let { artifact ->
                remap(remapped, artifact)
            } ?: JSONObject.NULL)
        }
        // Each photo record must match exactly one asset by assetKey. Its bytes are keyed by
        // record id, and its uri becomes "pending:" followed by that id.
        categories.optJSONObject("photos")?.let {
            val assets = it.readArray("assets").collectObjects()
            val records = it.getJSONArray("records")
            val updatedRecords = JSONArray()
            repeat(records.length()) { index ->
                val record = records.getJSONObject(index)
                val assetRecord = assets.singleOrNull { asset ->
                    asset.getString("assetKey") == record.getString("assetKey")
                } ?: error("")
                photoFiles[record.getString("id")] = readAsset(entries, "photos", assetRecord)
                updatedRecords.put(JSONObject(record.toString()).put("uri", "pending:" + record.getString("id")))
            }
            draftJson.put("photos", updatedRecords)
        }
        // The final draft must have unique photo ids and attachment ids, and no attachment may
        // reuse surveyRecordId. Every photo must be owned per SurveyPhotoPolicy and match a
        // template photo category by formId and itemId.
        val verifiedDraft = HouseDraft.fromJson(draftJson)
        require(verifiedDraft.photos.map { photo -> photo.id }.distinct().size == verifiedDraft.photos.size &&
            verifiedDraft.attachments.map { attachment -> attachment.id }
                .distinct().size == verifiedDraft.attachments.size &&
            verifiedDraft.attachments.none { attachment ->
                attachment.id == verifiedDraft.surveyRecordId
            } &&
            verifiedDraft.photos.all { photo ->
                SurveyPhotoPolicy.owns(verifiedDraft, photo.formId, photo.recordId, template) &&
                    template.photoCategories.any { category ->
                        category.formId == photo.formId && category.id == photo.itemId
                    }
            }) { "" }
        return Verified(manifest, verifiedDraft, entries, artifactFiles, photoFiles, artifactOrigins)
    }

    /**
     * Checks project and house identity, then recomputes the signature: version must equal the
     * server digest of the manifest without version, packageUrl and files. Access, availability
     * and the exact package URL are checked afterwards.
     */
    fun validateManifest(manifest: JSONObject, cloudId: String, house: RemoteHouse) {
        require(manifest.getString("schema") == "any.project-house-work/v1" &&
            manifest.getString("projectId") == cloudId &&
            manifest.getString("objectId") == house.objectId &&
            manifest.getString("surveyNumber") == house.number) { "下载资料不属于当前项目或对象" }
        val signed = JSONObject(manifest.toString()).apply {
            remove("version")
            remove("packageUrl")
            remove("files")
        }
        require(TemplateDigest.serverDigest(signed) == manifest.getString("version")) { "" }
        val access = manifest.getJSONObject("access")
        require(access.getBoolean("canDownload") && access.getBoolean("canContinue")) { "当前账号无此对象接续作业权限" }
        val anyfield = manifest.getJSONObject("editing").getJSONObject("anyfield")
        // The server's reason is shown when present, otherwise a default message.
        require(anyfield.getBoolean("available")) { anyfield.optString("reason").ifBlank { "手机所需作业资料尚未完整上传" } }
        // cloudId is inserted as is, while objectId is URL-encoded, and the version query must
        // repeat the signed version.
        require(manifest.getString("packageUrl") ==
                "/api/v1/projects/$cloudId/houses/${url(house.objectId)}/continuation/package" +
                "?version=${manifest.getString("version")}") { "房屋资料下载地址无效" }
    }

    /**
     * A missing or non-array field counts as an empty array.
     */
    private fun JSONObject.readArray(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

    private fun JSONArray.collectObjects(): List<JSONObject> = buildList {
        repeat(length()) { add(getJSONObject(it)) }
    }

    private fun JSONArray.collectFiles(): List<JSONObject> = collectObjects()

    /**
     * A missing entry throws IllegalStateException before decoding the bytes as UTF-8.
     */
    private fun LinkedHashMap<String, ByteArray>.readJson(name: String): JSONObject =
        JSONObject(TemplateDigest.decodeUtf8(checkNotNull(this[name]) { "房屋资料缺少所需文件" }))

    /**
     * The asset is located by its sha256 under "assets/", and its size and recomputed digest must
     * both match the declaration.
     */
    private fun readAsset(entries: Map<String, ByteArray>, folder: String, asset: JSONObject): ByteArray {
        val digest = asset.getString("sha256")
        val reference = "assets/$digest"
        val data = entries[reference] ?: error("")
        require(data.size.toLong() == asset.getLong("sizeBytes") &&
            HouseSnapshotPayload.digest(data) == digest) { "" }
        return data
    }

    /**
     * Works on a copy. Non-blank values of the four file-name keys, and every pageFiles key, are
     * replaced through remapped, with page values kept. An absent pageFiles becomes an empty
     * object.
     */
    private fun remap(remapped: LinkedHashMap<String, String>, source: JSONObject): JSONObject =
        JSONObject(source.toString()).apply {
            listOf("fileName", "modelFileName", "handDraftFileName", "diagnosticFileName").forEach { key ->
                val value = optString(key)
                if (value.isNotBlank()) put(key, remapped.getValue(value))
            }
            val files = optJSONObject("pageFiles") ?: JSONObject()
            val converted = JSONObject()
            for (key in files.keys()) converted.put(remapped.getValue(key), files.getString(key))
            put("pageFiles", converted)
        }

    /**
     * URLEncoder turns spaces into "+", which is replaced with %20 for use in a path. For example
     * "a b" becomes "a%20b", while a literal "+" was already encoded as %2B.
     */
    private fun url(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
