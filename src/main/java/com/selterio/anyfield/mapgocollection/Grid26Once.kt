/*
 * Runs a one-time handover of an account's collection data from the SOURCE project to the TARGET
 * project, and keeps the material that handover leaves for review. Per-account state sits under
 * Grid26Once/<account hash>. plan.json marks pending work and held numbers, complete.json marks
 * the handover as finished, and review/ plus review-numbers.json gather notes and numbers for a
 * project lead. needs and completed drive checkWrite, which rejects writes aimed at SOURCE, and
 * writes aimed at TARGET while work is pending. The snapshot helpers compare local state with the
 * latest server state, and the review appenders share one lock; shareReview later zips the
 * resulting review folder.
 */
package com.selterio.anyfield.mapgocollection

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

internal object Grid26Once {
    /**
     * Thrown by checkWrite both for any write to SOURCE and for writes to TARGET while needs is
     * true.
     */
    const val MESSAGE = "26网格已调整至1–14网格，本机资料已保留，请联网接续。"
    const val REVIEW_MESSAGE = "主项目已有删改，该编号接续已暂停，原件及本机新增资料已保留，请联系项目负责人核对。"

    const val SOURCE = "70b8aafb2bdebf725c1fdbffe15e6a915e6f88a207303b5a4cd4d1ad7b0c4ffc"
    const val TARGET = "88a59e5f78bb1f4b022495ef8835a4641e4c2857f0cd86c79f61c89e6872feea"
    /**
     * Numbers in this set count as held without reading any plan, and heldNumber compares them
     * case-insensitively.
     */
    val SOURCE_RECYCLED = setOf("D4386")
    /**
     * Serialises the read-append-write cycles on the review text and review-numbers.json in
     * preserveHeldDraft and recordProtectedValues, so two writers cannot each read the old file
     * and drop the other's entry.
     */
    val lock = Any()

    /**
     * Keys the folder by the account's hash, so the raw account string never becomes a path
     * segment; nothing is created here.
     */
    fun directory(root: File, account: String) =
        File(root, "Grid26Once/${CollectionRules.sha256(account.toByteArray())}")

    /**
     * Returns true only when complete.json parses, names this account and the current SOURCE and
     * TARGET, and has a completedAt that Instant.parse accepts. A missing key or a parse failure
     * is caught by runCatching and yields false, so a damaged marker counts as not finished.
     */
    fun completed(root: File, account: String): Boolean {
        val file = File(directory(root, account), "complete.json")
            .takeIf { it.isFile } ?: return false
        return runCatching {
            val value = JSONObject(file.readText())
            value.getString("accountId") == account &&
                value.getString("source") == SOURCE &&
                value.getString("target") == TARGET &&
                Instant.parse(value.getString("completedAt")) != Instant.MIN
        }.getOrDefault(false)
    }

    /**
     * Collects every file still stored for SOURCE: the five per-account state trees under
     * <dir>/<hash>/SOURCE, plus the photo folder that projects.json records for SOURCE. Absent
     * directories add nothing because only regular files pass the filter.
     */
    fun sourceFiles(root: File, account: String): List<File> {
        val hash = CollectionRules.sha256(account.toByteArray())
        val state = listOf("Surveys", "CollectionSync", "CollectionMeasurementVisits",
            "CollectionTaskNumbers", "CollectionRenames")
            .flatMap { File(root, "$it/$hash/$SOURCE").walkTopDown().filter(File::isFile) }
        // The photo walk only runs when validNumber accepts the recorded directory name. A
        // projects.json without a "projects" array throws here instead of returning empty.
        val directory = File(root, "mapgo-collection-projects-v1/$hash/projects.json")
            .takeIf(File::isFile)
            ?.let { jsonRows(JSONObject(it.readText()).getJSONArray("projects")) }
            ?.firstOrNull { it.getString("projectId") == SOURCE }
            ?.getString("directory")
            ?.takeIf(CollectionRules::validNumber)
            ?.let { File(root, "mapgo-collection-photos-v1/$hash/$it")
                .walkTopDown()
                .filter(File::isFile)
                .toList() }
            .orEmpty()
        return state + directory
    }

