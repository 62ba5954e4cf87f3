/*
 * Compares a baseline, a local and a latest server snapshot of one number three ways and merges
 * them. compare walks form rows, fields and photos and emits an Item for each difference, grouped
 * as local, server or conflict, with a default side taken from edit times. resolve replays those
 * items onto a copy of the latest snapshot, using the user's selections for conflicts, and checks
 * that other owners' photos survive unchanged. renumber then gives new rows free record numbers
 * and new photos free file names. Any rule violation throws with a user-facing message.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Deep copy made by serializing and reparsing, so edits to the copy never reach the source.
 */
fun copyJson(value: JSONObject): JSONObject = JSONObject(value.toString())
/**
 * A null array yields an empty list, and every element must be a JSONObject or getJSONObject
 * throws. The returned objects are the array's own, so changes to them show up in the array.
 */
fun jsonRows(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

/** The extension form of [copyJson] that most callers use. */
@JvmName("copyJsonReceiver")
fun JSONObject.copyJson(): JSONObject = copyJson(this)

/** The extension form of [jsonRows] that most callers use. */
@JvmName("jsonRowsReceiver")
fun JSONArray?.jsonRows(): List<JSONObject> = jsonRows(this)

object NumberComparison {
    // One differing value. mine and server are raw JSON values, or null when absent; group is
    // local, server or conflict; defaultMine says which side a conflict takes when the user picks
    // none.
    data class Item(
        val key: String,
        val target: JSONObject,
        val mine: Any?,
        val server: Any?,
        val group: String,
        val defaultMine: Boolean
    )

    data class Plan(
        val baseline: JSONObject?,
        val local: JSONObject,
        val latest: JSONObject,
        val items: List<Item>
    )

    data class Resolved(
        val snapshot: JSONObject,
        val choices: JSONArray,
        val renames: List<String>
    )

    // Joins the four parts with NUL so that ids containing ordinary separators cannot collide.
    // Unused parts stay empty, so key("row", "f1", "r1") ends with a NUL followed by an empty
    // field part.
    fun key(kind: String, form: String = "", row: String = "", field: String = ""): String =
        listOf(kind, form, row, field).joinToString("\u0000")

    fun compare(
        baseline: JSONObject?,
        local: JSONObject,
        latest: JSONObject,
        times: JSONObject
    ): Plan {
        val items = mutableListOf<Item>()
        /**
         * The latest snapshot's submission time. A missing or unparsable value falls back to
         * EPOCH, and so does a missing submitted object, because parsing null throws inside
         * runCatching.
         */
        val othersAt = runCatching { Instant.parse(latest.optJSONObject("submitted")?.optString("at")) }
            .getOrDefault(Instant.EPOCH)

        fun compareItem(
            kind: String,
            form: String,
            row: String,
            field: String,
            base: Any?,
            mine: Any?,
            server: Any?,
            same: (Any?, Any?) -> Boolean = NumberSnapshot::same
        ) {
            if (same(mine, server)) return
            val item = key(kind, form, row, field)
            // Without a baseline both sides count as changed.
            val mineChanged = baseline == null || !same(mine, base)
            val serverChanged = baseline == null || !same(server, base)
            if (!mineChanged && !serverChanged) return
            // For example, base 1, mine 2, server 1 gives local; base 1, mine 2, server 3 gives
            // conflict. With no baseline, every difference is a conflict.
            val group = when {
                mineChanged && serverChanged -> "conflict"
                mineChanged -> "local"
                else -> "server"
            }
            // Field edit time, falling back to the row's edit time.
            val changed = runCatching { Instant.parse(times.optString(item, times.optString(key("row", form, row)))) }
                .getOrDefault(Instant.EPOCH)
            val target = JSONObject().put("kind", kind)
            if (kind == "photo") target.put("photoId", row) else target.put("formId", form).put("rowId", row)
            if (kind == "field") target.put("fieldId", field)
            // defaultMine is true only when the local edit time is strictly after the server's
            // submission, so when both are EPOCH the server side is the default.
            items += Item(item, target, mine, server, group, changed > othersAt)
        }

        /**
         * Rows are keyed by rowId; if a rowId repeats, associateBy keeps the last row.
         */
        fun rows(snapshot: JSONObject?, form: String): Map<String, JSONObject> =
            snapshot?.let { NumberSnapshot.rows(it, form) }.orEmpty().associateBy { it.getString("rowId") }

        fun photos(snapshot: JSONObject?): Map<String, JSONObject> =
            snapshot?.optJSONArray("photos").jsonRows().associateBy { it.getString("photoId") }

        (NumberSnapshot.forms(local).keys().asSequence() + NumberSnapshot.forms(latest).keys().asSequence() +
                (baseline?.let { NumberSnapshot.forms(it).keys().asSequence() } ?: emptySequence())).toSet()
            .forEach { form ->
                val base = rows(baseline, form)
                // Every form, and every row of it, present in any of the three snapshots is
                // visited, so additions and deletions on either side are found.
                val mine = rows(local, form)
                val server = rows(latest, form)
                (base.keys + mine.keys + server.keys).forEach { row ->
                    if (mine[row] == null || server[row] == null) {
                        // A row missing on either side is compared as a whole, so an added or
                        // deleted row yields one row item instead of per-field items.
                        compareItem("row", form, row, "", base[row], mine[row], server[row])
                        return@forEach
                    }
                    // Field ids are united across the three sides; a field absent on one side
                    // reads as null through opt.
                    val baseFields = base[row]?.getJSONObject("fields")
                    val mineFields = mine.getValue(row).getJSONObject("fields")
                    val serverFields = server.getValue(row).getJSONObject("fields")
                    (baseFields?.keys()?.asSequence().orEmpty() + mineFields.keys().asSequence() +
                            serverFields.keys().asSequence()).toSet().forEach { field ->
                        compareItem(
                            "field", form, row, field,
                            baseFields?.opt(field), mineFields.opt(field), serverFields.opt(field)
                        )
                    }
                }
            }

        /**
         * Photos are compared only through photoValue, so properties outside it never create
         * items.
         */
        val basePhotos = photos(baseline)
        val minePhotos = photos(local)
        val serverPhotos = photos(latest)
        (basePhotos.keys + minePhotos.keys + serverPhotos.keys).forEach { photo ->
            compareItem(
                "photo", "", photo, "", basePhotos[photo], minePhotos[photo], serverPhotos[photo]
            ) { left, right ->
                NumberSnapshot.same(
                    (left as? JSONObject)?.let(NumberSnapshot::photoValue),
                    (right as? JSONObject)?.let(NumberSnapshot::photoValue)
                )
            }
        }
        /**
         * local and latest are copied so that later edits to the inputs do not alter the plan;
         * baseline is kept by reference.
         */
        return Plan(baseline, local.copyJson(), latest.copyJson(), items)
    }

    // Starts from a copy of latest and replays every item. Local items take mine, server items
    // take server, and conflicts take the user's selection by key, else defaultMine. Only
    // conflicts are recorded in choices, together with the side that was kept.
    fun resolve(
        plan: Plan,
        selected: Map<String, Boolean>,
        project: CollectionProject
    ): Resolved {
        val out = plan.latest.copyJson()
        val choices = JSONArray()
        plan.items.forEach { item ->
            val mine = when (item.group) {
                "local" -> true
                "server" -> false
                else -> selected[item.key] ?: item.defaultMine
            }
            val value = if (mine) item.mine else item.server
            val target = item.target
            val kind = target.getString("kind")
            if (item.group == "conflict") {
                choices.put(JSONObject().put("target", target).put("kept", if (mine) "mine" else "server"))
            }
            // A photo or row is removed by id and re-added only when the chosen value is an
            // object, so choosing an absent side deletes it.
            if (kind == "photo") {
                val photos = out.optJSONArray("photos").jsonRows().filterNot {
                    it.getString("photoId") == target.getString("photoId")
                }.toMutableList()
                (value as? JSONObject)?.let(photos::add)
                out.put("photos", JSONArray(photos))
                return@forEach
            }
            val form = target.getString("formId")
            val row = target.getString("rowId")
            val rows = NumberSnapshot.rows(out, form).toMutableList()
            if (kind == "row") {
                rows.removeAll { it.getString("rowId") == row }
                (value as? JSONObject)?.let(rows::add)
            } else {
                val found = rows.firstOrNull { it.getString("rowId") == row }
                // Setting a field on a row missing from out creates a bare row to hold it. A null
                // or JSON null value removes the field instead.
                val record = found ?: JSONObject().put("rowId", row).put("fields", JSONObject()).also(rows::add)
                if (value != null && value != JSONObject.NULL) {
                    record.getJSONObject("fields").put(target.getString("fieldId"), value)
                } else {
                    record.getJSONObject("fields").remove(target.getString("fieldId"))
                }
            }
            // The edited row list is written back under the form in out, replacing the previous
            // array.
            NumberSnapshot.forms(out).put(form, JSONArray(rows))
        }
        // Photos owned by others must come out unchanged.
        val server = plan.latest
        val serverOthers = server.optJSONArray("photos").jsonRows()
            .filterNot { it.optJSONObject("owner")?.optBoolean("mine") == true }
        // Every server photo not marked mine must appear exactly once in out with an equal
        // photoValue. A missing, duplicated or altered one makes check throw.
        serverOthers.forEach { photo ->
            val outPhoto = out.optJSONArray("photos").jsonRows().singleOrNull {
                it.getString("photoId") == photo.getString("photoId")
            }
            check(outPhoto != null &&
                NumberSnapshot.same(NumberSnapshot.photoValue(photo), NumberSnapshot.photoValue(outPhoto))
            ) { "他人照片只能查看，请由内业处理。" }
        }
        return Resolved(out, choices, renumber(out, plan, project))
    }

    // Returns readable rename lines and edits out's photos in place, since jsonRows yields the
    // array's own objects. Only forms with many rows and a non-blank number field take part in
    // record renumbering.
    private fun renumber(
        out: JSONObject,
        plan: Plan,
        project: CollectionProject
    ): MutableList<String> {
        val renames = mutableListOf<String>()
        // Numbers are compared by the identity AttachmentPhotoRules derives from them, falling
        // back to the raw value when it derives none, so two numbers mapping to the same identity
        // count as taken.
        fun renumberIdentity(form: SurveyForm, value: String): String {
            val fields = mutableMapOf(form.numberField to value)
            return AttachmentPhotoRules.number(form, SurveyRecord(values = fields)) ?: value
        }

        val outPhotos = out.optJSONArray("photos").jsonRows()
        val basePhotoIds = plan.baseline?.optJSONArray("photos").jsonRows()
            .map { it.getString("photoId") }.toSet()
        val latestPhotoIds = plan.latest.optJSONArray("photos").jsonRows()
            .map { it.getString("photoId") }.toSet()
        project.configuration.forms
            .filter { it.cardinality == "many" && it.numberField.isNotBlank() }
            .forEach { form ->
                val baseRows = plan.baseline?.let { NumberSnapshot.rows(it, form.id) }.orEmpty()
                val baseNumbers = baseRows.map { it.getString("rowId") }.toSet()
                val latestRows = NumberSnapshot.rows(plan.latest, form.id).associateBy { it.getString("rowId") }
                val outRows = NumberSnapshot.rows(out, form.id)
                // Numbers of rows already known keep their place; new rows must avoid them.
                val used = outRows
                    .filter { it.getString("rowId") in baseNumbers || it.getString("rowId") in latestRows }
                    .map { renumberIdentity(form, it.getJSONObject("fields").optString(form.numberField)) }.toMutableSet()
                outRows.forEach { row ->
                    val rowId = row.getString("rowId")
                    val fields = row.getJSONObject("fields")
                    val number = fields.optString(form.numberField)
                    // A row with a photo explicitly owned by someone else must keep the number
                    // latest holds for it. A row absent from latest fails this check, because its
                    // number there is null.
                    outPhotos.firstOrNull {
                        it.optString("rowId") == rowId && it.optJSONObject("owner")?.optBoolean("mine") == false
                    }?.let {
                        val baseNumber = latestRows[rowId]?.getJSONObject("fields")?.optString(form.numberField)
                        check(baseNumber == number) { "该记录含他人照片，记录编号请由内业处理。" }
                    }
                    if (rowId in baseNumbers || rowId in latestRows) {
                        return@forEach
                    }
                    // A new row whose identity is still free keeps its number and claims it, so
                    // later new rows avoid it.
                    if (renumberIdentity(form, number) !in used) {
                        used += renumberIdentity(form, number)
                        return@forEach
                    }
                    // Otherwise the digits after the prefix are incremented until the identity is
                    // free, padded to their original width. For example, prefix P with P007 taken
                    // tries P008, and P099 becomes P100 because padding never shortens.
                    // Non-numeric digits fail, and overflow throws from addExact.
                    val digits = number.removePrefix(form.numberPrefix)
                    var value = digits.toIntOrNull() ?: error("记录编号无效，请填写正整数编号。")
                    var candidate: String
                    do {
                        value = Math.addExact(value, 1)
                        candidate = form.numberPrefix + value.toString().padStart(digits.length, '0')
                    } while (renumberIdentity(form, candidate) in used)
                    fields.put(form.numberField, candidate)
                    val oldNumber = AttachmentPhotoRules.number(
                        form,
                        SurveyRecord(values = mutableMapOf(form.numberField to number))
                    )
                    val newNumber = AttachmentPhotoRules.number(
                        form,
                        SurveyRecord(values = mutableMapOf(form.numberField to candidate))
                    )
                    // Every photo of a renumbered row must be new and named for the old number;
                    // each one is then renamed to the new number.
                    outPhotos.filter { it.optString("rowId") == rowId }.forEach { photo ->
                        check(photo.isNewPhoto(basePhotoIds, latestPhotoIds)) {
                            "该记录含他人或已有照片，记录编号请由内业处理。"
                        }
                        val fileName = photo.getString("fileName")
                        check(oldNumber != null && newNumber != null &&
                            AttachmentPhotoRules.parse(fileName)?.number == oldNumber
                        ) { "${form.name}的${fileName}与记录编号不符，请先核对照片名称。" }
                        photo.put("fileName", AttachmentPhotoRules.renumber(fileName, newNumber))
                    }
                    renames += "${form.name} $number → $candidate"
                    used += renumberIdentity(form, candidate)
                }
            }
        // Names of photos that are not new stay fixed and are grouped by category. New photos are
        // then given names unique within their category.
        val othersByCategory = outPhotos.filterNot { it.isNewPhoto(basePhotoIds, latestPhotoIds) }
            .groupBy { it.getString("category") }.mapValues {
                it.value.map { photo -> photo.getString("fileName") }.toMutableSet()
            }.toMutableMap()
        outPhotos.filter { it.isNewPhoto(basePhotoIds, latestPhotoIds) }.forEach { photo ->
            val category = photo.getString("category")
            val fileName = photo.getString("fileName")
            // singleOrNull gives no form when no form, or more than one form, uses the category.
            val form = project.configuration.forms.singleOrNull { it.photoCategory == category }
            val used = othersByCategory.getOrPut(category) { mutableSetOf() }
            // Outside a form, a clashing name must also avoid every name in its category.
            val findingSpace = if (form == null &&
                used.any { it.equals(fileName, ignoreCase = true) }
            ) {
                outPhotos.filter { it.getString("category") == category }.map { it.getString("fileName") }
            } else {
                emptyList()
            }
            // unique is told whether a form governs the category. Each chosen name is added to
            // that category's set, so later new photos avoid it too.
            val finalName = CollectionPhotoNames.unique(fileName, form != null, used + findingSpace)
            if (finalName != fileName) {
                photo.put("fileName", finalName)
                renames += "$category/$fileName → $finalName"
            }
            used += finalName
        }
        return renames
    }

    // A photo is new only when it has an owner marked mine and its id is absent from both baseline
    // and latest; a photo without an owner never counts as new.
    private fun JSONObject.isNewPhoto(baseIds: Set<String>, latestIds: Set<String>): Boolean {
        val owner = optJSONObject("owner") ?: return false
        return owner.optBoolean("mine") && getString("photoId") !in baseIds && getString("photoId") !in latestIds
    }
}
