/*
 * Copies one account's collection work from Grid26Once.SOURCE into Grid26Once.TARGET in a single
 * pass. The pass first backs up the source files, then records the held numbers in plan.json. It
 * then rewrites every source JSON record of four data areas into the target, replacing the
 * project, photo and record identifiers. Next it imports the source photos under new photo ids.
 * complete.json is written last. Every write goes through atomicSurveyFile or CollectionPhotos
 * with the caller's guard, so a guard that throws stops the pass before complete.json exists.
 */
package com.selterio.anyfield.mapgocollection

import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one-time switch of an account's collection work from Grid26Once.SOURCE to Grid26Once.TARGET.
 * The source stays as it was (hidden once complete.json is written), with a copy under backup/.
 */
internal object Grid26Switch {
    /**
     * The guard is run by each atomic write and by the photo store, so the caller can abort
     * between steps by throwing from it.
     */
    fun run(context: Context, repository: CollectionRepository, account: String, guard: () -> Unit) {
        val root = context.filesDir
        // Nothing is copied or written when Grid26Once.needs reports false for this account.
        if (!Grid26Once.needs(root, account)) return
        val target = repository.prepareGrid26Target()
        val base = Grid26Once.directory(root, account)
        // The SHA-256 of the account bytes names the per-account directories read below.
        val hash = CollectionRules.sha256(account.toByteArray())
        // sourceFiles is used twice: for the backup, and later to find a photo's bytes by path
        // suffix.
        val sourceFiles = Grid26Once.sourceFiles(root, account)
        // The review's share and the photo repair read the source as it was from backup/.
        (sourceFiles + File(root, "mapgo-collection-projects-v1/$hash/projects.json") +
            File(root, "mapgo-collection-photos-v1/photos.json")).filter(File::isFile)
            .forEach { it.copyTo(File(base, "backup/${it.relativeTo(root).path}"), true) }
        // Numbers with source work still open on the source server (or deleted there) are held, not moved.
        val held = File(root, "CollectionSync/$hash/${Grid26Once.SOURCE}").listFiles().orEmpty()
            .filter { it.extension == "json" }.map { JSONObject(it.readText()) }
            .filter { row -> row.optBoolean("deleteLocal") ||
                listOf("renamePreparing", "renamePending", "renamedTo", "recreation", "serverRecycleRequest").any(row::has) }
            .map { it.getString("number") }
        // plan.json is written before any Grid26Once.heldNumber call below.
        atomicSurveyFile(File(base, "plan.json"), JSONObject().put("heldNumbers", JSONArray(held)).toString(), guard)
        // Only origins of this account in the source project whose number is not held are
        // imported.
        val photos = Grid26Once.origins(root).filter {
            it.optString("accountId") == account && it.optString("projectId") == Grid26Once.SOURCE &&
                !Grid26Once.heldNumber(root, account, it.getString("number"))
        }
        // These are every JSON file under each of the four areas' source directory for this
        // account, at any depth.
        val files = listOf("Surveys", "CollectionSync", "CollectionMeasurementVisits", "CollectionTaskNumbers").flatMap { area ->
            File(root, "$area/$hash/${Grid26Once.SOURCE}").walkTopDown().filter { it.isFile && it.extension == "json" }.toList()
        }
        // The ids are the origin photo ids plus every 36-character lowercase-hex-and-dash value
        // written as "photoId":"…" in any of the files.
        val ids = photos.map { it.getString("photoId") }.toSet() + files.flatMap { file ->
            Regex("\"photoId\":\"([0-9a-f-]{36})\"").findAll(file.readText()).map { it.groupValues[1] }.toList()
        }
        // The replacements are plain text replaces over the whole file, so any occurrence changes,
        // wherever it sits in the JSON.
        files.forEach { file ->
            var text = file.readText().replace(Grid26Once.SOURCE, Grid26Once.TARGET)
            ids.forEach { text = text.replace(it, Grid26Once.photoId(account, it)) }
            // The number comes from "number", or from "ObjectNumber" when that is empty or absent;
            // getString throws when neither is present.
            val number = JSONObject(text).let { it.optString("number").ifEmpty { it.getString("ObjectNumber") } }
            if (Grid26Once.heldNumber(root, account, number)) return@forEach
            val json = JSONObject(text.replace(CollectionDataRules.recordId(Grid26Once.SOURCE, number),
                CollectionDataRules.recordId(Grid26Once.TARGET, number)))
            // The area is the first path segment under filesDir, e.g. "CollectionSync" for
            // CollectionSync/<hash>/<source>/x.json.
            val area = file.relativeTo(root).path.substringBefore('/')
            if (area == "CollectionMeasurementVisits") json.put("grid26Migrated", true)
            if (area == "CollectionSync") {
                // A body built for the source is never sent; the number only fills what the target leaves empty.
                json.remove("pending")
                val local = json.getJSONObject("localSnapshot")
                // grid26FillOnly.fields lists a Grid26Once.fieldKey for every non-empty field of
                // every row of every form in localSnapshot.
                json.put("grid26FillOnly", JSONObject().put("fields", JSONArray(NumberSnapshot.forms(local).keys().asSequence()
                    .flatMap { form -> NumberSnapshot.rows(local, form).flatMap { row ->
                        val fields = row.getJSONObject("fields")
                        fields.keys().asSequence().filter { Grid26Once.nonempty(fields.opt(it)) }
                            .map { Grid26Once.fieldKey(form, row.getString("rowId"), it) }.toList()
                    } }.toList())))
            }
            // The target file sits at the same relative path with the source id replaced by the
            // target id.
            atomicSurveyFile(File(root, file.relativeTo(root).path.replace(Grid26Once.SOURCE, Grid26Once.TARGET)),
                json.toString(), guard)
        }
        val store = CollectionPhotos(context, requireCurrent = guard)
        photos.forEach { origin ->
            val path = "/${origin.getString("number")}/${origin.getString("category")}/${origin.getString("fileName")}"
            // An origin with no backed-up file ending in /number/category/fileName is skipped.
            val file = sourceFiles.firstOrNull { it.path.endsWith(path) } ?: return@forEach
            store.importGrid26Photo(target, copyJson(origin).put("projectId", Grid26Once.TARGET)
                .put("photoId", Grid26Once.photoId(account, origin.getString("photoId"))), file.readBytes())
        }
        // complete.json is written only after every earlier step has finished without throwing.
        atomicSurveyFile(File(base, "complete.json"), JSONObject().put("accountId", account).put("source", Grid26Once.SOURCE)
            .put("target", Grid26Once.TARGET).put("completedAt", Instant.now().toString()).toString(), guard)
    }
}
