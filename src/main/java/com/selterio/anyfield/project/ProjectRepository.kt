/*
 * Persists survey projects as JSON entities in a file-backed ProjectEntityStore. Each public
 * method that writes does a read-modify-write under store.transactionLock: requireProject reads a
 * fresh SurveyProject, its answers JSONObject is changed in place, and writeProject stores the
 * whole entity. Answers are flat keys for page, section, record and field, plus record lists and
 * per-record revision counters. A record's counter is bumped whenever its answers or linked
 * spatial features change. New records are seeded with object numbers, sequence numbers and
 * remembered defaults. Deletion stages files, removes the entity, then clears related queues,
 * preferences and directories.
 */
package com.selterio.anyfield.project

import org.json.JSONObject
import android.content.Context
import android.util.Log
import com.selterio.anyfield.access.AppAccessDraftStore
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.data.FormDefaultMemoryStore
import com.selterio.anyfield.propertysurvey.domain.ObjectNumberRule
import com.selterio.anyfield.propertysurvey.domain.form.FormRuleEvaluator
import com.selterio.anyfield.template.FormDefaultIdentity
import com.selterio.anyfield.template.FormSection
import com.selterio.anyfield.template.GenericFormAdapter
import com.selterio.anyfield.template.InstalledTemplate
import com.selterio.anyfield.template.SectionCardinality
import com.selterio.anyfield.template.SurveyTemplate
import com.selterio.anyfield.template.TemplateParser
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray

/**
 * geometryJson is parsed into a nested object, so text that is not a JSON object makes the
 * JSONObject constructor throw JSONException.
 */
internal fun SpatialFeatureLink.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("mapPageId", mapPageId)
    .put("layerId", layerId)
    .put("surveyPageId", surveyPageId)
    .put("sectionId", sectionId)
    .put("recordRelationId", recordRelationId)
    .put("recordId", recordId)
    .put("geometryType", geometryType)
    .put("geometry", JSONObject(geometryJson))

/**
 * identityProvider is called each time a record is initialised or edits are remembered. It scopes
 * which remembered defaults are read and written.
 */
