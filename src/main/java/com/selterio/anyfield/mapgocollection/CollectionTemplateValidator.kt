/*
 * Checks that project templates and collection configurations meet this app's rules before use.
 * `manifest` validates a template manifest and its file list, `bytes` checks each downloaded file
 * against that list, and `configuration` checks the app and photo JSON files and builds a
 * `CollectionConfiguration`. `requireRetained` compares an existing configuration with a
 * replacement so that existing numbering, options and folders survive. `sameJson` compares JSON
 * trees by structure. Any failure throws `IllegalArgumentException` with a message shown to the
 * user; nothing is kept between calls.
 */
package com.selterio.anyfield.mapgocollection

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object CollectionTemplateValidator {
    /**
     * Highest `MinAppVersion` that `configuration` accepts; a configuration that asks for more is
     * rejected with the "update AnyField" message.
     */
    const val SUPPORTED_CONFIG_CAPABILITY = 12

    /**
     * Every manifest must use all of these roles and no others; `manifest` also requires three of
     * them to appear exactly once.
     */
    private val roles = setOf(
        "drawingTemplate",
        "projectConfiguration",
        "reportTemplate",
        "appConfiguration",
        "photoConfiguration"
    )

    /**
     * Rejects a replacement configuration that would drop something earlier data depends on;
     * hidden flags are the intended way to retire items instead of removing them.
     */
    fun requireRetained(
        previous: CollectionConfiguration,
        next: CollectionConfiguration
    ) {
        previous.forms.forEach { oldForm ->
            val newForm = next.forms.singleOrNull { it.id == oldForm.id }
            // A form's cardinality, number field and prefix must stay the same, and a non-blank
            // number field must still exist among the new form's fields.
            if (
                newForm == null ||
                newForm.cardinality != oldForm.cardinality ||
                newForm.numberField != oldForm.numberField ||
                newForm.numberPrefix != oldForm.numberPrefix ||
                (
                    oldForm.numberField.isNotBlank() &&
                        newForm.fields.none { it.id == oldForm.numberField }
                    )
            ) {
                throw IllegalArgumentException(
                    "调查表“${oldForm.name}”的编号设置须保留；不需要显示时请标记隐藏。"
                )
            }
            oldForm.fields.forEach { oldField ->
                val newField = newForm.fields.singleOrNull { it.id == oldField.id }
                    ?: return@forEach
                oldField.options.forEach { oldOption ->
                    if (newField.options.none { it.value == oldOption.value }) {
                        throw IllegalArgumentException(
                            "调查项“${oldField.label}”的原选项须保留；不需要显示时请标记隐藏。"
                        )
                    }
                }
            }
        }
        // Folders are matched by name only; a change to a folder's minimum or display name is
        // allowed.
        previous.folders.forEach { oldFolder ->
            if (next.folders.none { it.name == oldFolder.name }) {
                throw IllegalArgumentException("原照片目录须保留；不需要显示时请标记隐藏。")
            }
        }
    }

    /**
     * Validates the identity, version and file list, and returns a template whose assets carry
     * normalised hashes and server paths.
     */
    fun manifest(
        json: JSONObject,
        templateId: String
    ): CollectionTemplate {
        // The id must match the manifest's own `templateId` and have the 8-4-4-4-12 hex shape of a
        // UUID.
        if (
            json.getString("schema") != "mapgo.project-template/v1" ||
            json.getString("templateId") != templateId ||
            !Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(templateId)
        ) throw IllegalArgumentException(
            "项目模板身份有误，请联系管理员。"
        )
        val version = json.getInt("version")
        if (version <= 0) {
            throw IllegalArgumentException(
                "项目模板版本有误，请联系管理员。"
            )
        }
        val files = json.getJSONArray("files")
        // The file count is capped at 100 before any row is read, which bounds the work done per
        // manifest.
        if (files.length() !in 5..100) {
            throw IllegalArgumentException(
                "项目模板不完整，请联系管理员重新发布。"
            )
        }
        val assets = (0 until files.length()).map { index ->
            val row = files.getJSONObject(index)
            val role = row.getString("role")
            val name = row.getString("fileName")
            val size = row.getLong("sizeBytes")
            val sha = row.getString("sha256")
            val url = row.getString("downloadUrl")
            val downloadUri = URI(url)
            // The only accepted path is fixed by template id, version and row position; for
            // example, row 3 of version 2 must download from `.../versions/2/files/3`, so rows
            // cannot be reordered or repointed.
            val expectedDownloadPath =
                "/api/v1/mapgo/templates/$templateId/" +
                    "versions/$version/files/$index"
            // Download URLs must be relative or point at the template host over HTTPS.
            val safeHttps = (!downloadUri.isAbsolute && downloadUri.rawAuthority == null) ||
                (
                    downloadUri.scheme == "https" &&
                        downloadUri.host == "www.templates.example" &&
                        downloadUri.port in listOf(-1, 443)
                    )
            if (
                role !in roles ||
                !CollectionRules.validNumber(name) ||
                size !in 1L..209_715_200L ||
                !sha.matches(Regex("[0-9a-fA-F]{64}")) ||
                downloadUri.rawQuery != null ||
                downloadUri.rawFragment != null ||
                downloadUri.rawUserInfo != null ||
                downloadUri.rawPath != expectedDownloadPath ||
                !safeHttps
            ) throw IllegalArgumentException(
                "模板文件“$name”有误，请联系管理员重新发布。"
            )
            // The stored path is the rebuilt expected path, not the URL from the manifest. The
            // hash is lowercased so later comparisons do not depend on case.
            TemplateAsset(
                role,
                name,
                size.toInt(),
                sha.lowercase(Locale.ROOT),
                expectedDownloadPath
            )
        }
        // The total is capped at 300 MiB (314,572,800 bytes). The two roles outside the required
        // list may repeat, but the same role and file name pair may not appear twice.
        if (
            assets.sumOf { it.size.toLong() } >
            314_572_800L ||
            assets.map { it.role }.toSet() != roles ||
            listOf(
                "projectConfiguration",
                "appConfiguration",
                "photoConfiguration"
            ).any { required -> assets.count { it.role == required } != 1 } ||
            assets.map { it.role to it.name }.distinct().size != assets.size
        ) throw IllegalArgumentException(
            "项目模板缺少文件或有重复配置，请联系管理员。"
        )
        return CollectionTemplate(templateId, version, assets, json)
    }

    /**
     * Run on each downloaded file; a length or SHA-256 mismatch with the manifest entry is
     * reported as an incomplete download.
     */
    fun bytes(
        asset: TemplateAsset,
        content: ByteArray
    ) {
        if (
            content.size != asset.size ||
            CollectionRules.sha256(content) != asset.sha
        ) throw IllegalArgumentException(
            "模板文件“${asset.name}”下载不完整，请重试。"
        )
    }

    /**
     * Validates the app and photo configuration files against each other and returns the parsed
     * configuration with two digests.
     */
    fun configuration(
        app: ByteArray,
        photos: ByteArray
    ): CollectionConfiguration {
        // Both inputs are limited to 5 MiB (5,242,880 bytes) before being decoded and parsed.
        if (
            app.size > 5_242_880 ||
            photos.size > 5_242_880
        ) throw IllegalArgumentException(
            "调查配置过大，请联系管理员。"
        )
        val appJson = JSONObject(String(app, Charsets.UTF_8))
        val photoJson = JSONObject(String(photos, Charsets.UTF_8))
        // Both capitalised and lower-case spellings of the schema and minimum-version keys are
        // read; the capitalised key is tried first. A missing minimum version becomes 0 and is
        // then rejected.
        val appSchema = appJson.optString(
            "Schema",
            appJson.optString("schema")
        )
        val minimumVersion = appJson.optInt(
            "MinAppVersion",
            appJson.optInt("minAppVersion", 0)
        )
        // This check runs before the general one, so a configuration built for a newer app gets
        // the update message rather than the generic failure.
        if (minimumVersion > SUPPORTED_CONFIG_CAPABILITY) {
            throw IllegalArgumentException(
                "此项目配置需要更新 AnyField 后使用。"
            )
        }
        if (
            appSchema != "mapgoapp.collection-config/v1" ||
            minimumVersion <= 0 ||
            !appJson.getBoolean("Config_Valid") ||
            appJson.getString("Config_Name").isBlank() ||
            appJson.getString("Start_Page") !in listOf(
                "photo",
                "survey"
            )
        ) throw IllegalArgumentException(
            "调查配置无法使用，请联系管理员。"
        )
        val rootName = appJson.getJSONObject("Config_Image").getString("RootName")
        if (
            rootName.isBlank() ||
            rootName.length > 80 ||
            rootName.any { it.isISOControl() }
        ) throw IllegalArgumentException(
            "编号名称未配置，请联系管理员。"
        )
        if (
            appJson.getJSONObject("Config_Survey")
                .getJSONArray("Forms")
                .length() > 12
        ) throw IllegalArgumentException(
            "调查表数量有误，请联系管理员。"
        )
        val surveyJson = appJson.getJSONObject("Config_Survey")
        // Configurations that declare a minimum below 12 may not use the sheet export keys.
        if (minimumVersion < 12) {
            val forms = jsonRows(surveyJson.getJSONArray("Forms"))
            if (
                surveyJson.has("ExportEmptySheets") ||
                forms.any { it.has("ExportSheetName") }
            ) throw IllegalArgumentException(
                "调查表导出配置有误，请联系管理员更新配置。"
            )
        }
        if (photoJson.getString("schema") != "mapgoapp.photo-folders/v1") {
            throw IllegalArgumentException(
                "照片分类配置无法使用，请联系管理员。"
            )
        }
        val folderArray = photoJson.getJSONArray("folders")
        val folders = (0 until folderArray.length()).map { index ->
            val row = folderArray.getJSONObject(index)
            val name = row.getString("name")
            val minimum = row.getInt("minCount")
            val displayName = if (row.has("displayName")) {
                val value = row.getString("displayName")
                // For example, a display name of just "照片" is rejected, because removing that word
                // leaves nothing.
                if (
                    value.isBlank() ||
                    value.length > 80 ||
                    value.replace("照片", "").isBlank()
                ) {
                    throw IllegalArgumentException(
                        "照片显示名称有误，请联系管理员修改配置。"
                    )
                }
                value
            } else {
                null
            }
            val hidden = SurveyConfigurationParser.hidden(row, "hidden")
            val folder = PhotoFolder(name, minimum, displayName, hidden)
            if (folder.minimum !in 0..100) {
                throw IllegalArgumentException(
                    "照片最少张数有误，请联系管理员。"
                )
            }
            folder
        }
        // Folder names must equal `CollectionRules.directories` exactly, in the same order.
        if (folders.map { it.name } != CollectionRules.directories) {
            throw IllegalArgumentException(
                "照片分类有误，请联系管理员使用约定的六个目录。"
            )
        }
        val imageFolders = appJson.getJSONObject("Config_Image")
            .getJSONArray("Folders")
        // The app file's image folders must mirror the photo file's folders position by position
        // in name, minimum, display name and hidden flag.
        if (
            imageFolders.length() != folders.size ||
            folders.indices.any { index ->
                val row = imageFolders.getJSONObject(index)
                row.getString("Name") != folders[index].name ||
                    row.getInt("MinCount") != folders[index].minimum ||
                    (if (row.has("DisplayName")) row.getString("DisplayName") else null) !=
                    folders[index].displayName ||
                    SurveyConfigurationParser.hidden(row) !=
                    folders[index].hidden
            }
        ) throw IllegalArgumentException(
            "调查与照片分类配置不一致，请联系管理员。"
        )
        val displayOrder = displayOrder(
            photoJson,
            "displayOrder"
        )
        // The app file's `DisplayOrder` is optional, but when present it must list the same order
        // as the photo file's.
        val imageConfig = appJson.getJSONObject("Config_Image")
        if (
            imageConfig.has("DisplayOrder") &&
            displayOrder(imageConfig, "DisplayOrder") != displayOrder
        ) {
            throw IllegalArgumentException(
                "照片分类顺序有误，请联系管理员"
            )
        }
        // Works on a copy made by re-parsing the text, because `appJson` is still read below by
        // the survey parser and workbook configuration, which need the keys removed here.
        val appData = JSONObject(appJson.toString()).apply {
            // Removes version, display order, display names, hidden flags, sheet export settings
            // and option groups. Changes to these keys therefore leave `captureDigest` unchanged.
            remove("MinAppVersion")
            getJSONObject("Config_Image").remove("DisplayOrder")
            getJSONObject("Config_Survey").remove("ExportEmptySheets")
            jsonRows(
                getJSONObject("Config_Image").getJSONArray("Folders")
            ).forEach { folder ->
                folder.remove("DisplayName")
                folder.remove("Hidden")
            }
            jsonRows(getJSONObject("Config_Survey").getJSONArray("Forms"))
                .forEach { form ->
                    form.remove("Hidden")
                    form.remove("ExportSheetName")
                    jsonRows(form.getJSONArray("Fields")).forEach { field ->
                        field.remove("Hidden")
                        jsonRows(field.optJSONArray("Options"))
                            .forEach {
                                it.remove("Group")
                                it.remove("Hidden")
                            }
                    }
                }
        }
        val photoData = JSONObject(photoJson.toString()).apply {
            remove("displayOrder")
            jsonRows(getJSONArray("folders")).forEach {
                it.remove("displayName")
                it.remove("hidden")
            }
        }
        val dataDigest = CollectionDataRules.digest(
            JSONObject()
                .put("app", appData)
                .put("photos", photoData)
        )
        // `digest` covers the exact bytes of both files: the SHA-256 of the text
        // "appHash:photoHash". `captureDigest` covers only the data that remains after removal.
        return CollectionConfiguration(
            rootName = rootName,
            startPage = appJson.getString("Start_Page"),
            folders = folders,
            forms = SurveyConfigurationParser.parse(
                appJson.getJSONObject("Config_Survey")
            ),
            digest = CollectionRules.sha256(
                (
                    "${CollectionRules.sha256(app)}:" +
                        CollectionRules.sha256(photos)
                    ).toByteArray(Charsets.UTF_8)
            ),
            displayOrder = displayOrder,
            captureDigest = dataDigest,
            workbookExport = CollectionWorkbook.configuration(
                appJson.getJSONObject("Config_Survey")
            )
        ).also {
            // The workbook export settings are checked against the parsed forms before the
            // configuration is returned.
            CollectionWorkbook.validate(
                it.forms,
                it.workbookExport
            )
        }
    }

    /**
     * An absent key means the default directory order. A present key must be an array with one
     * string per directory and the same set of names, so only a reordering is accepted.
     */
    private fun displayOrder(
        json: JSONObject,
        key: String
    ): List<String> {
        if (!json.has(key)) return CollectionRules.directories
        // A value that is present but not an array gives null here and is rejected.
        val array = json.optJSONArray(key)
        if (
            array == null ||
            array.length() != CollectionRules.directories.size
        ) {
            throw IllegalArgumentException(
                "照片分类顺序有误，请联系管理员"
            )
        }
        val items = (0 until array.length()).map { array.opt(it) }
        if (
            items.all { it is String } &&
            items.toSet() == CollectionRules.directories.toSet()
        ) return items.map { it as String }
        throw IllegalArgumentException(
            "照片分类顺序有误，请联系管理员"
        )
    }

    /**
     * Deep comparison: objects must have the same keys in any order and arrays must match element
     * by element in order. Other values compare with `equals`, so numbers match only when their
     * boxed types match.
     */
    fun sameJson(
        left: Any?,
        right: Any?
    ): Boolean = when {
        left is JSONObject && right is JSONObject -> {
            val leftKeys = left.keys().asSequence().toSet()
            val rightKeys = right.keys().asSequence().toSet()
            leftKeys == rightKeys &&
                leftKeys.all { sameJson(left.get(it), right.get(it)) }
        }
        left is JSONArray && right is JSONArray -> {
            left.length() == right.length() &&
                (0 until left.length()).all {
                    sameJson(left.get(it), right.get(it))
                }
        }
        else -> left == right
    }
}