    /**
     * Reads the shared photos.json, which is not split per account, so callers filter rows by
     * accountId themselves; a missing file gives an empty list.
     */
    fun origins(root: File) =
        File(root, "mapgo-collection-photos-v1/photos.json")
            .takeIf(File::isFile)
            ?.let { jsonRows(JSONArray(it.readText())) }
            .orEmpty()

    /**
     * Checks in order: a blank account or a finished marker means false. Otherwise any one
     * leftover counts: a plan, SOURCE files, origin rows for this account in SOURCE, or
     * projects.json whose currentId is SOURCE. For example, an account with no plan and no files
     * but currentId == SOURCE still needs the handover.
     */
    fun needs(root: File, account: String): Boolean {
        if (account.isBlank() || completed(root, account)) return false
        if (File(directory(root, account), "plan.json").isFile) return true
        if (sourceFiles(root, account).isNotEmpty()) return true
        if (origins(root).any {
                it.optString("accountId") == account && it.optString("projectId") == SOURCE
            }) return true
        val current = File(root,
            "mapgo-collection-projects-v1/" +
                "${CollectionRules.sha256(account.toByteArray())}/projects.json")
            .takeIf(File::isFile)
        return current != null &&
            JSONObject(current.readText()).optString("currentId") == SOURCE
    }

    /**
     * Gives the review text only after completion; before that it returns null even if the file
     * already exists.
     */
    fun review(root: File, account: String): String? {
        if (!completed(root, account)) return null
        return File(directory(root, account), "review/待核对资料.txt")
            .takeIf(File::isFile)?.readText()
    }

    /**
     * Matches the recycled set first, then the plan's heldNumbers, ignoring case, so a held "A12"
     * matches "a12". A missing plan or key returns false.
     */
    fun heldNumber(root: File, account: String, number: String): Boolean {
        if (SOURCE_RECYCLED.any { it.equals(number, true) }) return true
        val plan = File(directory(root, account), "plan.json").takeIf(File::isFile) ?: return false
        val held = JSONObject(plan.readText()).optJSONArray("heldNumbers") ?: return false
        return (0 until held.length()).any { held.getString(it).equals(number, true) }
    }

