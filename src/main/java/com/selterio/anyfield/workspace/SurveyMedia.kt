package com.selterio.anyfield.workspace

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selterio.anyfield.PaperPalette
import com.selterio.anyfield.PaperUi
import com.selterio.anyfield.ProjectActivity
import com.selterio.anyfield.propertysurvey.PropertySurveyStatusTone
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import com.selterio.anyfield.propertysurvey.media.GenericMediaKind
import com.selterio.anyfield.propertysurvey.media.GenericMediaOwner
import com.selterio.anyfield.propertysurvey.media.GenericMediaRecord
import com.selterio.anyfield.propertysurvey.media.MediaStore
import com.selterio.anyfield.telemetry.TelemetryRuntime
import com.selterio.anyfield.template.FieldDefinition
import com.selterio.anyfield.template.FieldType
import com.selterio.anyfield.template.FormSection
import com.selterio.anyfield.template.GenericFormAdapter
import com.selterio.anyfield.template.MediaConfiguration
import com.selterio.anyfield.template.TemplatePage
import java.io.File
import android.provider.MediaStore as SystemMediaStore

/** A photo or attachment already stored for a media field, with its file. */
internal class MediaCandidate(val record: GenericMediaRecord, val file: File)

/**
 * onLongClick returns what handleSurveyMediaLongClick reports, which Android treats as whether the
 * long click was consumed.
 */
private class SurveyMediaLongClickListener(
    private val configuration: MediaConfiguration,
    private val list: List<MediaCandidate>,
    private val activity: ProjectActivity,
    private val owner: GenericMediaOwner,
    private val kind: GenericMediaKind
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return handleSurveyMediaLongClick(this.configuration, this.list, this.activity, this.owner, this.kind, view)
    }
}

/**
 * The field's stored items, then one entry per photo category (or one entry): a tap takes a photo
 * or picks an attachment, a long press picks from the gallery.
 */
internal fun ProjectActivity.surveyMedia(
    page: TemplatePage,
    section: FormSection,
    recordId: String,
    field: FieldDefinition,
): View {
    val kind = if (field.type == FieldType.PHOTO) GenericMediaKind.PHOTO else GenericMediaKind.ATTACHMENT
    val configuration = field.media
    val store = MediaStore(filesDir)
    val candidates = store.list(project.id)
        .filter {
            it.owner.pageId == page.id && it.owner.sectionId == section.id &&
                it.owner.recordId == recordId && it.owner.fieldId == field.id
        }
        .map { MediaCandidate(it, store.file(it)) }
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    candidates.forEach { candidate ->
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(4))
            if (kind == GenericMediaKind.PHOTO) {
                addView(ImageView(this@surveyMedia).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(PaperPalette.control)
                    BitmapFactory.decodeFile(candidate.file.path, BitmapFactory.Options().apply { inSampleSize = 8 })
                        ?.let(::setImageBitmap)
                }, LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginEnd = dp(10) })
            }
            addView(TextView(this@surveyMedia).apply {
                text = "${candidate.record.displayName.ifBlank { candidate.record.storedName }} · " +
                    "${(candidate.record.sizeBytes + 1023) / 1024} KB"
                textSize = 14f
                setTextColor(PaperPalette.ink)
            })
        })
    }
    val categories: List<String?> = configuration?.categories.orEmpty().ifEmpty { listOf(null) }
    val entries = LinearLayout(this)
    categories.forEach { category ->
        val owner = GenericMediaOwner(project.id, page.id, section.id, recordId, field.id, category)
        val label = (if (kind == GenericMediaKind.PHOTO) "拍照" else "添加附件") +
            category?.takeIf { categories.size > 1 }
                ?.let { id -> "·" + (field.options.firstOrNull { it.value == id }?.label ?: id) }.orEmpty()
        entries.addView(PaperUi.action(this, label) {
            startGenericMedia(configuration, candidates, owner, kind, pick = kind == GenericMediaKind.ATTACHMENT)
        }.apply {
            isEnabled = GenericFormAdapter.editable(field)
            if (configuration != null) setOnLongClickListener(SurveyMediaLongClickListener(configuration, candidates, this@surveyMedia, owner, kind))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginEnd = dp(8) })
    }
    column.addView(entries)
    configuration?.let {
        column.addView(TextView(this).apply {
            text = "已有 ${candidates.size} 份，最多 ${it.maxCount} 份"
            textSize = 12f
            setTextColor(PaperPalette.muted)
        })
    }
    return column
}

