/*
 * Stores one project's house survey drafts as JSON files in app-private storage and derives export
 * artifacts from them into an exports directory: working packages, DXF drawings and numbered
 * result versions. Changes to model files, the project index and deletion tombstones happen under
 * one lock that is shared with ProjectStorageLifecycle. Both save and persistSnapshot call
 * validateSnapshotTarget and then writeSnapshot, which writes model.json atomically, rewrites
 * project.json and refreshes the derived photo directory. Derived files are written to the cache,
 * hashed with SHA-256 and moved into place by commitFile, and only while objectExists still
 * confirms the house and its record. ProjectWriteQueue holds pending drafts, and loadOrCreate and
 * addPhotoIfObjectExists prefer these over the copy on disk when the record matches.
 */
package com.selterio.anyfield.propertysurvey.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.domain.SurveyDefaultsPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyReadOnlyPolicy
import com.selterio.anyfield.propertysurvey.domain.SurveyRecordVariantPolicy
import com.selterio.anyfield.propertysurvey.geometry.BusinessMarkerDxfWriter
import com.selterio.anyfield.propertysurvey.geometry.DraftDeletionPolicy
import com.selterio.anyfield.propertysurvey.geometry.DxfWriter
import com.selterio.anyfield.propertysurvey.geometry.ResultDxfWriter
import com.selterio.anyfield.propertysurvey.geometry.SolveRecordPolicy
import com.selterio.anyfield.propertysurvey.model.ArtifactRecord
import com.selterio.anyfield.propertysurvey.model.AttachmentRow
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SurveyPhoto
import com.selterio.anyfield.propertysurvey.model.TemplateField
import com.selterio.anyfield.propertysurvey.ui.BusinessMarkerPolicy
import com.selterio.anyfield.propertysurvey.ui.SurveyPhotoPolicy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves one projectId; callers can pass another identityProvider to change the
 * identity under which remembered field defaults are read and written.
 */
