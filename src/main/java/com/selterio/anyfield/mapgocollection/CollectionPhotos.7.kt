package com.selterio.anyfield.mapgocollection

import android.content.Context
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// This file is an excerpt of the CollectionPhotos class. It shows the routine that renames
// a record's owned photos, rolls the renames back when one fails, and the shared lock it holds.
// Members used here and declared elsewhere in the class:
//   fun list(project: CollectionProject, number: String, category: String): List<CollectionPhoto>
//   fun renameExact(project: CollectionProject, number: String, category: String, photo: CollectionPhoto, name: String)
class CollectionPhotos(private val context: Context) {
    companion object {
        /**
         * Held in the companion, so renames are serialized across all instances.
         */
        internal val originLock = ReentrantLock()
    }

    fun renameRecord(
        project: CollectionProject,
        number: String,
        form: SurveyForm,
        old: String,
        next: String,
    ): List<AttachmentPhotoRules.Rename> = originLock.withLock {
        val category = requireNotNull(form.photoCategory)
        val rows = CollectionSync(context.filesDir, project, RenameRecordRemote()).remotePhotos(number)
        val record = SurveyRepository(context.filesDir, project).load(number).forms[form.id]
            .orEmpty().singleOrNull { it.values[form.numberField] == old }
        rows.forEach {
            if (it.optString("rowId") == record?.id) {
                val owner = it.optJSONObject("owner")
                // A row with no owner counts as the user's own; any other owner blocks the rename.
                check(owner == null || owner.optBoolean("mine")) { "该记录含他人照片，记录编号请由内业处理。" }
            }
        }
        val photos = list(project, number, category)
        val plan = AttachmentPhotoRules.renamePlan(
            form,
            old,
            next,
            photos.filter(CollectionPhoto::owned).map(CollectionPhoto::name),
            photos.map(CollectionPhoto::name).toSet(),
        )
        val renamed = mutableListOf<AttachmentPhotoRules.Rename>()
        runCatching {
            plan.forEach { step ->
                val photo = photos.single { it.owned && it.name == step.oldName }
                renameExact(project, number, category, photo, step.newName)
                // Only finished steps are recorded, so the rollback reverses exactly those, newest
                // first.
                renamed += step
            }
        }.onFailure { first ->
            renamed.reversed().forEach { step ->
                runCatching {
                    // Earlier steps already changed names on disk, so the rollback lists the
                    // photos again and finds each one by its new name.
                    val photo = list(project, number, category).single { it.owned && it.name == step.newName }
                    renameExact(project, number, category, photo, step.oldName)
                }.onFailure(first::addSuppressed)
            }
            // Each failed undo is attached to the first error as suppressed, so every undo is
            // tried and the caller still sees the first error.
            throw first
        }.getOrThrow()
        plan
    }
}