    /**
     * The check throws IllegalStateException unless the handover is finished and the review text
     * exists. Each call writes to a new UUID folder in cache, so repeated shares never overwrite
     * an earlier zip.
     */
    fun shareReview(root: File, cache: File, account: String, config: CollectionConfiguration? = null):
        File {
        check(review(root, account) != null)
        val review = File(directory(root, account), "review")
        val output = File(cache,
            "CollectionShares/${UUID.randomUUID()}/26网格待核对资料.zip")
        output.parentFile!!.mkdirs()
        ZipOutputStream(output.outputStream(), Charsets.UTF_8).use { zip ->
            val entries = mutableSetOf<String>()
            // Keeps the first entry for each name. Review files are added before generated
            // workbooks and photos, so a review file at the same path wins.
            fun add(name: String, source: ByteArray) {
                if (!entries.add(name)) return
                zip.putNextEntry(ZipEntry(name))
                zip.write(source)
                zip.closeEntry()
            }
            // Entry names come from paths relative to review/, with backslashes turned into '/' so
            // the layout is the same on every platform.
            review.walkTopDown().filter(File::isFile).forEach { file ->
                add(review.toPath().relativize(file.toPath()).toString().replace('\\', '/'),
                    file.readBytes())
            }
            // Workbooks need a configuration, so without config the zip holds only the review
            // folder. This branch reads review-numbers.json unconditionally, and readText throws
            // if the file is absent.
            if (config != null) {
                val prefix = CollectionRules.sha256(account.toByteArray())
                val numbers = JSONArray(File(directory(root, account), "review-numbers.json").readText())
                (0 until numbers.length())
                    .map { numbers.getString(it) }
                    .forEach { number ->
                        // 每个待核对编号附带备份的26原调查表与照片。
                        val item = "${CollectionRules.sha256(number.toByteArray())}.json"
                        // Prefers the document inside the CollectionSync backup and falls back to
                        // the Surveys backup when no sync document is found; with neither, no
                        // workbook is added for that number.
                        val incomingValue = File(directory(root, account),
                            "backup/CollectionSync/$prefix/$SOURCE/$item").takeIf(File::isFile)
                            ?.let { JSONObject(it.readText()).optJSONObject("document") }
                        val incoming = incomingValue?.let(SurveyDocument::read)
                            ?: File(directory(root, account),
                                "backup/Surveys/$prefix/$SOURCE/$item").takeIf(File::isFile)
                                ?.let { SurveyDocument.read(JSONObject(it.readText())) }
                        if (incoming != null) add("$number/${number}调查表.xlsx",
                            CollectionWorkbook.bytes(config, number, incoming))
                        // Photo entries are relative to category/number, so the category folder is
                        // not part of the entry name, and add skips a same-named file from a later
                        // category.
                        val photoBase = File(directory(root, account), "backup/mapgo-collection-photos-v1/$prefix")
                        photoBase.listFiles().orEmpty().filter(File::isDirectory).forEach { category ->
                            File(category, number).walkTopDown().filter(File::isFile).forEach { photo ->
                                add("$number/${File(category, number).toPath().relativize(photo.toPath()).toString().replace('\\', '/')}",
                                    photo.readBytes())
                            }
                        }
                    }
            }
        }
        return output
    }

    /**
     * Reads (GET, HEAD) always pass. The project comes from a 64-hex segment after /projects/, or,
     * for the active-project and location endpoints, from the body's projectId. For example, POST
     * /api/v1/mapgo/projects/<TARGET>/x while needs is true throws IllegalStateException with
     * MESSAGE.
     */
    fun checkWrite(root: File, account: String, path: String, method: String, body: JSONObject? = null) {
        if (method == "GET" || method == "HEAD") return
        val regex = Regex("^/api/v1/mapgo/projects/([0-9a-f]{64})(?:/|$|\\?)")
        val project = regex.find(path)?.groupValues?.get(1)
            ?: if (path in listOf("/api/v1/mapgo/active-project", "/api/v1/mapgo/location"))
                body?.optString("projectId") else null
        if (project == SOURCE) error(MESSAGE)
        if (project == TARGET && needs(root, account)) error(MESSAGE)
    }