/** A long press on a media entry picks from the gallery (photos) or files (attachments). */
internal fun handleSurveyMediaLongClick(
    configuration: MediaConfiguration,
    list: List<MediaCandidate>,
    activity: ProjectActivity,
    owner: GenericMediaOwner,
    kind: GenericMediaKind,
    view: View,
): Boolean {
    if (!view.isEnabled) return false
    activity.startGenericMedia(configuration, list, owner, kind, pick = true)
    return true
}

/**
 * The owner stays pending (and holds back an access checkpoint) until the camera or picker
 * answers.
 */
private fun ProjectActivity.startGenericMedia(
    configuration: MediaConfiguration?,
    list: List<MediaCandidate>,
    owner: GenericMediaOwner,
    kind: GenericMediaKind,
    pick: Boolean,
) {
    if (configuration != null && list.size >= configuration.maxCount) {
        PaperUi.feedback(this, "最多允许${configuration.maxCount}份")
        return
    }
    flushPendingAnswers()
    pendingMediaOwner = owner
    pendingMediaKind = kind
    if (!pick) {
        launchGenericCamera()
        return
    }
    runCatching {
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (kind == GenericMediaKind.PHOTO) "image/*" else "*/*"),
            ProjectActivity.REQUEST_GENERIC_PICK,
        )
    }.onFailure { abandonGenericMedia("无法打开文件选择") }
}

private fun ProjectActivity.abandonGenericMedia(message: String) {
    pendingMediaOwner = null
    pendingMediaKind = null
    drainAppAccessPreservation()
    setWorkspaceStatus(message, PropertySurveyStatusTone.ERROR)
}

/**
 * The camera writes into a new picture of the phone's gallery, which stays there as the phone's
 * copy. Without the camera permission it is asked for first.
 */
internal fun ProjectActivity.launchGenericCamera() {
    if (pendingMediaOwner == null) return
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), ProjectActivity.REQUEST_GENERIC_CAMERA_PERMISSION)
        return
    }
    val uri = MediaStore.newGalleryPicture(contentResolver) ?: return abandonGenericMedia("无法准备照片文件")
    pendingCameraUri = uri
    runCatching {
        startActivityForResult(
            Intent(SystemMediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(SystemMediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            ProjectActivity.REQUEST_GENERIC_CAMERA,
        )
    }.onFailure {
        runCatching { contentResolver.delete(uri, null, null) }
        pendingCameraUri = null
        abandonGenericMedia("无法打开相机")
    }
}

/**
 * Copies the taken or picked file into the project's media store for the pending owner. The copy
 * runs on the project's write queue; while it runs an access checkpoint waits, and a failed copy
 * is kept for the next checkpoint to retry.
 */
internal fun ProjectActivity.processMedia(uri: Uri, camera: Boolean) {
    val owner = pendingMediaOwner
    val kind = pendingMediaKind ?: if (camera) GenericMediaKind.PHOTO else GenericMediaKind.ATTACHMENT
    pendingMediaOwner = null
    pendingMediaKind = null
    if (owner == null || owner.projectId != project.id) {
        drainAppAccessPreservation()
        return
    }
    storeGenericMedia(uri, owner, kind)
}

private fun ProjectActivity.storeGenericMedia(uri: Uri, owner: GenericMediaOwner, kind: GenericMediaKind) {
    mediaStoresInFlight += 1
    val resolver = contentResolver
    val store = MediaStore(filesDir)
    ProjectWriteQueue.execute(owner.projectId) {
        val result = runCatching { store.store(resolver, uri, owner, kind) }
        runOnUiThread {
            mediaStoresInFlight -= 1
            result.onSuccess {
                genericSyncRecords += Triple(owner.pageId, owner.sectionId, owner.recordId)
                TelemetryRuntime.get(this).recordSaved(project, "${owner.pageId}/${owner.sectionId}/${owner.recordId}")
                if (!isFinishing && hasContentHost()) currentPage?.takeIf { it.id == owner.pageId }?.let(::renderPage)
                setWorkspaceStatus("已保存到本机", PropertySurveyStatusTone.SUCCESS)
            }
            result.exceptionOrNull()?.let { error ->
                accessMediaFailure = error
                accessMediaRetry = { storeGenericMedia(uri, owner, kind) }
                setWorkspaceStatus("保存失败：${error.message}", PropertySurveyStatusTone.ERROR)
            }
            drainAppAccessPreservation()
        }
    }
}