class ProjectRepository(
    context: Context,
    private val identityProvider: () -> String = { FormDefaultIdentity.current(context) }
) {
    private val appContext = context.applicationContext
    private val store = ProjectEntityStore(
        File(appContext.filesDir, "project-entities-v2")
    )
    // One-entry parse cache keyed by the raw runtime snapshot text. It is read and written only
    // from methods that already hold transactionLock.
    private var cachedTemplate: SurveyTemplate? = null
    private var cachedRuntimeText: String? = null

    // Runs under the same lock as delete. It passes ProjectDeletionStorage the ids still present
    // in the store, so staged files from an unfinished deletion can be resolved at the next
    // construction.
    init {
        synchronized(store.transactionLock) {
            ProjectDeletionStorage.recoverUncommitted(
                appContext.filesDir,
                store.list().map { it.getString("id") }
            )
        }
    }

    // The snapshot is re-parsed only when its text differs from the last one seen, so alternating
    // between projects with different snapshots parses on every switch.
    private fun templateFor(project: SurveyProject): SurveyTemplate {
        if (cachedRuntimeText != project.runtimeSnapshot) {
            cachedTemplate = TemplateParser.parse(project.runtimeSnapshot).definition
            cachedRuntimeText = project.runtimeSnapshot
        }
        return requireNotNull(cachedTemplate)
    }

    // Newest updatedAt first.
    fun list(): List<SurveyProject> = synchronized(store.transactionLock) {
        readAll().sortedByDescending(SurveyProject::updatedAt)
    }

    // synchronized is reentrant on the JVM, so find and requireProject can be called from other
    // locked methods without deadlock.
    fun find(id: String): SurveyProject? = synchronized(store.transactionLock) {
        store.read(id)?.let(::fromJson)
    }

    fun create(
        name: String,
        template: InstalledTemplate,
        collaborationEnabled: Boolean = false,
        localAccountId: String? = null
    ): SurveyProject = synchronized(store.transactionLock) {
        // Collaborative projects need a non-blank local account; local-only projects may pass
        // null.
        require(!collaborationEnabled || !localAccountId.isNullOrBlank()) {
            "创建协作项目需要账号身份"
        }
        val now = System.currentTimeMillis()
        // A name that is blank after trimming falls back to the template name. A template without
        // compiledRuntime fails in requireNotNull before anything is written.
        val project = SurveyProject(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifEmpty { template.definition.name },
            templateId = template.definition.id,
            templateVersion = template.definition.version,
            templateName = template.definition.name,
            templateAccess = template.definition.access.name.lowercase(),
            templateSha256 = template.contentSha256,
            templateSnapshot = template.rawJson,
            createdAt = now,
            updatedAt = now,
            answers = JSONObject(),
            spatialFeatures = JSONArray(),
            localAccountBinding = localAccountId,
            runtimeSnapshot = requireNotNull(template.compiledRuntime).rawJson,
            runtimeDigest = template.compiledRuntime!!.contentSha256,
            collaborationEnabled = collaborationEnabled
        )
        // Each single-cardinality section gets one record with the fixed id "primary", filled into
        // project.answers before the first write. Repeat sections start with no records.
        template.definition.pages.forEach { page ->
            page.sections.filter { it.cardinality == SectionCardinality.ONE }.forEach { section ->
                initializeRecord(project, template.definition, page.id, section, "primary")
            }
        }
        writeProject(project)
        project
    }

    fun importJoinedProject(
        cloudProject: JSONObject,
        accountId: String,
        preparedTemplate: InstalledTemplate? = null
    ): SurveyProject = synchronized(store.transactionLock) {
        // Import is idempotent per cloud id. An existing local copy is returned after the account
        // check, preparedTemplate is not needed, and nothing is written. The return leaves the
        // whole function, since synchronized is inline.
        val cloudId = cloudProject.getString("id")
        readAll().firstOrNull { it.cloudProjectId == cloudId }?.let { existing ->
            ProjectAccountBinding.requireAccount(existing, accountId)
            return existing
        }
        val snapshot = cloudProject.getJSONObject("templateSnapshot").toString()
        // A new import needs an already downloaded and verified template.
        val snapshotTemplate = preparedTemplate ?: throw IllegalArgumentException("请先下载并验证项目模板")
        // Template version, name and digest come from the cloud "template" declaration when it has
        // those keys, and otherwise from the prepared template.
        val declaration = cloudProject.optJSONObject("template") ?: JSONObject()
        val now = System.currentTimeMillis()
        // Owner resolution: a non-blank ownerAccountId wins. Otherwise, role "owner" makes the
        // joining accountId the owner; any other role leaves it null.
        val project = SurveyProject(
            id = UUID.randomUUID().toString(),
            name = cloudProject.optString("name", snapshotTemplate.definition.name),
            templateId = snapshotTemplate.definition.id,
            templateVersion = declaration.optString("version", snapshotTemplate.definition.version),
            templateName = declaration.optString("name", snapshotTemplate.definition.name),
            templateAccess = snapshotTemplate.definition.access.name.lowercase(),
            templateSha256 = declaration.optString("digest", snapshotTemplate.contentSha256),
            templateSnapshot = snapshotTemplate.rawJson,
            createdAt = now,
            updatedAt = now,
            answers = JSONObject(),
            spatialFeatures = JSONArray(),
            cloudProjectId = cloudId,
            cloudOwnerAccountId = cloudProject.optString("ownerAccountId")
                .takeIf { it.isNotBlank() }
                ?: cloudProject.optString("role").takeIf { it == "owner" }?.let { accountId },
            localAccountBinding = accountId.also {
                // This check runs while the constructor arguments are evaluated, so a blank
                // accountId throws before writeProject.
                require(it.isNotBlank()) { "加入项目需要账号身份" }
            },
            runtimeSnapshot = requireNotNull(snapshotTemplate.compiledRuntime).rawJson,
            runtimeDigest = snapshotTemplate.compiledRuntime!!.contentSha256,
            collaborationEnabled = true
        )
        // Unlike create, no primary records are seeded here; answers start empty.
        writeProject(project)
        return project
    }

    fun updateAnswer(
        projectId: String,
        pageId: String,
        sectionId: String,
        recordId: String,
        fieldId: String,
        value: String,
        editingIdentity: String? = null
    ) {
        synchronized(store.transactionLock) {
            // Wraps one edit in the batch path so it gets the same validation, revision bump and
            // default memory handling.
            updateAnswers(
                projectId,
                listOf(AnswerChange(pageId, sectionId, recordId, fieldId, value, editingIdentity))
            )
        }
    }

    // All changes are validated before any is applied, so one rejected change leaves the whole
    // batch unwritten. Changes whose field is not in the template skip the editability check and
    // are saved as given.
    fun updateAnswers(projectId: String, changes: List<AnswerChange>) {
        synchronized(store.transactionLock) {
            if (changes.isEmpty()) return
            val project = requireProject(projectId)
            val template = templateFor(project)
            val field = { change: AnswerChange ->
                template.pages.firstOrNull { it.id == change.pageId }
                    ?.sections?.firstOrNull { it.id == change.sectionId }
                    ?.fields?.firstOrNull { it.id == change.fieldId }
            }
            // Rule-generated fields may only be re-saved with their current value.
            changes.forEach { change ->
                val definition = field(change)
                // Example: a non-editable field stored as "A-001" accepts "A-001" again but throws
                // for "A-002".
                if (definition != null && !GenericFormAdapter.editable(definition) &&
                    project.answer(change.pageId, change.sectionId, change.recordId, change.fieldId) != change.value
                ) {
                    throw IllegalArgumentException("${definition.label}由规则自动生成，不能修改")
                }
            }
            changes.forEach { change ->
                project.answers.put(
                    project.answerKey(change.pageId, change.sectionId, change.recordId, change.fieldId),
                    change.value
                )
            }
            // Revisions rise once per distinct record, not per field. Three changes spread over
            // two records bump two counters by 1 each.
            changes.map { change ->
                Triple(change.pageId, change.sectionId, change.recordId)
            }.distinct().forEach { (pageId, sectionId, recordId) ->
                incrementRecordRevision(project.answers, pageId, sectionId, recordId)
            }
            // copy() is shallow, so the copy shares the answers object that was just mutated and
            // only gets a fresh updatedAt.
            writeProject(project.copy(updatedAt = System.currentTimeMillis()))
            // The answers are already written; a failure to remember defaults is logged and does
            // not undo the save.
            runCatching { rememberSuccessfulEdits(project, changes) }
                .onFailure { Log.e("FormDefaults", "Cannot update saved default memory", it) }
        }
    }

    // Appends a random UUID to the section's record list, seeds the new record, and returns its
    // id. single() throws unless the page and section ids each occur exactly once in the template.
    fun addRepeatRecord(projectId: String, pageId: String, sectionId: String): String =
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            val recordsKey = SurveyAnswerKey.records(pageId, sectionId)
            val records = project.answers.optJSONArray(recordsKey) ?: JSONArray()
            val recordId = UUID.randomUUID().toString()
            records.put(recordId)
            project.answers.put(recordsKey, records)
            val template = templateFor(project)
            val section = template.pages.single { it.id == pageId }.sections.single { it.id == sectionId }
            initializeRecord(project, template, pageId, section, recordId)
            writeProject(project.copy(updatedAt = System.currentTimeMillis()))
            recordId
        }

    // Reads the given snapshot without locking and drops blank entries.
    fun repeatRecordIds(project: SurveyProject, pageId: String, sectionId: String): List<String> {
        val records = project.answers.optJSONArray(SurveyAnswerKey.records(pageId, sectionId))
            ?: return emptyList()
        return (0 until records.length()).mapNotNull(records::optString).filter(String::isNotBlank)
    }

    // Fills a new record in a fixed order: object number, then recordNumber sequence fields, then
    // evaluator defaults that can see both. It only mutates project.answers, and the caller must
    // write the project afterwards.
    private fun initializeRecord(
        project: SurveyProject,
        template: SurveyTemplate,
        pageId: String,
        section: FormSection,
        recordId: String
    ) {
        val objectRule = template.objectDefinition
        val numberField = objectRule.numberField?.takeIf {
            it.pageId == pageId && it.sectionId == section.id
        }?.fieldId
        // The record being initialised is excluded so its own entry in the record list never
        // counts toward the next numbers.
        val existingRecordIds = repeatRecordIds(project, pageId, section.id).filterNot { it == recordId }
        // An object number is generated only when the template's number field lives in this exact
        // page and section and autoIncrement is on; otherwise it is "".
        val objectNumber = if (numberField != null && objectRule.autoIncrement) {
            ObjectNumberRule.next(
                objectRule.prefix,
                objectRule.digits,
                existingRecordIds.map { existingRecordId ->
                    project.answer(pageId, section.id, existingRecordId, numberField)
                }
            )
        } else ""
        if (numberField != null && objectNumber.isNotBlank()) {
            project.answers.put(project.answerKey(pageId, section.id, recordId, numberField), objectNumber)
        }
        // Each recordNumber field left unset gets the largest numeric value among the other
        // records plus one. Non-numeric values are ignored and the first record gets "1". For
        // existing "3", "7" and "x" the result is "8". addExact throws ArithmeticException instead
        // of wrapping at Long.MAX_VALUE.
        section.fields.filter { it.defaultSource == "recordNumber" }.forEach { sequenceField ->
            val key = project.answerKey(pageId, section.id, recordId, sequenceField.id)
            if (!project.answers.has(key)) {
                val maximum = existingRecordIds.mapNotNull { existingRecordId ->
                    project.answer(pageId, section.id, existingRecordId, sequenceField.id).toLongOrNull()
                }.maxOrNull() ?: 0L
                project.answers.put(key, Math.addExact(maximum, 1L).toString())
            }
        }
        // Values already present for this record, such as the numbers set above, are handed to the
        // evaluator as known values.
        val fields = GenericFormAdapter.spec(section).fields
        val known = fields.mapNotNull { field ->
            val key = project.answerKey(pageId, section.id, recordId, field.id)
            if (project.answers.has(key)) field.id to project.answers.getString(key) else null
        }.toMap()
        val identity = identityProvider()
        val defaultMemoryStore = FormDefaultMemoryStore(appContext)
        // The evaluator also receives the object number and today's date in ISO yyyy-MM-dd form.
        // Its fallback lambda looks up a remembered value scoped by project, template, page,
        // section, field and the current identity.
        val defaults = FormRuleEvaluator.initialValues(
            fields,
            known,
            objectNumber,
            LocalDate.now().toString()
        ) { field ->
            defaultMemoryStore.read(
                project.id,
                project.templateId,
                pageId,
                section.id,
                field,
                identity
            )
        }
        // Every returned pair is written, replacing any value already stored under that key.
        defaults.forEach { (fieldId, value) ->
            project.answers.put(project.answerKey(pageId, section.id, recordId, fieldId), value)
        }
    }

    // Stores values for "previous"-sourced fields, but only for changes whose editingIdentity
    // equals the current provider identity. Each remember call has its own runCatching, so one
    // failure does not stop the others.
    private fun rememberSuccessfulEdits(
        project: SurveyProject,
        changes: List<AnswerChange>
    ) {
        if (changes.all { it.editingIdentity == null }) return
        val identity = identityProvider()
        val template = templateFor(project)
        val defaultMemoryStore = FormDefaultMemoryStore(appContext)
        changes.asSequence()
            .filter { it.editingIdentity == identity }
            .forEach { change ->
            val field = template.pages.firstOrNull { it.id == change.pageId }
                ?.sections?.firstOrNull { it.id == change.sectionId }
                ?.fields?.firstOrNull { it.id == change.fieldId }
            if (field?.defaultSource == "previous") {
                runCatching {
                    defaultMemoryStore.remember(
                        project.id,
                        project.templateId,
                        change.pageId,
                        change.sectionId,
                        change.fieldId,
                        identity,
                        change.value
                    )
                }
            }
        }
    }

    // Stores a default only if the value still equals the saved answer. Answers and revisions are
    // left unchanged and nothing is written to the project store.
    fun confirmDefaultValue(
        projectId: String,
        pageId: String,
        sectionId: String,
        recordId: String,
        fieldId: String,
        value: String,
        editingIdentity: String
    ) {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            if (project.answer(pageId, sectionId, recordId, fieldId) == value) {
                runCatching {
                    rememberSuccessfulEdits(
                        project,
                        listOf(AnswerChange(pageId, sectionId, recordId, fieldId, value, editingIdentity))
                    )
                }.onFailure { Log.e("FormDefaults", "Cannot update confirmed default memory", it) }
            }
        }
    }

    fun removeRepeatRecord(projectId: String, pageId: String, sectionId: String, recordId: String) {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            val key = SurveyAnswerKey.records(pageId, sectionId)
            // No record list for this section means there is nothing to remove, so it returns
            // without writing.
            val records = project.answers.optJSONArray(key) ?: return
            val nextRecords = JSONArray().also { array ->
                (0 until records.length()).forEach { index ->
                    val id = records.optString(index)
                    // Blank entries are dropped along with the removed id.
                    if (id.isNotBlank() && id != recordId) array.put(id)
                }
            }
            project.answers.put(key, nextRecords)
            val prefix = "answer/$pageId/$sectionId/$recordId/"
            // Keys are collected into a list before removal so the answers object is not changed
            // while its key iterator is being walked.
            project.answers.keys().asSequence().filter { it.startsWith(prefix) }.toList()
                .forEach(project.answers::remove)
            project.answers.remove(SurveyAnswerKey.revision(pageId, sectionId, recordId))
            val nextFeatures = JSONArray()
            (0 until project.spatialFeatures.length()).forEach { index ->
                val feature = project.spatialFeatures.getJSONObject(index)
                // A feature is kept unless all three of page, section and record match the removed
                // record.
                if (feature.optString("surveyPageId") != pageId ||
                    feature.optString("sectionId") != sectionId ||
                    feature.optString("recordId") != recordId
                ) {
                    nextFeatures.put(feature)
                }
            }
            writeProject(
                project.copy(
                    updatedAt = System.currentTimeMillis(),
                    spatialFeatures = nextFeatures
                )
            )
        }
    }

    fun saveSpatialFeature(projectId: String, feature: SpatialFeatureLink) {
        synchronized(store.transactionLock) {
            // Type and geometry are validated before the project is read, so invalid input never
            // touches the store.
            require(feature.geometryType in setOf("point", "line", "polygon")) { "空间要素类型不受支持" }
            Wgs84Geometry.validate(feature.geometryType, feature.geometryJson)
            val project = requireProject(projectId)
            val array = JSONArray()
            var replaced = false
            var previous: JSONObject? = null
            // A feature with a matching id is replaced at its position, keeping the array order;
            // otherwise it is appended at the end.
            for (index in 0 until project.spatialFeatures.length()) {
                val existing = project.spatialFeatures.getJSONObject(index)
                if (existing.optString("id") == feature.id) {
                    array.put(feature.toJson())
                    replaced = true
                    previous = existing
                } else array.put(existing)
            }
            if (!replaced) array.put(feature.toJson())
            // A feature moved to another record also changes the record it left.
            previous?.takeIf {
                // Example: moving a feature from record r1 to r2 bumps r1 here and r2 below.
                // Re-saving it on r1 bumps only r1, once.
                it.optString("surveyPageId").isNotBlank() &&
                    it.optString("sectionId").isNotBlank() &&
                    (
                        it.optString("surveyPageId") != feature.surveyPageId ||
                            it.optString("sectionId") != feature.sectionId ||
                            it.optString("recordId") != feature.recordId
                        )
            }?.let { oldFeature ->
                incrementRecordRevision(
                    project.answers,
                    oldFeature.getString("surveyPageId"),
                    oldFeature.getString("sectionId"),
                    oldFeature.getString("recordId")
                )
            }
            // Features not linked to a page and section change no revision.
            if (feature.surveyPageId.isNotBlank() && feature.sectionId.isNotBlank()) {
                incrementRecordRevision(
                    project.answers,
                    feature.surveyPageId,
                    feature.sectionId,
                    feature.recordId
                )
            }
            writeProject(project.copy(updatedAt = System.currentTimeMillis(), spatialFeatures = array))
        }
    }

    fun removeSpatialFeature(projectId: String, featureId: String) {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            val array = JSONArray()
            var removed: JSONObject? = null
            for (index in 0 until project.spatialFeatures.length()) {
                val existing = project.spatialFeatures.getJSONObject(index)
                // Every entry with this id is dropped, and the last one found decides which record
                // is bumped.
                if (existing.optString("id") == featureId) removed = existing else array.put(existing)
            }
            val linkedFeature = requireNotNull(removed) { "空间要素不存在" }
            linkedFeature.takeIf { it.optString("surveyPageId").isNotBlank() &&
                it.optString("sectionId").isNotBlank()
            }?.let { oldFeature ->
                incrementRecordRevision(
                    project.answers,
                    oldFeature.getString("surveyPageId"),
                    oldFeature.getString("sectionId"),
                    oldFeature.getString("recordId")
                )
            }
            writeProject(project.copy(updatedAt = System.currentTimeMillis(), spatialFeatures = array))
        }
    }

    // Returns 0 for a missing project or a record that has never been bumped.
    fun recordRevision(projectId: String, pageId: String, sectionId: String, recordId: String): Long =
        synchronized(store.transactionLock) {
            find(projectId)?.answers?.optLong(SurveyAnswerKey.revision(pageId, sectionId, recordId), 0L) ?: 0L
        }

    fun bumpRecordRevision(projectId: String, pageId: String, sectionId: String, recordId: String) {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            incrementRecordRevision(project.answers, pageId, sectionId, recordId)
            writeProject(project.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    // Mutates the given answers only; the caller must write. A missing counter starts at 0, so the
    // first bump stores 1.
    private fun incrementRecordRevision(
        answers: JSONObject,
        pageId: String,
        sectionId: String,
        recordId: String
    ) {
        val key = SurveyAnswerKey.revision(pageId, sectionId, recordId)
        answers.put(key, answers.optLong(key, 0L) + 1L)
    }

    // The filtering of answers and features for the house is done by HouseSurveyDeletion.
    fun removeHouseAnswers(projectId: String, houseId: String) {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            writeProject(
                project.copy(
                    updatedAt = System.currentTimeMillis(),
                    answers = HouseSurveyDeletion.answers(project.answers, houseId),
                    spatialFeatures = HouseSurveyDeletion.features(project.spatialFeatures, houseId)
                )
            )
        }
    }

    // Stores the trimmed name; a name that is blank after trimming is rejected.
    fun rename(projectId: String, name: String): SurveyProject = synchronized(store.transactionLock) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "项目名称不能为空" }
        requireProject(projectId).copy(name = trimmed, updatedAt = System.currentTimeMillis())
            .also(::writeProject)
    }

    fun delete(projectId: String): SurveyProject {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            // Project files are staged first so they can be restored if the entity delete fails.
            val staged = ProjectDeletionStorage.stage(appContext.filesDir, projectId)
            try {
                // If deleting the entity fails, the staged files are put back and the original
                // error is rethrown, so the project stays whole.
                store.delete(projectId)
            } catch (exception: Throwable) {
                ProjectDeletionStorage.restore(staged)
                throw exception
            }
            ProjectWriteQueue.forgetProject(projectId)
            HouseProgressSync.forgetProject(appContext, projectId)
            AppAccessDraftStore(File(appContext.noBackupFilesDir, "app-access-drafts-v1"))
                .removeProject(projectId)
            // Default keys are prefixed with the id length and the id; for id "abc" the prefix is
            // "3:abc|".
            removePreferenceKeys("survey-defaults-v1", "${projectId.length}:$projectId|")
            FormDefaultMemoryStore(appContext).removeProject(projectId)
            project.cloudProjectId?.let { cloudProjectId ->
                removePreferenceKeys("anyfield-uploaded-assets-v1", "$cloudProjectId|")
                removePreferenceKeys("anyfield-snapshot-baselines-v1", "$cloudProjectId|")
                removePreferenceKeys("anyfield-generic-baselines-v1", "$cloudProjectId|")
                removePreferenceKeys("anyfield-generic-ack-v1", "$cloudProjectId|")
            }
            // It is given the ids of the projects that remain, read after the entity was removed.
            ProjectDeletionStorage.finish(
                appContext.filesDir,
                appContext.getExternalFilesDir("exports") ?: File(appContext.filesDir, "exports"),
                File(appContext.filesDir, "anyfield-cloud-pending"),
                projectId,
                list().map(SurveyProject::id),
                staged
            )
            // The lowercase hex SHA-256 of the project id names both the sync-error key prefix and
            // the pending directory.
            val projectHash = MessageDigest.getInstance("SHA-256")
                .digest(projectId.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            removePreferenceKeys("anyfield-generic-sync-errors-v1", "$projectHash|")
            val pendingRoot = File(appContext.filesDir, "anyfield-generic-pending").canonicalFile
            // Only delete a directory that resolves directly inside the pending root.
            File(pendingRoot, projectHash).canonicalFile.run {
                // canonicalFile resolves ".." and symbolic links, so this compares the real parent
                // against the real root.
                require(parentFile == pendingRoot) { "调查记录待传目录不安全" }
                deleteRecursively()
            }
            return project
        }
    }

    // Binding is one-way: an existing cloud id can only be re-confirmed, and an existing local
    // account binding is kept over a new one. When nothing would change, the stored project is
    // returned without a write.
    fun bindCloudProject(
        projectId: String,
        cloudProjectId: String,
        ownerAccountId: String?,
        localAccountId: String? = null
    ): SurveyProject {
        synchronized(store.transactionLock) {
            val project = requireProject(projectId)
            localAccountId?.let { ProjectAccountBinding.requireAccount(project, it) }
            require(project.cloudProjectId == null || project.cloudProjectId == cloudProjectId) {
                "本机项目不能改绑其他云端项目"
            }
            val nextLocalAccount = project.localAccountBinding ?: localAccountId
            if (
                project.cloudProjectId == cloudProjectId &&
                    project.cloudOwnerAccountId == ownerAccountId &&
                    project.localAccountBinding == nextLocalAccount
            ) {
                return project
            }
            return project.copy(
                cloudProjectId = cloudProjectId,
                cloudOwnerAccountId = ownerAccountId,
                localAccountBinding = nextLocalAccount,
                updatedAt = System.currentTimeMillis()
            ).also(::writeProject)
        }
    }

    // Holds no lock itself; each caller already holds transactionLock.
    private fun readAll(): List<SurveyProject> = store.list().map(::fromJson)

    // Re-reads from the store on every call, so each mutation starts from the persisted state.
    private fun requireProject(id: String): SurveyProject =
        find(id) ?: throw IllegalArgumentException("项目不存在")

    private fun writeProject(project: SurveyProject) {
        store.put(toJson(project))
    }

    // apply() on SharedPreferences commits in memory at once and writes to disk asynchronously.
    private fun removePreferenceKeys(preferenceName: String, prefix: String) {
        val preferences = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        val keys = preferences.all.keys.filter { it.startsWith(prefix) }
        if (keys.isEmpty()) return
        preferences.edit().apply {
            keys.forEach(::remove)
            apply()
        }
    }

    // With org.json on Android, putting a null value removes the key, so unbound cloud fields are
    // simply absent. fromJson turns them back into null.
    private fun toJson(project: SurveyProject): JSONObject = JSONObject()
        .put("id", project.id)
        .put("name", project.name)
        .put("templateId", project.templateId)
        .put("templateVersion", project.templateVersion)
        .put("templateName", project.templateName)
        .put("templateAccess", project.templateAccess)
        .put("templateSha256", project.templateSha256)
        .put("templateSnapshot", project.templateSnapshot)
        .put("collaborationEnabled", project.collaborationEnabled)
        .put("runtimeSnapshot", project.runtimeSnapshot)
        .put("runtimeDigest", project.runtimeDigest)
        .put("createdAt", project.createdAt)
        .put("updatedAt", project.updatedAt)
        .put("answers", project.answers)
        .put("spatialFeatures", project.spatialFeatures)
        .put("cloudProjectId", project.cloudProjectId)
        .put("cloudOwnerAccountId", project.cloudOwnerAccountId)
        .put("localAccountBinding", project.localAccountBinding)

    // Entities without templateAccess read as "free", without collaborationEnabled as false, and
    // without answers or spatialFeatures as empty containers. Blank cloud and account fields
    // become null.
    private fun fromJson(value: JSONObject): SurveyProject = SurveyProject(
        id = value.getString("id"),
        name = value.getString("name"),
        templateId = value.getString("templateId"),
        templateVersion = value.getString("templateVersion"),
        templateName = value.getString("templateName"),
        templateAccess = value.optString("templateAccess", "free"),
        templateSha256 = value.getString("templateSha256"),
        templateSnapshot = value.getString("templateSnapshot"),
        runtimeSnapshot = value.getString("runtimeSnapshot"),
        runtimeDigest = value.getString("runtimeDigest"),
        collaborationEnabled = value.optBoolean("collaborationEnabled", false),
        createdAt = value.getLong("createdAt"),
        updatedAt = value.getLong("updatedAt"),
        answers = value.optJSONObject("answers") ?: JSONObject(),
        spatialFeatures = value.optJSONArray("spatialFeatures") ?: JSONArray(),
        cloudProjectId = value.optString("cloudProjectId").takeIf(String::isNotBlank),
        cloudOwnerAccountId = value.optString("cloudOwnerAccountId").takeIf(String::isNotBlank),
        localAccountBinding = value.optString("localAccountBinding").takeIf(String::isNotBlank)
    )

}