    /**
     * Derives a fixed UUID from the account and the old photo id, so repeated runs map the same
     * photo to the same id. The NUL separators keep the account/old boundary unambiguous.
     */
    fun photoId(account: String, old: String): String {
        val digest = CollectionRules.sha256(
            "grid26-20261028\u0000$account\u0000$old".toByteArray())
        // Parses the first 32 hex characters of the digest into 16 bytes.
        val bytes = ByteArray(16) { digest.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Forces the version nibble to 4 and the variant bits to 10. For example, byte 6 = 0xab
        // becomes 0x4b, and byte 8 = 0xff becomes 0xbf.
        bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
        bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
        // The two getLong calls are evaluated left to right, taking bytes 0–7 as the high half and
        // 8–15 as the low half.
        val buffer = ByteBuffer.wrap(bytes)
        return UUID(buffer.long, buffer.long).toString()
    }

    /**
     * Null, JSON null and whitespace-only strings count as empty; false and 0 count as filled
     * because their toString is not blank.
     */
    fun nonempty(value: Any?) = value != null &&
        value != JSONObject.NULL &&
        value.toString().isNotBlank()

    /**
     * Produces the same key format as the entries in a mask's targetEdits, which protectSubmission
     * tests against.
     */
    fun fieldKey(form: String, row: String, field: String) =
        NumberComparison.key("field", form, row, field)

    /**
     * Lists readable reasons for what the server removed relative to baseline. A deleted flag
     * returns that single reason, and a null baseline returns nothing. Otherwise it reports
     * missing rows, fields that were filled locally but are empty on the server (labelled, or
     * "填写内容" if the field id is unknown), and photoIds absent from latest. distinct merges
     * repeats, such as two deleted rows of one form.
     */
    fun remoteRemovals(
        project: CollectionProject,
        baseline: JSONObject?,
        latest: JSONObject,
    ): List<String> {
        if (latest.optBoolean("deleted")) return listOf("主项目已回收该编号")
        if (baseline == null) return emptyList()
        val fields = mutableListOf<String>()
        project.configuration.forms.forEach { form ->
            NumberSnapshot.rows(baseline, form.id).forEach { local ->
                val server = NumberSnapshot.rows(latest, form.id)
                    .firstOrNull { it.getString("rowId") == local.getString("rowId") }
                if (server == null) {
                    fields += "主项目已删除${form.name}记录"
                } else local.getJSONObject("fields").keys().forEach { field ->
                    if (nonempty(local.getJSONObject("fields").opt(field)) &&
                        !nonempty(server.getJSONObject("fields").opt(field))) {
                        fields += "主项目已清空${form.name}的${
                            form.fields.firstOrNull { it.id == field }?.label ?: "填写内容"
                        }"
                    }
                }
            }
        }
        val remote = jsonRows(latest.optJSONArray("photos"))
        jsonRows(baseline.optJSONArray("photos"))
            .filter { old -> remote.none { it.getString("photoId") == old.getString("photoId") } }
            .forEach { fields += "主项目已删除${it.getString("category")}/${it.getString("fileName")}" }
        return fields.distinct()
    }

    /**
     * Holds lock throughout and calls guard before each stage, so the caller can abort. If it
     * aborts, the staged folder stays in draft-stage and never reaches review. The raw state is
     * backed up first; then the workbook and checked photos are staged and moved into
     * review/<number> in one step.
     */
    fun preserveHeldDraft(
        root: File,
        project: CollectionProject,
        number: String,
        state: JSONObject,
        reasons: List<String>,
        guard: () -> Unit,
        held: Boolean = true,
    ) {
        synchronized(lock) {
            guard()
            val base = directory(root, project.accountId)
            atomicSurveyFile(File(base, "draft-backup/${UUID.randomUUID()}.json"),
                state.toString(), guard)
            val preserved = File(base, "draft-stage/${UUID.randomUUID()}")
            preserved.mkdirs()
            state.optJSONObject("document")
                ?.let(SurveyDocument::read)
                ?.let { File(preserved, "${number}调查表.xlsx")
                    .writeBytes(CollectionWorkbook.bytes(project.configuration, number, it)) }
            // Photos are read and copied while holding CollectionPhotos.originLock.
            CollectionPhotos.originLock.withLock {
                origins(root).filter {
                    it.getString("accountId") == project.accountId &&
                        it.getString("projectId") == project.id &&
                        it.getString("number") == number
                }.forEach { origin ->
                    guard()
                    val category = origin.getString("category")
                    val name = origin.getString("fileName")
                    // Name and category are validated before they are joined into a path.
                    require(CollectionPhotoNames.safeFile(name) &&
                        category in CollectionRules.directories)
                    val old = "mapgo-collection-photos-v1/" +
                        "${CollectionRules.sha256(project.accountId.toByteArray())}/" +
                        "${project.directory}/$number/$category/$name"
                    val bytes = File(root, old).readBytes()
                    // A hash mismatch with the origin record aborts the whole preservation,
                    // leaving the staged folder unmoved.
                    if (CollectionRules.sha256(bytes) != origin.getString("sha256"))
                        error("本机照片已有变化，请完成照片操作后重试核对。")
                    val target = File(preserved, "$category/$name")
                    target.parentFile!!.mkdirs()
                    target.outputStream().use { output ->
                        output.write(bytes)
                        // Syncs each copy to disk before the folder move makes it visible.
                        output.fd.sync()
                    }
                }
            }
            val review = File(base, "review/$number")
            review.mkdirs()
            var index = 1
            // Picks the first free index: with 1 and 2 present, the new folder is 3.
            while (File(review, "接续期间本机资料$index").exists()) index += 1
            guard()
            // ATOMIC_MOVE throws when the move cannot be done atomically instead of falling back
            // to copying; both folders sit under base.
            Files.move(preserved.toPath(), File(review, "接续期间本机资料$index").toPath(),
                StandardCopyOption.ATOMIC_MOVE)
            val text = File(base, "review/待核对资料.txt")
            val reason = reasons.joinToString("；")
            val suffix = if (held) {
                "该编号接续已暂停，主项目删改保持，26原资料与接续期间本机新增资料已保留供核对。"
            } else {
                "主项目已有内容已保留，接续期间本机填写内容与照片另存供核对。"
            }
            // The first call seeds a header line. Each call then appends a blank line, the number,
            // the reasons joined with '；', and a suffix chosen by held.
            atomicSurveyFile(text,
                "${text.takeIf(File::isFile)?.readText() ?: "已切换至1–14网格，以下编号待项目负责人核对。\n"}\n$number\n$reason。$suffix\n",
                guard)
            val numbers = File(base, "review-numbers.json")
            val values = numbers.takeIf(File::isFile)
                ?.readText()
                ?.let(::JSONArray)
                ?: JSONArray()
            // Adds the number only once, so repeated holds keep the list free of duplicates.
            if ((0 until values.length()).none { values.getString(it) == number }) {
                values.put(number)
            }
            atomicSurveyFile(numbers, values.toString(), guard)
        }
    }