class DraftRepository(
    private val context: Context,
    private val projectId: String,
    private val projectName: String,
    private val runtime: ProjectRuntimeBundle,
    private val identityProvider: () -> String = { FormDefaultMemoryStore.anonymousIdentity(context) }
) {
    // Every path this class touches in private storage hangs below this directory, which is named
    // from the sanitized project id.
    private val root = File(context.filesDir, "projects/${sanitizeHouseId(projectId)}")
    private val houses = File(root, "houses")
    private val indexFile = File(root, "project.json")
    // Holds the record ids deleted through this instance; validateSnapshotTarget checks it
    // together with the on-disk tombstones.
    private val deletedRecordIds = mutableSetOf<String>()
    private val portablePhotos = PortablePhotoDirectory()
    // The runtime template is parsed at first use, so a parse failure shows up in the first method
    // that needs photo categories or section ids.
    private val portablePhotoTemplate by lazy { TemplateLoader.parse(runtime.runtimeText()) }

    // Construction fails for a project already marked deleted, so no new directories are created
    // for it.
    init {
        synchronized(storageLock) {
            if (ProjectStorageLifecycle.isDeleted(context.filesDir, projectId)) {
                error("原项目已删除，不能重新创建旧资料")
            }
            // The mkdirs result is checked, so an instance never exists without its houses
            // directory.
            check(houses.isDirectory || houses.mkdirs()) { "" }
            val recoveredExports = exportsDirectory()
            // Finishes or undoes deletions that were interrupted part way; for each recovered
            // house, a queued draft of the same record is dropped so it cannot be saved back.
            HouseDeletionStorage.recoverInterrupted(context.filesDir, recoveredExports, projectId)
                .forEach { (recoveredHouseId, recordId) ->
                    val pending = ProjectWriteQueue.pending(projectId, recoveredHouseId)
                    if (pending?.surveyRecordId == recordId) {
                        ProjectWriteQueue.forgetHouse(projectId, recoveredHouseId)
                    }
                }
        }
    }

    // Only directories that contain a model.json count as houses, so a half-created or staged
    // directory is never listed; the result is sorted by name and is empty when the houses
    // directory cannot be listed.
    fun listHouseIds(): List<String> = houses.listFiles()
        ?.filter { it.isDirectory && File(it, "model.json").isFile }
        ?.map { it.name }
        ?.sorted()
        .orEmpty()

    // Returns null when project.json is missing or unreadable, or when the recorded id no longer
    // names a listed house.
    fun activeHouseId(): String? = runCatching {
        JSONObject(indexFile.readText()).optString("activeHouseId").takeIf { it in listHouseIds() }
    }.getOrNull()

    // Ids that are not listed are ignored without an error.
    fun setActiveHouse(houseId: String) {
        synchronized(storageLock) {
            if (houseId in listHouseIds()) saveIndex(houseId)
        }
    }

    // Picks the successor house before staging, writes the tombstone and then the index, and rolls
    // the staged house back if either write fails; cleanup of staged data and exports runs only
    // after both writes succeed. Returns the successor id, or null.
    fun deleteHouse(houseId: String): String? = synchronized(storageLock) {
        val existingHouseIds = listHouseIds()
        require(houseId in existingHouseIds) { "房屋已不存在" }
        // The successor is chosen from the list that still contains the house being deleted, with
        // the current active house taken into account.
        val nextHouseId = HouseDeletionStorage.nextHouseId(existingHouseIds, houseId, activeHouseId())
        val staged = HouseDeletionStorage.stage(context.filesDir, projectId, houseId)
        val recordId = staged.model.getString("surveyRecordId")
        val tombstone = deletedRecordFile(recordId)
        runCatching {
            val parent = requireNotNull(tombstone.parentFile)
            check(parent.isDirectory || parent.mkdirs()) { "" }
            atomicWrite(tombstone, "deleted".toByteArray())
            saveIndex(nextHouseId ?: "")
        }.onFailure {
            // Roll the staged house back when the tombstone or index cannot be written.
            tombstone.delete()
            HouseDeletionStorage.restore(staged)
            throw it
        }
        // After success, the in-memory set and the write queue stop this record from being saved
        // again through this instance.
        deletedRecordIds += recordId
        ProjectWriteQueue.forgetHouse(projectId, houseId)
        HouseDeletionStorage.finish(context.filesDir, exportsDirectory(), staged)
        nextHouseId
    }

    // True only when the most recent loadOrCreate moved a draft from disk to a new template
    // version or dictionary revision; every load clears it first.
    var lastLoadConfigurationChanged = false
        private set

    // A queued draft for the same record is returned unchanged; otherwise the model is read or
    // created, derived values and variant defaults are applied, configuration changes and orphaned
    // measurements are handled, and the draft is saved only when something changed.
    fun loadOrCreate(houseId: String, template: ProjectTemplate): HouseDraft = synchronized(storageLock) {
        lastLoadConfigurationChanged = false
        val file = modelFile(houseId)
        ProjectWriteQueue.pending(projectId, houseId)?.also { pending ->
            val loadedRecordId = if (file.isFile) {
                JSONObject(file.readText()).getString("surveyRecordId")
            } else {
                null
            }
            val deletedInternally = deletedRecordFile(pending.surveyRecordId).exists()
            // The queued draft is used only when its record is not tombstoned and the disk holds
            // no model or a model of the same record; a disk model from another record makes the
            // queue entry be ignored.
            if (
                !deletedInternally &&
                (loadedRecordId == null || loadedRecordId == pending.surveyRecordId)
            ) {
                // A matching queued draft built for a different template identity throws instead
                // of falling back to the disk copy.
                require(
                    pending.projectId == projectId &&
                        pending.houseId == houseId &&
                        pending.templateId == template.id &&
                        pending.templateVersion == template.version &&
                        pending.dictionaryRevision == template.dictionaryRevision
                ) { "待保存房屋资料与当前项目配置不一致" }
                // This early return skips derived updates, saving and photo directory refresh.
                return pending
            }
        }
        val draft = if (file.isFile) {
            // A parse failure throws with the cause attached; nothing is written, so the damaged
            // file stays as it was.
            runCatching { HouseDraft.fromJson(JSONObject(file.readText())) }
                .getOrElse { throw IllegalStateException("房屋资料损坏，原文件已保留", it) }
        } else {
            // newDraft takes storageLock again; JVM monitors are reentrant, so the nested call
            // does not deadlock.
            newDraft(houseId, template)
        }
        // Only a draft read from disk can fail this check, because newDraft always uses
        // template.id.
        require(draft.templateId == template.id) { "房屋属于其他模板，请使用对应模板打开" }
        // These copies are taken before any derived update so the comparison below can tell
        // whether the updates changed a value.
        val loadedHouseValues = draft.houseFields.toMap()
        val loadedAttachmentValues = draft.attachments.map { it.values.toMap() }
        SurveyDefaultsPolicy.updateDerived(template.houseFields, draft.houseFields, draft.houseId)
        // For each attachment with a selected variant, the measure mode and unit are forced from
        // the variant, the variant's measureMode input is set, and missing inputs get their
        // defaults.
        draft.attachments.forEach { attachment ->
            SurveyRecordVariantPolicy.selected(template, attachment.values)?.let { variant ->
                attachment.values["measureMode"] = variant.measureMode
                attachment.values[template.attachmentUnitFieldId] = variant.unit
                variant.inputFields.firstOrNull { it.fieldId == "measureMode" }?.let { input ->
                    attachment.values[input.key(variant.id)] =
                        SurveyRecordVariantPolicy.measurementModeValue(variant)
                }
                variant.inputFields.forEach { input ->
                    val defaultValue = input.defaultValue
                    // The key check keeps any existing value, even a blank one, so defaults never
                    // overwrite what was entered.
                    if (defaultValue != null && !attachment.values.containsKey(input.key(variant.id))) {
                        attachment.values[input.key(variant.id)] = defaultValue
                    }
                }
            }
        }
        if ((draft.templateVersion != template.version ||
                draft.dictionaryRevision != template.dictionaryRevision)
        ) {
            // A configuration change keeps the solve only if it is still reusable with the new template.
            val verification = draft.solveRecord
            // The solve is kept only if it is reusable under the new template and every structure
            // placement still names a structure code in the template; a draft with no structures
            // passes the second test.
            val stillValid = verification != null &&
                SolveRecordPolicy.reusable(draft, template, verification) &&
                (draft.structures.isEmpty() ||
                    draft.structures.all { placement -> template.structures.any { it.code == placement.standardCode } })
            draft.templateVersion = template.version
            draft.dictionaryRevision = template.dictionaryRevision
            draft.solveRecord = verification.takeIf { stillValid }
            // In both the kept and the dropped case, the current result and all versions become
            // invalid, and completion and status are reset.
            draft.resultArtifact?.valid = false
            draft.resultVersions.forEach { it.valid = false }
            draft.completion = null
            draft.workStatus = "draft"
            save(draft)
            lastLoadConfigurationChanged = true
        } else if (draft.houseFields != loadedHouseValues ||
            draft.attachments.map { it.values.toMap() } != loadedAttachmentValues
        ) {
            save(draft)
        }
        // Both checks run on every load; any orphan or repaired link clears the solve and
        // invalidates the current result together with its matching version entry.
        val removedMeasurements = DraftDeletionPolicy.orphanedMeasurementIds(draft)
        val repairedStructureLinks = DraftDeletionPolicy.repairStructureLinks(draft)
        if (removedMeasurements.isNotEmpty() || repairedStructureLinks) {
            DraftDeletionPolicy.removeMeasurements(draft, removedMeasurements)
            draft.solveRecord = null
            draft.resultArtifact?.valid = false
            draft.resultArtifact?.let { current -> draft.resultVersions.find { it.fileName == current.fileName }?.valid = false }
            save(draft)
        }
        // Runs even when nothing was saved, so a photo directory left pending by an earlier
        // failure is retried on the next load.
        synchronizePhotoDirectory(draft)
        draft
    }

    // Unlike loadOrCreate this never creates a house: it throws when model.json is absent, even if
    // a queued draft exists.
    fun loadExisting(houseId: String, template: ProjectTemplate) = synchronized(storageLock) {
        require(modelFile(houseId).isFile) { "原房屋资料已不存在" }
        loadOrCreate(houseId, template)
    }

    // Returns false for a deleted project, a tombstoned record or a missing model; otherwise the
    // stored project, house and record ids must all match. A recordId that does not match the id
    // pattern throws instead of returning false.
    fun objectExists(houseId: String, recordId: String): Boolean = synchronized(storageLock) {
        if (ProjectStorageLifecycle.isDeleted(context.filesDir, projectId) ||
            deletedRecordFile(recordId).exists()
        ) return false
        val file = modelFile(houseId)
        if (!file.isFile) return false
        val json = JSONObject(file.readText())
        json.optString("projectId") == projectId &&
            json.optString("houseId") == houseId &&
            json.optString("surveyRecordId") == recordId
    }

    // Commits a cache file that will never replace an existing file whose content differs.
    fun commitDerivedFileIfObjectExists(
        houseId: String,
        recordId: String,
        relativeName: String,
        tempFile: File,
        digest: String
    ): File = commitFile(houseId, recordId, relativeName, tempFile, digest, replaceWorking = false)

    // Checks the reference, the digest format and where the temp file lives, copies it into a
    // staging directory while hashing, then under the lock moves it atomically onto the target.
    // The move happens only while the object still exists.
    private fun commitFile(
        houseId: String,
        recordId: String,
        relativeName: String,
        tempFile: File,
        digest: String,
        replaceWorking: Boolean
    ): File {
        // Replacing is allowed only for the house's one working-package reference.
        if (replaceWorking) {
            val scope = ArtifactStorage.scope(projectId, recordId, WORKING_PACKAGE_SCOPE)
            require(
                relativeName == ArtifactStorage.reference(
                    scope,
                    "${sanitizeHouseId(houseId)}-数据包.propertypkg"
                )
            )
        }
        // The expected digest must be 64 lowercase hex characters, which is the form produced by
        // the sha256 helpers below.
        require(digest.matches(Regex("[a-f0-9]{64}"))) { "成果摘要无效" }
        // The second path segment must be the record id: for example, "p/r1/x.dxf" splits into p,
        // r1 and x.dxf, and index 1 is r1.
        require(relativeName.split('/').getOrNull(1) == recordId) { "成果引用不属于原调查对象" }
        val root = exportsDirectory()
        val target = ArtifactStorage.resolve(root, projectId, relativeName)
        val canonicalTemp = tempFile.canonicalFile
        val cacheRoot = context.cacheDir.canonicalFile
        // The canonical path resolves links and relative steps, so the file must really lie inside
        // the cache directory and be neither the cache root nor a symbolic link.
        require(
            canonicalTemp.isFile &&
                canonicalTemp.toPath().startsWith(cacheRoot.toPath()) &&
                canonicalTemp != cacheRoot &&
                !Files.isSymbolicLink(tempFile.toPath())
        ) { "成果临时文件不属于应用缓存" }
        // The early check avoids copying for a house that is already gone; the check is repeated
        // under the lock at the move, because a deletion can happen during the copy.
        synchronized(storageLock) {
            check(objectExists(houseId, recordId)) { "" }
        }
        val canonicalRoot = root.canonicalFile
        // An ATOMIC_MOVE succeeds only within one file store, so the copy is staged inside the
        // exports root rather than moved out of the cache.
        val pendingRoot = File(canonicalRoot, ".pending-derived")
        check(pendingRoot.isDirectory || pendingRoot.mkdirs()) { "无法创建成果暂存目录" }
        // The staging directory must be a direct child of the exports root and not a symbolic
        // link.
        require(
            pendingRoot.canonicalFile.parentFile == canonicalRoot &&
                !Files.isSymbolicLink(pendingRoot.toPath())
        ) { "" }
        val temporary = File.createTempFile(".derived-", ".tmp", pendingRoot)
        // The digest is computed over the bytes actually copied, so the check compares what will
        // be committed and not what the caller hashed earlier.
        runCatching {
            val committedDigest = MessageDigest.getInstance("SHA-256")
            temporary.outputStream().use { output ->
                canonicalTemp.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        committedDigest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
                // The copy is flushed to disk before it can be moved into place.
                output.fd.sync()
            }
            val actualDigest = committedDigest.digest().joinToString("") { "%02x".format(it) }
            check(actualDigest == digest) { "成果临时文件摘要不符" }
            synchronized(storageLock) {
                check(objectExists(houseId, recordId)) { "" }
                // An existing target with the same digest is left alone; a different one fails,
                // unless this is the working package, which is replaced atomically.
                if (target.exists()) {
                    check(target.isFile) { "成果目标不是文件" }
                    if (sha256(target) != digest) {
                        if (!replaceWorking) error("当前版本成果已存在且摘要不同")
                        Files.move(
                            temporary.toPath(),
                            target.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING
                        )
                    }
                } else {
                    requireNotNull(target.parentFile).let {
                        if (!it.isDirectory && !it.mkdirs()) error("无法创建成果目录")
                    }
                    // A new target is moved atomically after its parent directory is created.
                    Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                }
            }
        }.onFailure {
            // On failure only the staging copy is removed; the caller's cache file is left to the
            // caller.
            temporary.delete()
            throw it
        }
        // The staging copy is still present here when the target already had identical content;
        // after a move this delete does nothing.
        temporary.delete()
        return target
    }

    // The predicate rejects candidates that match any directory name regardless of case, including
    // directories without model.json; the new draft is saved at once and becomes the active house.
    fun newDraft(requestedId: String, template: ProjectTemplate): HouseDraft = synchronized(storageLock) {
        val houseId = HouseNumberPolicy.validate(requestedId, listHouseIds()) { candidate ->
            houses.listFiles()?.any { it.name.equals(candidate, ignoreCase = true) } == true
        }
        val draft = HouseDraft(
            houseId = houseId,
            templateId = template.id,
            templateVersion = template.version,
            projectId = projectId,
            dictionaryRevision = template.dictionaryRevision
        )
        // House fields get remembered and derived defaults before any attachment is set up.
        initializeSurveyValues(
            draft,
            template,
            template.objectSectionId,
            draft.houseFields
        )
        // Any attachments the new draft starts with are filled in the same way as ones added
        // later.
        draft.attachments.forEach { attachment ->
            initializeAttachment(draft, template, attachment)
        }
        save(draft)
        draft
    }

    // Merges defaults from SurveyDefaultsPolicy into values, with remembered entries looked up by
    // project, template, record page, page, field and identity; keys in the returned map override
    // existing ones, and derived fields are recomputed afterwards.
    private fun initializeSurveyValues(
        draft: HouseDraft,
        template: ProjectTemplate,
        pageId: String,
        values: MutableMap<String, String>
    ) {
        // Any page id other than the object section is treated as an attachment page.
        val fields = if (pageId == template.objectSectionId) {
            template.houseFields
        } else {
            template.attachmentFields
        }
        val memory = FormDefaultMemoryStore(context)
        val identity = identityProvider()
        val recordPageId = surveyPageId(pageId)
        // Today's date in the device time zone, as year-month-day with a hyphen between each part.
        val now = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        values += SurveyDefaultsPolicy.initialValues(fields, values, draft.houseId, now) { fieldId ->
            memory.read(
                draft.projectId,
                template.id,
                recordPageId,
                pageId,
                fieldId,
                identity
            )
        }
        SurveyDefaultsPolicy.updateDerived(fields, values, draft.houseId)
    }

    // Attachment fields whose default source is recordNumber get one more than the largest numeric
    // value among the draft's attachments; for example, values "1", "3" and "x" give "4", and no
    // numeric values give "1".
    fun initializeAttachment(
        draft: HouseDraft,
        template: ProjectTemplate,
        row: AttachmentRow
    ) {
        initializeSurveyValues(draft, template, template.attachmentSectionId, row.values)
        template.attachmentFields
            .filter { it.defaultSource == "recordNumber" }
            .forEach { field ->
                if (!row.values.containsKey(field.id)) {
                    row.values[field.id] = ((draft.attachments.mapNotNull { it.values[field.id]?.toIntOrNull() }
                        .maxOrNull() ?: 0) + 1).toString()
                }
            }
    }

    fun rememberSurveyValue(
        draft: HouseDraft,
        formId: String,
        field: TemplateField,
        value: String,
        editingIdentity: String = identityProvider()
    ) {
        // Only fields that take their default from the previous entry are saved and remembered
        // here.
        if (field.defaultSource != "previous") return
        // The draft is saved before the identity check, so the save happens even when the value is
        // not remembered.
        save(draft)
        // A value entered under another identity is never stored as the current identity's
        // default.
        if (editingIdentity != identityProvider()) return
        // Failures of the default memory are only logged, so they never undo or block the save
        // above.
        runCatching {
            FormDefaultMemoryStore(context).remember(
                draft.projectId,
                draft.templateId,
                surveyPageId(formId),
                formId,
                field.id,
                editingIdentity,
                value
            )
        }.onFailure {
            Log.e("FormDefaults", "Cannot update saved survey default memory", it)
        }
    }

    // Parses the runtime JSON on every call; the object section maps to object.numberField.pageId
    // and every other page to the attachmentRecord pageId, and a missing key throws JSONException.
    private fun surveyPageId(pageId: String): String {
        val runtimeJson = JSONObject(runtime.runtimeText())
        return if (pageId == portablePhotoTemplate.objectSectionId) {
            runtimeJson.getJSONObject("object").getJSONObject("numberField").getString("pageId")
        } else {
            runtimeJson.getJSONObject("roles").getJSONObject("attachmentRecord").getString("pageId")
        }
    }

    // Raises the revision by one, stamps the time and makes this house active.
    fun save(draft: HouseDraft) = synchronized(storageLock) {
        validateSnapshotTarget(draft)
        draft.revision += 1L
        draft.updatedAt = System.currentTimeMillis()
        writeSnapshot(draft, activeHouse = draft.houseId)
    }

    // Writes without changing the revision or timestamp, and keeps the current active house
    // whenever one is still valid.
    fun persistSnapshot(draft: HouseDraft) = synchronized(storageLock) {
        validateSnapshotTarget(draft)
        writeSnapshot(draft, activeHouse = activeHouseId() ?: draft.houseId)
    }

    // Returns null instead of throwing when the house, record, template identity, category,
    // ownership or count limit rules out the photo. Adding a photo id that already exists only
    // persists and marks the draft saved, so a retry does not duplicate the photo.
    fun addPhotoIfObjectExists(
        houseId: String,
        objectRecordId: String,
        photo: SurveyPhoto,
        template: ProjectTemplate
    ): HouseDraft? = synchronized(storageLock) {
        val file = modelFile(houseId)
        if (!file.isFile || deletedRecordFile(objectRecordId).exists()) return null
        var draft = HouseDraft.fromJson(JSONObject(file.readText()))
        if (draft.projectId != projectId || draft.surveyRecordId != objectRecordId) return null
        // A queued draft of the same record replaces the disk copy when its revision is equal or
        // newer.
        ProjectWriteQueue.pending(projectId, houseId)
            ?.takeIf { it.surveyRecordId == objectRecordId && it.revision >= draft.revision }
            ?.let { draft = it }
        if (
            draft.templateId != template.id ||
            draft.templateVersion != template.version ||
            draft.dictionaryRevision != template.dictionaryRevision
        ) return null
        val category = template.photoCategories.find {
            it.id == photo.itemId && it.formId == photo.formId
        } ?: return null
        if (!SurveyPhotoPolicy.owns(draft, photo.formId, photo.recordId, portablePhotoTemplate)) return null
        if (draft.photos.any { it.id == photo.id }) {
            persistSnapshot(draft)
            ProjectWriteQueue.saved(draft)
            return draft
        }
        val count = SurveyPhotoPolicy.forItem(
            draft,
            photo.formId,
            photo.recordId,
            photo.itemId
        ).size
        val maxCount = category.maxCount
        // A null maxCount means no limit; with a maxCount of 3 and 3 photos already in the item,
        // the photo is refused.
        if (maxCount != null && count >= maxCount) return null
        val uri = Uri.parse(photo.uri)
        require(uri.scheme == "file") { "照片尚未保存为本机正式存储件" }
        // The source path is resolved canonically before it is compared with the private root, so
        // links or relative steps cannot point outside filesDir.
        val source = File(requireNotNull(uri.path)).canonicalFile
        val privateRoot = context.filesDir.canonicalFile
        require(source.isFile && source.toPath().startsWith(privateRoot.toPath())) {
            "正式照片文件缺失或不属于应用私有目录"
        }
        draft.photos.add(photo)
        // The revision comes from the write queue rather than from a simple increment.
        draft.revision = ProjectWriteQueue.nextRevision(
            projectId,
            objectRecordId,
            draft.revision
        )
        draft.updatedAt = System.currentTimeMillis()
        draft.completion = null
        draft.workStatus = "draft"
        draft.resultArtifact?.valid = false
        draft.resultArtifact?.let { current ->
            draft.resultVersions.find { it.fileName == current.fileName }?.valid = false
        }
        // The queue takes the draft before it is persisted; if persisting throws, the queued draft
        // still holds the photo and saved is never called.
        ProjectWriteQueue.remember(draft)
        persistSnapshot(draft)
        ProjectWriteQueue.saved(draft)
        return draft
    }

    // Refuses the write when the project root is missing or deleted, the project id differs, or
    // the record is tombstoned; business markers, snapshot rules and read-only rules are checked
    // against the model currently on disk, or null when none exists.
    private fun validateSnapshotTarget(draft: HouseDraft) {
        check(
            root.isDirectory && draft.projectId == projectId &&
                !ProjectStorageLifecycle.isDeleted(context.filesDir, projectId)
        ) {
            "原项目已不存在或资料身份不一致"
        }
        check(
            !deletedRecordIds.contains(draft.surveyRecordId) &&
                !deletedRecordFile(draft.surveyRecordId).exists()
        ) {
            "房屋已删除，不能保存旧页面"
        }
        BusinessMarkerPolicy.validate(draft)
        val current = modelFile(draft.houseId)
            .takeIf { it.isFile }
            ?.let { JSONObject(it.readText()) }
        HouseSnapshotPolicy.validate(current, draft)
        SurveyReadOnlyPolicy.validate(
            portablePhotoTemplate,
            draft,
            current?.let { HouseDraft.fromJson(it) }
        )
    }

    // Record ids must be 36 to 80 lowercase letters, digits or hyphens; a lowercase UUID string
    // fits, while an uppercase one makes every call throw.
    private fun deletedRecordFile(recordId: String): File {
        require(recordId.matches(Regex("[a-z0-9-]{36,80}"))) { "房屋记录标识无效" }
        return File(root, ".deleted-records/$recordId")
    }

    // Writes model.json atomically, then rewrites the index with the given active house, then
    // refreshes the photo directory.
    private fun writeSnapshot(draft: HouseDraft, activeHouse: String) {
        val houseDirectory = File(houses, sanitizeHouseId(draft.houseId))
        check(houseDirectory.isDirectory || houseDirectory.mkdirs()) { "" }
        val modelFile = File(houseDirectory, "model.json")
        val encoded = draft.toJson()
        val current = modelFile.takeIf { it.isFile }?.let { JSONObject(it.readText()) }
        // Server bookkeeping survives local saves of the same survey record.
        if (current != null && current.optString("surveyRecordId") == draft.surveyRecordId) {
            listOf("serverBasis", "artifactOrigins").forEach { key ->
                current.optJSONObject(key)?.let { encoded.put(key, it) }
            }
        }
        val encodedBytes = encoded.toString(2).toByteArray()
        atomicWrite(modelFile, encodedBytes)
        saveIndex(activeHouse)
        synchronizePhotoDirectory(draft)
    }

    // Returns the raw stored JSON, including server bookkeeping, with two fingerprints added: one
    // over the model as HouseDraft encodes it, and one over its survey, photo and result drawing
    // files.
    fun localContinuationState(houseId: String): JSONObject? = synchronized(storageLock) {
        val file = modelFile(houseId).takeIf { it.isFile } ?: return null
        JSONObject(file.readText()).also {
            val encoded = HouseDraft.fromJson(it).toJson().toString().toByteArray()
            it.put("localModelDigest", HouseSnapshotPayload.digest(encoded))
            it.put("localFilesDigest", continuationFilesDigest(HouseDraft.fromJson(it)))
        }
    }

    // Artifact files are read from the exports tree and photos through the content resolver; a
    // photo whose stream cannot be opened throws.
    private fun continuationFilesDigest(draft: HouseDraft): String {
        val checkpoint = HouseSnapshotPayload.build(
            draft,
            setOf("survey", "photos", "resultDrawing"),
            { artifactFile(it).readBytes() },
            { photo ->
                context.contentResolver.openInputStream(Uri.parse(photo.uri))?.use { it.readBytes() }
                    ?: error("")
            }
        )
        return HouseSnapshotPayload.originalFingerprint(checkpoint.assets)
    }

    // Installs a downloaded version of a house only when the local copy has not changed since the
    // download began, then writes the model with its server basis. Any failure removes the files
    // this call created.
    fun adoptContinuation(
        incoming: HouseDraft,
        artifacts: Map<String, ByteArray>,
        photos: Map<String, ByteArray>,
        archive: ByteArray,
        cloudProjectId: String,
        remoteRevision: Long,
        remoteDigest: String,
        origins: JSONObject,
        expectedLocalDigest: String?,
        expectedLocalFilesDigest: String? = null,
        uploadCheckpoint: JSONObject? = null,
        commitModel: ((() -> Unit) -> Unit) = { writeModel -> writeModel() }
    ): HouseDraft = synchronized(storageLock) {
        // The project must match and still exist on disk before anything is written.
        require(incoming.projectId == projectId && root.isDirectory && !ProjectStorageLifecycle.isDeleted(context.filesDir, projectId)) {
            "项目已变化，原资料已保留"
        }
        // The house's own id is left out of the list, so its existing directory does not count as
        // a collision; validation must return the id unchanged.
        require(
            HouseNumberPolicy.validate(incoming.houseId, listHouseIds().filter { it != incoming.houseId }) == incoming.houseId
        ) { "对象编号无效" }
        require(!deletedRecordFile(incoming.surveyRecordId).exists()) { "该调查记录已在本机删除" }
        // A queued local edit blocks the update rather than being overwritten.
        require(ProjectWriteQueue.pending(projectId, incoming.houseId) == null) {
            "本机还有待保存修改，请保存并上传后再更新"
        }
        val original = localContinuationState(incoming.houseId)
        // When expectedLocalDigest is null, this passes only if no local model exists.
        require(original?.getString("localModelDigest") == expectedLocalDigest) {
            "下载期间本机资料已变化，请上传修改后再更新"
        }
        if (expectedLocalFilesDigest != null) {
            require(original?.getString("localFilesDigest") == expectedLocalFilesDigest) {
                "下载期间本机照片或成果已变化，请上传修改后再更新"
            }
        }
        // A local model with the same house number must belong to the same survey record.
        original?.let {
            require(it.getString("surveyRecordId") == incoming.surveyRecordId) {
                "本机相同编号属于另一条调查记录，请保留资料并处理冲突"
            }
        }
        val created = mutableListOf<File>()
        val filesRoot = File(houses, incoming.houseId)
        // The index bytes are kept so commitModelIfUnchanged can restore them if the model write
        // fails.
        val previousIndex = indexFile.takeIf { it.isFile }?.readBytes()

        // Writes a downloaded file unless an identical one is already present; new files are tracked for rollback.
        fun install(output: File, bytes: ByteArray) {
            // Bytes are compared by hash, and a file that matches is not added to created, so
            // rollback never deletes a file that existed before this call.
            if (output.isFile) {
                require(sha256(output.readBytes()) == sha256(bytes)) { "已有文件内容冲突，原文件已保留" }
            } else {
                if (!output.parentFile!!.isDirectory) {
                    check(output.parentFile!!.mkdirs()) { "无法保存下载资料" }
                }
                atomicWrite(output, bytes)
                created += output
            }
        }

        try {
            artifacts.forEach { (name, bytes) ->
                install(artifactFile(name), bytes)
            }
            // Rewrites incoming's photo list in place to point at local files named by content
            // hash, so photos with identical bytes share one file.
            incoming.photos.replaceAll { photo ->
                val bytes = photos[photo.id] ?: error("下载资料缺少照片文件")
                val output = File(filesRoot, "server-assets/${sha256(bytes)}.jpg")
                install(output, bytes)
                photo.copy(uri = Uri.fromFile(output).toString())
            }
            install(File(filesRoot, "server-packages/${sha256(archive)}.zip"), archive)
            // localModelDigest is taken from this JSON text before serverBasis and artifactOrigins
            // are attached to it.
            val modelJson = incoming.toJson().apply {
                val basis = JSONObject()
                    .put("projectId", cloudProjectId)
                    .put("revision", remoteRevision)
                    .put("digest", remoteDigest)
                    .put("localModelDigest", sha256(toString().toByteArray()))
                    .put("localFilesDigest", continuationFilesDigest(incoming))
                put("serverBasis", basis)
                // The receipt is added to the basis object that the model already references, so
                // it is still written out.
                uploadCheckpoint?.let { basis.put("downloadReceipt", it) }
                put("artifactOrigins", origins)
            }
            // The caller may wrap the final write; by default the wrapper just runs it.
            commitModel { commitModelIfUnchanged(expectedLocalFilesDigest, incoming, filesRoot, modelJson, previousIndex) }
        } catch (failure: Throwable) {
            created.forEach { it.delete() }
            // Empty directories are pruned only when the house had no local model before this
            // call.
            if (original == null) filesRoot.walkBottomUp()
                .filter { it.isDirectory && it.listFiles().orEmpty().isEmpty() }
                .forEach { it.delete() }
            throw failure
        }
        synchronizePhotoDirectory(incoming)
        incoming
    }

    // Checks the local files digest once more, then writes the index and then model.json; if the
    // model write fails, the previous index is restored, or deleted if there was none.
    private fun commitModelIfUnchanged(
        expectedLocalFilesDigest: String?,
        draft: HouseDraft,
        filesRoot: File,
        modelJson: JSONObject,
        previousIndex: ByteArray?
    ) {
        if (expectedLocalFilesDigest != null) {
            require(localContinuationState(draft.houseId)?.getString("localFilesDigest") == expectedLocalFilesDigest) {
                "下载期间本机照片或成果已变化，请上传修改后再更新"
            }
        }
        saveIndex(draft.houseId)
        try { atomicWrite(File(filesRoot, "model.json"), modelJson.toString(2).toByteArray()) } catch (failure: Exception) {
            // Restore the previous project index when the model cannot be written.
            if (previousIndex != null) atomicWrite(indexFile, previousIndex) else indexFile.delete()
            throw failure
        }
    }

    private fun synchronizePhotoDirectory(draft: HouseDraft) {
        // The marker stays behind while the derived photo directory is out of date.
        val pending = File(houses, "${sanitizeHouseId(draft.houseId)}/.photo-directory-pending")
        try {
            // The working-package reference is resolved only to locate directories: two parent
            // steps up from it is the public project root, which holds one folder per house.
            val publicProjectRoot = ArtifactStorage.resolve(
                exportsDirectory(),
                projectId,
                ArtifactStorage.reference(ArtifactStorage.scope(projectId, draft.surveyRecordId, WORKING_PACKAGE_SCOPE), ".scope")
            ).parentFile!!.parentFile!!
            val targetRoot = File(publicProjectRoot, sanitizeHouseId(draft.houseId) + "")
            // Each photo needs exactly one matching category; otherwise the whole refresh fails
            // and the marker is left.
            val items = draft.photos.map { photoEntry ->
                val category = portablePhotoTemplate.photoCategories
                    .singleOrNull { it.id == photoEntry.itemId && it.formId == photoEntry.formId }
                    ?: error("照片分类不属于当前模板，照片目录未更新")
                // House photos must point at this record and carry no number; attachment photos
                // take the attachment's number field, and a blank value becomes null.
                val subjectNumber = when (photoEntry.formId) {
                    portablePhotoTemplate.objectSectionId -> {
                        require(photoEntry.recordId == draft.surveyRecordId) { "房屋照片关联不一致" }
                        null
                    }
                    portablePhotoTemplate.attachmentSectionId -> {
                        val attachment = draft.attachments.singleOrNull { it.id == photoEntry.recordId }
                            ?: error("照片对应附属物不存在")
                        require(portablePhotoTemplate.attachmentNumberFieldId.isNotBlank()) { "" }
                        attachment.values[portablePhotoTemplate.attachmentNumberFieldId]?.takeIf(String::isNotBlank)
                    }
                    else -> throw IllegalArgumentException("")
                }
                val uri = Uri.parse(photoEntry.uri)
                require(uri.scheme == "file") { "照片尚未保存到本机" }
                val photoFile = File(requireNotNull(uri.path))
                // The category label is used as the folder name when PortablePhotoDirectory
                // accepts it as a path component; otherwise the category id is used.
                PortablePhotoDirectory.Item(
                    id = photoEntry.id,
                    source = photoFile,
                    category = category.label.takeIf { PortablePhotoDirectory.component(it) } ?: category.id,
                    number = subjectNumber,
                    createdAt = photoEntry.createdAt
                )
            }
            portablePhotos.synchronize(targetRoot, items)
            // Every other non-symlink folder under the project root is synchronized with an empty
            // item list.
            publicProjectRoot.listFiles().orEmpty()
                .filter {
                    it.isDirectory &&
                        it.name != sanitizeHouseId(draft.houseId) &&
                        !Files.isSymbolicLink(it.toPath())
                }
                .forEach { portablePhotos.synchronize(File(it, ""), emptyList()) }
            pending.delete()
        } catch (failure: Exception) {
            Log.w("AnyFieldPhotoDirectory", "Derived directory update pending", failure)
            runCatching { atomicWrite(pending, failure.javaClass.simpleName.toByteArray()) }
        }
    }

    // decode(encode(draft)) produces a separate draft, which exportPackage uses to remap photo
    // URIs without touching the caller's draft.
    fun encode(draft: HouseDraft): String = draft.toJson().toString()

    fun decode(text: String): HouseDraft = HouseDraft.fromJson(JSONObject(text))

    // Builds a zip of the model, the template and runtime, drawing settings, the frame, checks,
    // diagnostics, DXFs, marker sketches, optional photos and result files, with their hashes
    // listed in the manifest. When the fingerprint and the stored file still match the pointer,
    // the earlier package is returned instead of a new one.
    fun exportPackage(
        draft: HouseDraft,
        templateAssetText: String,
        frameAssetText: String?,
        includePhotos: Boolean = false,
        persistDraft: Boolean = true
    ): File {
        if (persistDraft) save(draft)
        val packageScope = ArtifactStorage.scope(projectId, draft.surveyRecordId, WORKING_PACKAGE_SCOPE)
        val reference = ArtifactStorage.reference(
            packageScope,
            "${sanitizeHouseId(draft.houseId)}-数据包.propertypkg"
        )
        val snapshotJson = decode(encode(draft))
        // Photos are packed once per distinct URI and numbered by position, so the first URI
        // becomes photo-1.jpg.
        val originalPhotoUris = draft.photos
            .map { it.uri }
            .distinct()
        val photoEntries = if (includePhotos) {
            originalPhotoUris.mapIndexed { index, uri ->
                val neutralPath = "houses/${draft.houseId}/photos/photo-${index + 1}.jpg"
                val bytes = context.contentResolver.openInputStream(Uri.parse(uri))
                    ?.use { it.readBytes() }
                    ?: throw IllegalStateException("" + (index + 1) + "")
                Triple(neutralPath, bytes, uri)
            }
        } else {
            emptyList()
        }
        // The snapshot's photo URIs are rewritten to package paths; when photos are not included,
        // the map is empty.
        val sharedPhotoUris = photoEntries.associate { (path, _, originalUri) ->
            originalUri to "property-survey-package:$path"
        }
        SurveyPhotoPolicy.remapUris(snapshotJson, sharedPhotoUris)
        val modelBytes = snapshotJson.toJson().toString(2).toByteArray()
        val templateBytes = templateAssetText.toByteArray()
        val activeTemplate = TemplateLoader.parse(templateAssetText)
            .copy(packageSha256 = runtime.digest)
        val frameSourcePath = activeTemplate.frameAsset.takeIf { it.isNotBlank() }?.let { "template/$it" }
        val frameSourceBytes = frameSourcePath?.let {
            runtime.frameSourceBytes(activeTemplate) ?: throw IllegalArgumentException("")
        }
        val frameBytes = frameAssetText?.toByteArray()
        val runtimeBytes = runtime.packageBytes()
        // Preferences are sorted by key, so unchanged settings produce identical bytes and do not
        // disturb the reuse fingerprint.
        val drawingSettingsBytes = JSONObject()
            .put("schema", "anyfield.property-survey.drawing-settings/1")
            .also { root ->
                context.getSharedPreferences("drawing-settings-v1", Context.MODE_PRIVATE)
                    .all.toSortedMap().forEach { (key, value) -> root.put(key, value) }
            }
            .toString(2)
            .toByteArray()
        val files = JSONArray()
            .put(
                JSONObject().put(
                    "path",
                    "houses/${draft.houseId}/model.json"
                ).put("sha256", sha256(modelBytes))
            )
            .put(
                JSONObject()
                    .put("path", "template/template.json")
                    .put("sha256", sha256(templateBytes))
            )
            .put(
                JSONObject()
                    .put("path", "template/runtime.propertytemplate")
                    .put("sha256", sha256(runtimeBytes))
            )
            .put(JSONObject().put("path", "settings/drawing-settings.json").put("sha256", sha256(drawingSettingsBytes)))
        // Frame entries are added only when the template names a frame and both the source bytes
        // and frameAssetText are present.
        if (frameSourcePath != null && frameSourceBytes != null && frameBytes != null) {
            files.put(JSONObject().put("path", frameSourcePath).put("sha256", sha256(frameSourceBytes)))
            files.put(
                JSONObject().put("path", "template/frame-plan.json")
                    .put("sha256", sha256(frameBytes))
            )
        }
        // The working DXF exists only for a solve whose status is solved.
        val dxfBytes = draft.solveRecord?.takeIf { it.status == "solved" }?.let { record ->
            DxfWriter.write(draft, record)
        }
        // The linked map keeps the sketch before the notice, so both the manifest and the zip list
        // them in that order.
        val markerSketches = if (draft.businessMarkers.isEmpty()) emptyMap() else linkedMapOf(
            "houses/${draft.houseId}/work/${draft.houseId}" + ""
                to BusinessMarkerDxfWriter.writeSketch(draft),
            "houses/${draft.houseId}/work/业务标记坐标说明.txt"
                to BusinessMarkerDxfWriter.COORDINATE_NOTICE.toByteArray()
        )
        val checksBytes = JSONObject()
            .put("schema", "anyfield.property-survey.checks/1")
            .put("status", draft.workStatus)
            .put("solveStatus", draft.solveRecord?.status ?: "not-run")
            .put("issues", JSONArray(draft.solveRecord?.issues.orEmpty()))
            .put("completion", draft.completion?.toJson())
            .toString(2)
            .toByteArray()
        val solveBytes = (draft.solveRecord?.toJson()
            ?: JSONObject().put("status", "not-run").put("issues", JSONArray()))
            .toString(2)
            .toByteArray()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // API 28 and later report the long version code; older releases fall back to the int
        // field.
        val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        }
        val diagnosticEnvironmentBytes = JSONObject()
            .put("schema", "anyfield.property-survey.diagnostic-environment/1")
            .put("exportedAt", System.currentTimeMillis())
            .put("appVersion", packageInfo.versionName.orEmpty())
            .put("appVersionCode", appVersionCode)
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("deviceManufacturer", Build.MANUFACTURER)
            .put("deviceModel", Build.MODEL)
            .toString(2)
            .toByteArray()
        // Each result file is read from exports and checked by HouseSnapshotPayload.checkedFile; a
        // missing file throws.
        val resultFiles = HouseSnapshotPayload.resultFiles(draft).map { expected ->
            "artifacts/${expected.name}" to HouseSnapshotPayload.checkedFile(expected) { name ->
                artifactFile(name).also {
                    require(it.isFile) { "成果版本缺少文件：${it.name}" }
                }.readBytes()
            }
        }
        files.put(
            JSONObject().put("path", "houses/${draft.houseId}/checks.json")
                .put("sha256", sha256(checksBytes))
        )
        files.put(
            JSONObject().put("path", "houses/${draft.houseId}/diagnostics/solve.json")
                .put("sha256", sha256(solveBytes))
        )
        files.put(
            JSONObject().put("path", "houses/${draft.houseId}/diagnostics/environment.json")
                .put("sha256", sha256(diagnosticEnvironmentBytes))
        )
        dxfBytes?.let {
            files.put(
                JSONObject().put("path", "houses/${draft.houseId}/work/${draft.houseId}" + "-工作图.dxf")
                    .put("sha256", sha256(it))
            )
        }
        markerSketches.forEach { (path, bytes) ->
            files.put(JSONObject().put("path", path).put("sha256", sha256(bytes)))
        }
        photoEntries.forEach { (path, bytes, _) ->
            files.put(JSONObject().put("path", path).put("sha256", sha256(bytes)))
        }
        resultFiles.forEach { (path, bytes) ->
            files.put(JSONObject().put("path", path).put("sha256", sha256(bytes)))
        }
        // The environment entry changes on every export, so it is left out of the reuse fingerprint.
        val stableFiles = JSONArray()
        for (index in 0 until files.length()) {
            val item = files.getJSONObject(index)
            if (!item.getString("path").endsWith("/diagnostics/environment.json")) {
                stableFiles.put(item)
            }
        }
        // The version code and the includePhotos flag are part of the fingerprint, so an app
        // update or a change of the photo option forces a new package.
        val packageFingerprint = sha256(
            ("$stableFiles|$appVersionCode|$includePhotos").toByteArray()
        )
        val pointer = File(houses, "${sanitizeHouseId(draft.houseId)}/.working-package.json")
        val cached = runCatching { JSONObject(pointer.readText()) }.getOrNull()
        val cachedFile = artifactFileByName(reference)
        // Reuse also requires that the object still exists and that the stored file's current hash
        // equals the one recorded, so a changed file is rebuilt.
        if (cached != null &&
            cached.optString("fingerprint") == packageFingerprint &&
            cached.optString("reference") == reference &&
            objectExists(draft.houseId, draft.surveyRecordId) &&
            cachedFile.isFile && sha256(cachedFile) == cached.optString("sha256")
        ) return cachedFile
        // createdAt sits only in the manifest, which is not part of the fingerprint.
        val manifestBytes = JSONObject()
            .put("schema", "anyfield.property-survey.package/1")
            .put("projectId", draft.projectId)
            .put("houseId", draft.houseId)
            .put("templateId", draft.templateId)
            .put("templateVersion", draft.templateVersion)
            .put("includesPhotos", includePhotos)
            .put("createdAt", System.currentTimeMillis())
            .put("files", files)
            .toString(2)
            .toByteArray()
        // The temp file is created in the cache, which commitFile requires.
        val temporaryPackage = newArtifactTemporaryFile()
        return try {
            FileOutputStream(temporaryPackage).use { fileOutput ->
                ZipOutputStream(fileOutput).use { output ->
                    output.addZip("manifest.json", manifestBytes)
                    output.addZip("template/template.json", templateBytes)
                    if (frameSourcePath != null && frameSourceBytes != null && frameBytes != null) {
                        output.addZip(frameSourcePath, frameSourceBytes)
                        output.addZip("template/frame-plan.json", frameBytes)
                    }
                    output.addZip("template/runtime.propertytemplate", runtimeBytes)
                    output.addZip("settings/drawing-settings.json", drawingSettingsBytes)
                    output.addZip("houses/${draft.houseId}/model.json", modelBytes)
                    output.addZip("houses/${draft.houseId}/checks.json", checksBytes)
                    output.addZip("houses/${draft.houseId}/diagnostics/solve.json", solveBytes)
                    output.addZip("houses/${draft.houseId}/diagnostics/environment.json", diagnosticEnvironmentBytes)
                    dxfBytes?.let { output.addZip("houses/${draft.houseId}/work/${draft.houseId}" + "-工作图.dxf", it) }
                    markerSketches.forEach { (path, bytes) -> output.addZip(path, bytes) }
                    photoEntries.forEach { (path, bytes, _) -> output.addZip(path, bytes) }
                    resultFiles.forEach { (path, bytes) -> output.addZip(path, bytes) }
                    // The zip is finished and synced inside the stream, so the hash below covers
                    // the complete file.
                    output.finish()
                    output.flush()
                    fileOutput.fd.sync()
                }
            }
            val packageDigest = sha256(temporaryPackage)
            // replaceWorking lets a new package overwrite the previous one at the same reference.
            val committedPackage = commitFile(
                draft.houseId,
                draft.surveyRecordId,
                reference,
                temporaryPackage,
                packageDigest,
                replaceWorking = true
            )
            // A package left under an older reference is removed only if it is still the one recorded.
            if (cached != null) {
                cached.optString("reference")
                    ?.takeIf { it.isNotBlank() && it != reference }
                    ?.let { oldReference ->
                        runCatching {
                            // The old file is deleted only if it sits in the same directory as the
                            // new package and still has the recorded hash; any error here is
                            // ignored.
                            val oldFile = artifactFileByName(oldReference)
                            if (
                                oldFile.canonicalFile.parentFile == committedPackage.canonicalFile.parentFile &&
                                oldFile.isFile && sha256(oldFile) == cached.optString("sha256")
                            ) {
                                oldFile.delete()
                            }
                        }
                    }
            }
            // The pointer is written only after the object is confirmed again under the lock.
            synchronized(storageLock) {
                check(objectExists(draft.houseId, draft.surveyRecordId)) { "" }
                atomicWrite(pointer, JSONObject()
                    .put("fingerprint", packageFingerprint)
                    .put("reference", reference)
                    .put("sha256", packageDigest)
                    .toString().toByteArray())
            }
            committedPackage
        } catch (failure: Throwable) {
            // The cache copy is deleted on every path; after a successful commit the bytes already
            // live at the target.
            temporaryPackage.delete()
            throw failure
        } finally {
            temporaryPackage.delete()
        }
    }

    // Reads every zip entry into memory, checks paths, duplicates, size, the manifest and the
    // listed hashes, then creates a new house with a fresh record id and a unique number. Photos
    // that are in the package are stored locally; other photo references become missing markers.
    fun importPackage(source: InputStream, template: ProjectTemplate): HouseDraft {
        val entries = mutableMapOf<String, ByteArray>()
        var expanded = 0L
        ZipInputStream(source).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // Absolute paths, backslashes and any ".." segment are refused before an entry is
                // read.
                require(
                    !entry.name.startsWith("/") &&
                        !entry.name.contains('\\') &&
                        entry.name.split('/').none { it == ".." }
                ) { "数据包含无效文件路径" }
                if (!entry.isDirectory) {
                    require(!entries.containsKey(entry.name)) { "数据包含重复文件" }
                    val content = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        expanded += read.toLong()
                        // The limit counts bytes across all entries together: 256 × 1024 × 1024 =
                        // 268,435,456 bytes.
                        require(expanded <= 256L * 1024L * 1024L) { "数据包展开超过 256 MB，请拆分后导入" }
                        content.write(buffer, 0, read)
                    }
                    entries[entry.name] = content.toByteArray()
                }
                input.closeEntry()
            }
        }
        val manifestContent = entries["manifest.json"] ?: throw IllegalStateException("")
        val manifest = JSONObject(String(manifestContent))
        require(manifest.optString("schema") == "anyfield.property-survey.package/1") { "" }
        require(manifest.optString("templateId") == template.id) { "数据包属于其他模板，请使用对应模板" }
        // The default value means a manifest without a projectId is accepted.
        require(manifest.optString("projectId", projectId) == projectId) { "数据包属于其他项目，请切换到对应项目" }
        val listedFiles = manifest.getJSONArray("files")
        // Only entries listed in the manifest are hash-checked; unlisted entries are still kept
        // and written into the stored copy of the package.
        for (index in 0 until listedFiles.length()) {
            val item = listedFiles.getJSONObject(index)
            val content = entries[item.getString("path")] ?: error("" + item.getString("path"))
            require(sha256(content) == item.getString("sha256")) { "" }
        }
        // The model is located by the houseId named in the manifest.
        val modelPath = "houses/${manifest.getString("houseId")}/model.json"
        val modelContent = entries[modelPath] ?: throw IllegalStateException("")
        val importedDraft = decode(String(modelContent))
        require(importedDraft.templateId == template.id && importedDraft.projectId == projectId) {
            "房屋模型与数据包模板或项目不一致"
        }
        require(importedDraft.photos.map { it.id }.toSet().size == importedDraft.photos.size) {
            ""
        }
        require(importedDraft.photos.all {
            SurveyPhotoPolicy.owns(importedDraft, it.formId, it.recordId, template)
        }) { "" }
        // A new survey record id of the form a new house gets: artifacts and uploads need a UUID.
        val newSurveyRecordId = UUID.randomUUID().toString()
        // Only house-level photos are moved to the new record id; attachment photos keep their
        // record ids.
        val rebasedPhotos = importedDraft.photos.map {
            if (it.formId == template.objectSectionId) it.copy(recordId = newSurveyRecordId) else it
        }
        val importDraft = importedDraft.copy(
            surveyRecordId = newSurveyRecordId,
            photos = rebasedPhotos.toMutableList()
        )
        // The number is chosen outside the lock and checked again below, where an existing
        // directory aborts the import.
        val resolvedHouseId = uniqueHouseId(importDraft.houseId)
        val photoUriMap = linkedMapOf<String, String>()
        val photoFiles = mutableListOf<Pair<File, ByteArray>>()
        // A URI that uses the package scheme but names no entry throws; any other URI is mapped to
        // a missing-photo URI built from the hash of the original text.
        importDraft.photos.map { it.uri }.distinct().forEach { sharedUri ->
            val packagedPhoto = if (sharedUri.startsWith("property-survey-package:")) {
                entries[sharedUri.removePrefix("property-survey-package:")]
                    ?: error("")
            } else {
                null
            }
            if (packagedPhoto == null) {
                photoUriMap[sharedUri] =
                    "property-survey-missing:${sha256(sharedUri.toByteArray())}"
                return@forEach
            }
            val photoFile = File(houses, "$resolvedHouseId/photos/${sha256(packagedPhoto)}.jpg")
            photoFiles += photoFile to packagedPhoto
            photoUriMap[sharedUri] = Uri.fromFile(photoFile).toString()
        }
        SurveyPhotoPolicy.remapUris(importDraft, photoUriMap)
        importDraft.houseId = resolvedHouseId
        importDraft.projectId = projectId
        // The solve is dropped only when the template version differs.
        if (importDraft.templateVersion != template.version) {
            importDraft.solveRecord = null
        }
        importDraft.templateVersion = template.version
        SurveyDefaultsPolicy.updateDerived(template.houseFields, importDraft.houseFields, resolvedHouseId)
        importDraft.attachments.forEach { attachment ->
            SurveyDefaultsPolicy.updateDerived(template.attachmentFields, attachment.values, resolvedHouseId)
        }
        // Imported drafts start with no results, no completion and draft status.
        importDraft.resultArtifact = null
        importDraft.resultVersions.clear()
        importDraft.completion = null
        importDraft.workStatus = "draft"
        // The project is confirmed again and the directory claimed under the lock before any file
        // is written.
        synchronized(storageLock) {
            check(root.isDirectory && !ProjectStorageLifecycle.isDeleted(context.filesDir, projectId)) {
                "原项目已删除，不能导入旧页面资料"
            }
            val houseDirectory = File(houses, resolvedHouseId)
            check(!houseDirectory.exists()) { "导入编号已被其他操作使用，请重新导入" }
            check(houseDirectory.mkdirs()) { "" }
            photoFiles.forEach { (file, bytes) ->
                val parent = requireNotNull(file.parentFile)
                check(parent.isDirectory || parent.mkdirs()) { "" }
                atomicWrite(file, bytes)
            }
            // Every entry read, listed or not, is written back into a new zip inside the house
            // directory.
            File(houseDirectory, "imported.propertypkg")
                .outputStream().use { output ->
                    ZipOutputStream(output).use { zip ->
                        entries.forEach { (nameFromEntry, bytes) -> zip.addZip(nameFromEntry, bytes) }
                        zip.finish()
                        zip.flush()
                        output.fd.sync()
                    }
                }
            // save validates the draft against no existing model, raises the revision and makes
            // the imported house active.
            save(importDraft)
            return importDraft
        }
    }

    // Saves first, so the exported drawing matches the persisted draft; it requires a solved solve
    // record and writes under the record scope. An existing file at the same reference with
    // different bytes makes writeArtifact throw.
    fun exportDxf(draft: HouseDraft): File {
        save(draft)
        val solve = draft.solveRecord?.takeIf { it.status == "solved" }
            ?: throw IllegalStateException("需要所有闭合区域完全解算成功后才能导出 DXF")
        val packageScope = ArtifactStorage.scope(projectId, draft.surveyRecordId)
        val dxfBytes = DxfWriter.write(draft, solve)
        val dxf = writeArtifact(
            draft,
            ArtifactStorage.reference(packageScope, sanitizeHouseId(draft.houseId) + "-工作图.dxf"),
            dxfBytes
        )
        // Marker sketch and coordinate notice files are written only when the draft has business
        // markers.
        if (draft.businessMarkers.isNotEmpty()) {
            writeArtifact(
                draft,
                ArtifactStorage.reference(packageScope, sanitizeHouseId(draft.houseId) + "-业务标记.dxf"),
                BusinessMarkerDxfWriter.writeSketch(draft)
            )
            writeArtifact(
                draft,
                ArtifactStorage.reference(packageScope, sanitizeHouseId(draft.houseId) + "-业务标记坐标说明.txt"),
                BusinessMarkerDxfWriter.COORDINATE_NOTICE.toByteArray()
            )
        }
        return dxf
    }

    // Writes a new numbered result version: result and page DXFs, hand draft, model snapshot, a
    // diagnostic zip and an audit record. Earlier versions are marked invalid and the new one
    // becomes current.
    fun generateResult(
        draft: HouseDraft,
        frameText: String,
        template: ProjectTemplate
    ): ArtifactRecord {
        val verified = SolveRecordPolicy.requireReusable(draft, template)
        persistSnapshot(draft)
        val result = ResultDxfWriter.write(draft, verified, frameText, template)
        val handDraft = DxfWriter.write(draft, verified)
        // The number is the highest existing one plus one, so versions 1 and 3 give 4, padded
        // below to "004".
        val version = (draft.resultVersions.maxOfOrNull { it.versionNumber } ?: 0) + 1
        val packageScope = ArtifactStorage.scope(projectId, draft.surveyRecordId)
        val resultReference = ArtifactStorage.reference(
            packageScope,
            sanitizeHouseId(draft.houseId) + "" + version.toString().padStart(3, '0')
        )
        val resultFile = artifactFile(resultReference + "-成果图.dxf")
        val handFile = artifactFile(resultReference + "")
        val modelFile = artifactFile("$resultReference-model.json")
        // The model bytes are taken before the new record is added to the draft, so the stored
        // model does not list this version.
        val modelBytes = draft.toJson().toString(2).toByteArray()

        data class Output(
            val bytes: ByteArray,
            val reference: String,
            val digest: String
        )
        // Ordered as result, pages, hand draft, model.
        val outputs = buildList {
            add(Output(result.bytes, resultReference + "-成果图.dxf", sha256(result.bytes)))
            result.pages.forEachIndexed { index, pageBytes ->
                add(Output(
                    pageBytes,
                    resultReference + "" + (index + 1) + "",
                    sha256(pageBytes)
                ))
            }
            add(Output(handDraft, resultReference + "", sha256(handDraft)))
            add(Output(modelBytes, "$resultReference-model.json", sha256(modelBytes)))
        }
        val resultOutput = outputs.first()
        // outputs holds result, pages, hand draft and model, so with 2 pages its size is 5: pages
        // are items 1 and 2, the hand draft is item 3 and the model is item 4.
        val pageOutputs = outputs.drop(1).take(outputs.size - 3)
        val handOutput = outputs[outputs.size - 2]
        val modelOutput = outputs.last()
        val packageBytes = runtime.packageBytes()
        val frameBytes = runtime.frameSourceBytes(template)
        val frameDigest = runtime.frameSourceSha256(template)
        // The frame text is converted to bytes here and hashed for both the manifest and the audit
        // record.
        val frameText = frameText.toByteArray()
        val frameTextDigest = sha256(frameText)
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val manifest = JSONObject()
            .put("schema", "anyfield.property-survey.result-version/1")
            .put("projectId", draft.projectId)
            .put("projectName", projectName)
            .put("houseId", draft.houseId)
            .put("version", version)
            .put("sourceRevision", draft.revision)
            .put("templateId", draft.templateId)
            .put("templateVersion", draft.templateVersion)
            .put("templatePackageSha256", template.packageSha256)
            .put("frameAsset", template.frameAsset)
            .put("frameSha256", frameDigest)
            .put("framePlanSha256", frameTextDigest)
            .put("scale", result.scale)
            .put("generator", "" + versionName)
            .put("files", JSONArray().apply {
                put(JSONObject().put("name", modelFile.name).put("sha256", modelOutput.digest).put("role", "authoritative-model"))
                put(JSONObject().put("name", handFile.name).put("sha256", handOutput.digest).put("role", "hand-draft"))
                put(JSONObject().put("name", resultFile.name).put("sha256", resultOutput.digest).put("role", "delivery-result"))
                put(JSONObject().put("name", "template.propertytemplate").put("sha256", sha256(packageBytes)).put("role", "template-package"))
                put(JSONObject().put("name", "frame-plan.json").put("sha256", frameTextDigest).put("role", "compiled-frame"))
                if (frameBytes != null) put(JSONObject().put("name", "frame.dxf").put("sha256", frameDigest).put("role", "frame-source"))
                pageOutputs.forEach {
                    put(JSONObject().put("name", it.reference).put("sha256", it.digest).put("role", "delivery-result-page"))
                }
            })
        // The diagnostic zip is built in memory, so its hash can be stored in the record before
        // any file is written.
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { output ->
            output.addZip("manifest.json", manifest.toString(2).toByteArray())
            output.addZip("model.json", modelBytes)
            output.addZip("hand-draft.dxf", handDraft)
            output.addZip("result.dxf", result.bytes)
            output.addZip("solve.json", verified.toJson().toString(2).toByteArray())
            output.addZip("template.propertytemplate", packageBytes)
            output.addZip("frame-plan.json", frameText)
            if (frameBytes != null) output.addZip("frame.dxf", frameBytes)
            pageOutputs.forEach {
                output.addZip(it.reference, it.bytes)
            }
        }
        val diagnosticPackageBytes = buffer.toByteArray()
        val record = ArtifactRecord(
            kind = "result-dxf",
            fileName = resultReference + "-成果图.dxf",
            sha256 = resultOutput.digest,
            sourceRevision = draft.revision,
            versionNumber = version,
            modelFileName = "$resultReference-model.json",
            modelSha256 = modelOutput.digest,
            handDraftFileName = resultReference + "",
            handDraftSha256 = handOutput.digest,
            diagnosticFileName = "$resultReference-诊断包.propertypkg",
            diagnosticSha256 = sha256(diagnosticPackageBytes),
            pageFiles = pageOutputs.associate {
                it.reference to it.digest
            }
        )
        // Each write checks again that the object exists and refuses to replace an existing file
        // with different content.
        writeArtifact(draft, resultReference + "-成果图.dxf", result.bytes)
        pageOutputs.forEach {
            writeArtifact(draft, it.reference, it.bytes)
        }
        writeArtifact(draft, resultReference + "", handDraft)
        writeArtifact(draft, "$resultReference-model.json", modelBytes)
        writeArtifact(draft, "$resultReference-诊断包.propertypkg", diagnosticPackageBytes)
        draft.resultVersions.forEach { it.valid = false }
        draft.resultVersions.add(record)
        draft.resultArtifact = record
        // persistSnapshot keeps the revision, so the audit's sourceRevision equals the record's.
        persistSnapshot(draft)
        val auditJson = JSONObject()
            .put("schema", "anyfield.property-survey.result-audit/1")
            .put("projectId", draft.projectId)
            .put("projectName", projectName)
            .put("houseId", draft.houseId)
            .put("sourceRevision", draft.revision)
            .put("templateId", draft.templateId)
            .put("templateVersion", draft.templateVersion)
            .put("templatePackageSha256", template.packageSha256)
            .put("frameAsset", template.frameAsset)
            .put("frameSha256", frameDigest)
            .put("framePlanSha256", frameTextDigest)
            .put("generator", "" + versionName)
            .put("scale", result.scale)
            .put("pageFiles", JSONObject(record.pageFiles))
            .put("areaSquareMeters", result.areaSquareMeters)
            .put("version", version)
            .put("output", record.fileName)
            .put("outputSha256", record.sha256)
            .put("handDraft", record.handDraftFileName)
            .put("handDraftSha256", record.handDraftSha256)
            .put("model", record.modelFileName)
            .put("modelSha256", record.modelSha256)
            .put("diagnostic", record.diagnosticFileName)
            .put("diagnosticSha256", record.diagnosticSha256)
            .put("generatedAt", record.createdAt)
            .toString(2)
            .toByteArray()
        writeArtifact(draft, resultReference + "-生成记录.json", auditJson)
        return record
    }

    // Loads the stored model of a verified version and adopts it as the current draft. The current
    // record, revision and version list are kept, and only the restored version stays valid.
    fun restoreResultVersion(current: HouseDraft, record: ArtifactRecord): HouseDraft {
        verifyVersionFiles(record)
        val draft = HouseDraft.fromJson(JSONObject(artifactFile(record.modelFileName).readText()))
        val origins = localContinuationState(current.houseId)
            ?.optJSONObject("artifactOrigins")
        val origin = origins?.optJSONObject(record.modelFileName)
        // A downloaded origin with a matching hash whose name has four slash-separated parts, such
        // as "a/r/b/c", where the second part is the current record, lets the stored model take on
        // this project id.
        if (origin != null && origin.getString("sha256") == record.modelSha256) {
            val originNameParts = origin.getString("fileName").split('/')
            if (originNameParts.size == 4 &&
                originNameParts[1] == current.surveyRecordId &&
                draft.surveyRecordId == current.surveyRecordId
            ) {
                draft.projectId = projectId
            }
        }
        if (origin != null) {
            // Downloaded versions reuse the photos already stored for the current record.
            val currentPhotos = current.photos.associateBy { it.id }
            val recoveredPhotos = draft.photos.map { historicalPhoto ->
                val currentPhoto = currentPhotos[historicalPhoto.id]
                // Every historical photo must still exist in the current draft with the same form,
                // record and item; otherwise restoring fails and the current draft is left as it
                // was.
                require(
                    currentPhoto != null &&
                        currentPhoto.formId == historicalPhoto.formId &&
                        currentPhoto.recordId == historicalPhoto.recordId &&
                        currentPhoto.itemId == historicalPhoto.itemId
                ) { "此成果版本的原照片未完整下载，当前资料已保留" }
                historicalPhoto.copy(uri = currentPhoto.uri)
            }
            draft.photos.apply { clear(); addAll(recoveredPhotos) }
        }
        require(
            draft.projectId == projectId &&
                draft.surveyRecordId == current.surveyRecordId
        ) {
            "该成果属于其他调查对象"
        }
        require(
            draft.templateId == current.templateId &&
                draft.templateVersion == current.templateVersion
        ) {
            "该成果使用旧模板，请按当前模板重新解算生成"
        }
        // Taking the current revision makes save's increment continue the current sequence.
        draft.revision = current.revision
        draft.resultVersions.apply {
            clear()
            addAll(current.resultVersions)
            forEach { it.valid = it.fileName == record.fileName }
        }
        // Throws when the record is not among the current draft's versions.
        draft.resultArtifact = draft.resultVersions.first { it.fileName == record.fileName }
        save(draft)
        return draft
    }

    // Returns false when the version is unknown; otherwise deletes its files and removes it from
    // the draft. An existing file that cannot be deleted throws before the draft is changed.
    fun deleteResultVersion(draft: HouseDraft, record: ArtifactRecord): Boolean {
        val version = draft.resultVersions.firstOrNull {
            it.fileName == record.fileName
        } ?: return false
        // The audit file name is derived by replacing the result-file suffix; blank names are
        // skipped.
        val references = (listOf(
            version.fileName,
            version.handDraftFileName,
            version.modelFileName,
            version.diagnosticFileName,
            version.fileName.substringBeforeLast("-成果图.dxf") + "-生成记录.json"
        ) + version.pageFiles.keys).filter { it.isNotBlank() }
        references.forEach { reference ->
            val file = artifactFile(reference)
            if (file.isFile && !file.delete()) error("无法清除版本文件：$reference")
        }
        draft.resultVersions.removeAll { it.fileName == version.fileName }
        if (draft.resultArtifact?.fileName == version.fileName) {
            // The current result falls back to the last valid version, or to null when none is
            // valid.
            draft.resultArtifact = draft.resultVersions.lastOrNull { it.valid }
        }
        save(draft)
        return true
    }

    // Each of the four main files and every page file must have a non-blank name and digest,
    // exist, and hash to the recorded value.
    private fun verifyVersionFiles(version: ArtifactRecord) {
        listOf(
            version.fileName to version.sha256,
            version.handDraftFileName to version.handDraftSha256,
            version.modelFileName to version.modelSha256,
            version.diagnosticFileName to version.diagnosticSha256
        ).forEach { (name, digest) ->
            require(name.isNotBlank() && digest.isNotBlank()) { "成果版本文件配对信息不完整" }
            val file = artifactFile(name)
            require(file.isFile) { "成果版本缺少文件：$name" }
            require(sha256(file.readBytes()) == digest) { "成果版本文件校验失败：$name" }
        }
        version.pageFiles.forEach { (name, digest) ->
            require(name.isNotBlank() && digest.isNotBlank()) { "成果版本文件配对信息不完整" }
            val file = artifactFile(name)
            require(file.isFile) { "成果版本缺少文件：$name" }
            require(sha256(file.readBytes()) == digest) { "成果版本文件校验失败：$name" }
        }
    }

    fun artifactFile(record: ArtifactRecord) = artifactFile(record.fileName)

    fun artifactFileByName(name: String) = artifactFile(name)

    // Uses the app-specific external directory when shared storage is available and falls back to
    // internal storage when it returns null.
    private fun exportsDirectory(): File =
        context.getExternalFilesDir("exports") ?: File(context.filesDir, "exports")

    private fun artifactFile(name: String): File {
        val root = exportsDirectory()
        return ArtifactStorage.resolve(root, projectId, name)
    }

    // Artifact temp files live in the cache, because commitFile accepts only files under cacheDir.
    private fun artifactWorkDirectory(): File {
        val directory = File(context.cacheDir, "artifact-generation")
        check(directory.isDirectory || directory.mkdirs()) { "无法创建成果缓存目录" }
        return directory
    }

    private fun newArtifactTemporaryFile(): File =
        File.createTempFile(".artifact-", ".tmp", artifactWorkDirectory())

    // The temp file is synced before commit and deleted whether the commit succeeds or fails.
    private fun writeArtifact(draft: HouseDraft, reference: String, bytes: ByteArray): File {
        val temp = newArtifactTemporaryFile()
        return try {
            temp.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            commitDerivedFileIfObjectExists(
                draft.houseId,
                draft.surveyRecordId,
                reference,
                temp,
                sha256(bytes)
            ).also { temp.delete() }
        } catch (failure: Throwable) {
            temp.delete()
            throw failure
        }
    }

    // The temp file sits beside the target with a fixed suffix and is synced before the rename, so
    // the target holds either the old or the new content.
    private fun atomicWrite(target: File, bytes: ByteArray) {
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        replaceAtomically(temp, target)
    }

    // Falls back to a non-atomic replace when the file system does not support ATOMIC_MOVE.
    private fun replaceAtomically(temp: File, target: File) {
        try {
            Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun ZipOutputStream.addZip(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name))
        write(bytes)
        closeEntry()
    }

    // Lowercase hex with two digits per byte, so a byte of 10 becomes "0a"; the output matches the
    // digest pattern checked in commitFile.
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    // Reads the file in 64 KiB blocks, so large packages are never held in memory while being
    // hashed.
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun modelFile(houseId: String) = File(
        File(houses, sanitizeHouseId(houseId)),
        "model.json"
    )

    // Adds a counter starting at 2 until the name is free; with A1 and A1-2 taken, base A1 gives
    // A1-3.
    private fun uniqueHouseId(base: String): String {
        var candidate = sanitizeHouseId(base)
        var index = 2
        while (File(houses, candidate).exists()) {
            candidate = "${sanitizeHouseId(base)}-$index"
            index += 1
        }
        return candidate
    }

    // Trims, replaces each of \ / : * ? " < > | with an underscore and keeps at most 80
    // characters; for example, "A/B:1" becomes "A_B_1".
    private fun sanitizeHouseId(value: String): String = value
        .trim()
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .take(80)
        .ifBlank { "" }

    // The houses array is taken from listHouseIds when the index is written, so it lists only
    // houses whose model.json already exists at that moment.
    private fun saveIndex(activeHouseId: String) {
        root.mkdirs()
        val json = JSONObject()
            .put("schema", "anyfield.property-survey.project/1")
            .put("id", projectId)
            .put("name", projectName)
            .put("activeHouseId", activeHouseId)
            .put("houses", JSONArray(listHouseIds()))
        val next = File(root, "project.json.tmp")
        next.writeText(json.toString(2))
        Files.move(
            next.toPath(),
            indexFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    }

    companion object {
        /**
         * The lock comes from ProjectStorageLifecycle, so storage work of every repository in the
         * process, across projects, runs one at a time.
         */
        private val storageLock = ProjectStorageLifecycle.lock

        /** The artifact id of a house's working package: one scope the package and the photo directory share. */
        private const val WORKING_PACKAGE_SCOPE = "00000000-0000-0000-0000-000000000000"
    }
}