    /**
     * Each mask token is NUL-separated: parts[1] is the form, parts[2] the row and parts[3] the
     * field. single throws if the form or field id is not in the configuration. A value is
     * recorded only when both sides are non-empty and differ. Lines are built outside the lock;
     * only the file update runs under it.
     */
    fun recordProtectedValues(
        root: File,
        project: CollectionProject,
        number: String,
        before: JSONObject,
        after: JSONObject,
        mask: JSONObject,
    ) {
        val lines = mutableListOf<String>()
        val tokens = mask.getJSONArray("fields")
        (0 until tokens.length()).forEach { index ->
            val token = tokens.getString(index)
            val parts = token.split('\u0000')
            // Skips tokens that do not split into exactly four parts.
            if (parts.size != 4) return@forEach
            val form = project.configuration.forms.single { it.id == parts[1] }
            fun value(state: JSONObject) = NumberSnapshot.rows(state, form.id)
                .firstOrNull { it.getString("rowId") == parts[2] }
                ?.getJSONObject("fields")
                ?.optString(parts[3])
            val old = value(before)
            val now = value(after)
            // 主项目后续值与接续值都非空且不同时，逐字段记录双方数据。
            if (nonempty(old) && nonempty(now) && old != now) {
                lines += "$number · ${form.name} · ${
                    form.fields.single { it.id == parts[3] }.label
                }\n26网格接续值：$old\n主项目后续值：$now\n"
            }
        }
        // With no conflicts, neither the review text nor review-numbers.json is touched.
        if (lines.isEmpty()) return
        synchronized(lock) {
            val file = File(directory(root, project.accountId), "review/待核对资料.txt")
            var text = file.takeIf(File::isFile)?.readText()
                ?: "26网格资料已接续至1–14网格，以下编号待项目负责人核对，主项目已有内容保持。\n"
            // Skips lines already present in the text, so repeated calls do not duplicate entries.
            lines.forEach { line ->
                if (!text.contains(line)) {
                    text += "\n$line"
                }
            }
            atomicSurveyFile(file, text) {}
            val numbers = File(directory(root, project.accountId), "review-numbers.json")
            val values = numbers.takeIf(File::isFile)?.readText()
                ?.let(::JSONArray) ?: JSONArray()
            if ((0 until values.length()).none { values.getString(it) == number }) values.put(number)
            atomicSurveyFile(numbers, values.toString()) {}
        }
    }

    /**
     * Starts from a copy of local and merges every form in latest. Rows only on the server are
     * appended, rows only local stay, and non-empty server fields overwrite local ones unless
     * their fieldKey is in targetEdits. For example, local "x" vs server "y" gives "y", while
     * server "" keeps "x".
     */
    fun protectSubmission(
        project: CollectionProject,
        local: JSONObject,
        latest: JSONObject,
        mask: JSONObject,
    ): JSONObject {
        require(project.id == TARGET)
        // 主项目非空字段覆盖本地值，targetEdits 中的字段保留本地值。
        val targetEdits = mask.optJSONArray("targetEdits") ?: JSONArray()
        val protectedState = (0 until targetEdits.length()).map { targetEdits.getString(it) }.toSet()
        val current = copyJson(local)
        NumberSnapshot.forms(latest).keys().forEach { formId ->
            val rows = NumberSnapshot.rows(current, formId).toMutableList()
            NumberSnapshot.rows(latest, formId).forEach { remote ->
                val rowId = remote.getString("rowId")
                val row = rows.firstOrNull { it.getString("rowId") == rowId }
                    ?: copyJson(remote).also(rows::add)
                val fields = row.getJSONObject("fields")
                remote.getJSONObject("fields").keys().forEach { field ->
                    val value = remote.getJSONObject("fields").get(field)
                    if (nonempty(value)) {
                        if (fieldKey(formId, rowId, field) !in protectedState) {
                            fields.put(field, value)
                        }
                    }
                }
            }
            // Writes the merged row list back as that form's array in current.
            NumberSnapshot.forms(current).put(formId, JSONArray(rows))
        }
        // Server photos replace the local entry with the same id unless they are listed in
        // targetPhotos. A listed photo keeps the local entry, and the server copy is added only if
        // none exists. Photos in deletedPhotos are left exactly as they are locally.
        val reviewed = jsonRows(current.getJSONArray("photos")).toMutableList()
        val targetPhotos = mask.optJSONArray("targetPhotos") ?: JSONArray()
        val edits = (0 until targetPhotos.length()).map { targetPhotos.getString(it) }.toSet()
        val deletedPhotos = mask.optJSONArray("deletedPhotos") ?: JSONArray()
        val deleted = (0 until deletedPhotos.length()).map { deletedPhotos.getString(it) }.toSet()
        // deletedPhotos 中的照片跳过；不在 targetPhotos 中的照片以主项目版本替换本地版本。
        jsonRows(latest.getJSONArray("photos")).forEach { remote ->
            val photoId = remote.getString("photoId")
            if (photoId in deleted) {
                return@forEach
            }
            if (photoId !in edits) reviewed.removeAll { it.getString("photoId") == photoId }
            if (reviewed.none { it.getString("photoId") == photoId })
                reviewed += copyJson(remote)
        }
        // 同一分类下的照片文件名（不区分大小写）不可重复。
        val names = reviewed.map { "${it.getString("category")}\u0000${it.getString("fileName").lowercase()}" }
        // Keys are category plus the lower-cased file name, so "a.jpg" and "A.JPG" in one category
        // raise the error.
        if (names.distinct().size != reviewed.size) {
            error("主项目照片已有更新，重名照片已保留，请在采集列表核对照片名称后重试。")
        }
        // put returns current itself, so the merged object is returned with its photos array
        // replaced.
        return current.put("photos", JSONArray(reviewed))
    }
}
