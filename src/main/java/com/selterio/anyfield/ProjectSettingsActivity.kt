/*
 * Shows one project's settings screen, where the user can rename the project, see its template,
 * check pending sync items, edit the cloud upload policy and delete the project. Unsaved input,
 * meaning the name text and a JSON snapshot of the upload checkboxes, survives in two ways: in the
 * instance-state Bundle when the activity is recreated, and in AppAccessDraftStore under the key
 * "project-settings:<id>" while the app-access flow interrupts it. The upload section starts empty
 * and is filled later from a background server request, only for cloud projects and signed-in
 * users. Deletion queues the cloud deletion first and only then deletes locally, with both steps
 * handed to ProjectWriteQueue for that project id.
 */
package com.selterio.anyfield

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.access.AppAccessDraftStore
import com.selterio.anyfield.generic.GenericProjectSync
import com.selterio.anyfield.project.ProjectRepository
import com.selterio.anyfield.project.SurveyProject
import com.selterio.anyfield.propertysurvey.application.ProjectWriteQueue
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

/**
 * Implements AppAccessDraftPreserver so the app-access flow can ask this screen to persist its
 * draft before interrupting, and tell it when to resume.
 */
class ProjectSettingsActivity : Activity(), AppAccessDraftPreserver {
    companion object {
        const val EXTRA_PROJECT_ID = "project_id"
        /**
         * Returned after a deletion, including a failed delete that still removed the project, so
         * the caller can tell it apart from RESULT_OK, which follows a rename.
         */
        const val RESULT_PROJECT_DELETED = 9301
    }

    /**
     * These fields stay null until onCreate builds the editor and renderUploadSettings builds the
     * checkboxes; snapshotUploadDraft and preserveForAppAccess treat null as "nothing to capture
     * yet".
     */
    private var accessNameEditor: EditText? = null
    private var accessUploadEnabled: CheckBox? = null
    private var accessUploadRevision: Int? = null
    /**
     * A linked map keeps the category keys in the order they were added, so snapshots list them in
     * that order.
     */
    private val accessUploadOptions = linkedMapOf<String, CheckBox>()
    /**
     * Set to true when preservation starts and false on resume. A write that finishes after resume
     * therefore sees false and deletes the draft it just wrote.
     */
    private var accessDraftHeld = false
    /**
     * Lazy so noBackupFilesDir is only read after the activity has a context.
     */
    private val accessDraftStore by lazy { AppAccessDraftStore(File(noBackupFilesDir, "app-access-drafts-v1")) }
    /**
     * Raw upload JSON carried over from a Bundle or persisted draft; renderUploadSettings reads it
     * once and then clears it.
     */
    private var restoredUploadDraft: String? = null
    /**
     * Assigned in onCreate before loadUploadSettings can run, because the load callback writes
     * into this container.
     */
    private lateinit var uploadSettingsHost: LinearLayout

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back press only hides a visible keyboard; a second one leaves the screen.
        if (dismissVisibleIme()) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()
        val repository = ProjectRepository(this)
        // An exception from find is handled like a missing project, and the screen closes without
        // a result.
        val project = runCatching { repository.find(projectId) }.getOrNull()
        if (project == null) { finish(); return }
        // The persisted draft is read only on a fresh start. After recreation the Bundle is the
        // source, so a stale stored draft cannot override newer in-memory edits.
        val persistedDraft = if (savedInstanceState == null) {
            accessDraftStore.read("project-settings:$projectId")
        } else null
        restoredUploadDraft = savedInstanceState?.getString("project-settings.upload")
            ?: persistedDraft?.get("upload")

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PaperPalette.paper)
            addView(PaperUi.header(this@ProjectSettingsActivity, "项目设置", { onBackPressed() }))
            val form = LinearLayout(this@ProjectSettingsActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(20), dp(20), dp(20))
                addView(label("项目名称"))
                val editor = EditText(this@ProjectSettingsActivity).apply {
                    // Precedence is Bundle name, then persisted draft name, then the stored
                    // project name.
                    setText(savedInstanceState?.getString("project-settings.name")
                        ?: persistedDraft?.get("name") ?: project.name)
                    setSingleLine(true)
                    textSize = 16f
                    setPadding(dp(4), 0, dp(4), 0)
                    background = PaperUi.inputLine(this@ProjectSettingsActivity)
                }
                accessNameEditor = editor
                addView(editor, LinearLayout.LayoutParams(-1, dp(50)))
                PaperUi.revealOnFocus(editor)
                addView(label("调查模板"))
                addView(value(project.templateName))
                addView(label("模板版本"))
                addView(value(project.templateVersion))
                // Trims the text and rejects blank names in place. On success it clears the
                // persisted draft before finishing with RESULT_OK; on failure it shows the
                // exception message and keeps the screen open.
                fun saveProjectName() {
                    val nextName = editor.text.toString().trim()
                    if (nextName.isBlank()) { editor.error = "请输入项目名称"; editor.requestFocus(); return }
                    runCatching { repository.rename(projectId, nextName) }
                        .onSuccess {
                            accessDraftStore.remove("project-settings:$projectId")
                            setResult(RESULT_OK)
                            finish()
                        }
                        .onFailure { Toast.makeText(this@ProjectSettingsActivity, it.message ?: "保存失败", Toast.LENGTH_LONG).show() }
                }
                editor.submitOnImeDone { saveProjectName() }
                addView(
                    PaperUi.action(this@ProjectSettingsActivity, "保存", strong = true) { saveProjectName() },
                    LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(22) }
                )
                // Left empty here and filled asynchronously by loadUploadSettings, so the rest of
                // the form does not wait on the network.
                uploadSettingsHost = LinearLayout(this@ProjectSettingsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                }
                addView(uploadSettingsHost)
                // The sync-details button appears only for projects that have a cloudProjectId.
                project.cloudProjectId?.let { cloudProjectId ->
                    addView(
                        PaperUi.action(this@ProjectSettingsActivity, "同步详情") {
                            // Joins house items and survey-record items into one list of lines,
                            // each formatted as a prefix, the item's first value, a colon and its
                            // second value.
                            val items = ProjectCloudSync.pendingStatus(this@ProjectSettingsActivity, projectId)
                                .map { "房屋 ${it.first}：${it.second}" } +
                                GenericProjectSync.pendingStatus(this@ProjectSettingsActivity, projectId)
                                    .map { "调查记录 ${it.first}：${it.second}" }
                            // With no pending items, the dialog shows a single placeholder line.
                            val message = items.ifEmpty { listOf("本机没有待同步内容") }.joinToString("\n")
                            AlertDialog.Builder(this@ProjectSettingsActivity)
                                .setTitle("同步详情")
                                .setMessage(message)
                                .setPositiveButton("关闭", null)
                                .show()
                        },
                        LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) }
                    )
                }
                addView(label("危险操作"))
                addView(
                    PaperUi.action(this@ProjectSettingsActivity, "删除项目") {
                        confirmDelete(project) {
                            // Queue the cloud deletion before the local data is removed.
                            val retention = runCatching {
                                ProjectMetadataSync.queueDeletion(this@ProjectSettingsActivity, project).getOrThrow()
                            }
                            ProjectWriteQueue.execute(projectId) {
                                // If queueing the cloud deletion failed, the local delete is
                                // skipped and that failure is reported instead.
                                val result = if (retention.isSuccess) {
                                    runCatching { repository.delete(projectId) }
                                } else retention
                                runOnUiThread {
                                    result.onSuccess {
                                        ProjectMetadataSync.retryAsync(this@ProjectSettingsActivity)
                                        setResult(RESULT_PROJECT_DELETED)
                                        finish()
                                    }.onFailure { failure ->
                                        val stillExists = repository.find(projectId) != null
                                        if (stillExists) {
                                            ProjectMetadataSync.queueCreated(this@ProjectSettingsActivity, project)
                                        } else {
                                            ProjectMetadataSync.retryAsync(this@ProjectSettingsActivity)
                                            setResult(RESULT_PROJECT_DELETED)
                                            finish()
                                        }
                                        val message = failure.message ?: "删除失败"
                                        Toast.makeText(this@ProjectSettingsActivity, message, Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    },
                    LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(28) }
                )
            }
            // Weight 1 with zero height lets the scroll area fill the space left below the header.
            addView(
                ScrollView(this@ProjectSettingsActivity).apply {
                    isFillViewport = true
                    addView(PaperUi.formColumn(this@ProjectSettingsActivity, form))
                },
                LinearLayout.LayoutParams(-1, 0, 1f)
            )
        }
        setContentView(body)
        applyAnyFieldSystemBars(body)
        applyAnyFieldPreferences()
        // Upload settings are requested only for cloud projects while signed in. Otherwise the
        // host stays empty.
        project.cloudProjectId?.let { cloudProjectId ->
            if (AnyWebClient(this).isSignedIn()) loadUploadSettings(cloudProjectId)
        }
    }

    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) {
        accessDraftHeld = true
        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()
        // If the editor has not been built yet there is nothing to save, so the call reports
        // success at once. That early return also skips the draft cleanup in the callback.
        val draftName = accessNameEditor?.text?.toString() ?: return onComplete(Result.success(Unit))
        if (projectId.isBlank()) return onComplete(Result.success(Unit))
        val draft = linkedMapOf("name" to draftName)
        // Adds the upload snapshot when one exists, which is either the live checkboxes or the
        // still-unconsumed restored draft.
        snapshotUploadDraft()?.let { draft["upload"] = it }
        val activity = this
        ProjectWriteQueue.execute(projectId) {
            val persisted = runCatching {
                // Existence is checked inside the queued block, so a project deleted meanwhile has
                // its drafts removed instead of getting a new draft.
                if (ProjectRepository(activity.applicationContext).find(projectId) != null) {
                    accessDraftStore.write("project-settings:$projectId", draft)
                } else {
                    accessDraftStore.removeProject(projectId)
                }
            }
            runOnUiThread {
                onComplete(persisted)
                // Runs after onComplete. If resumeAfterAppAccess has already cleared the flag, the
                // draft written above is removed so it is not restored later.
                if (!accessDraftHeld) accessDraftStore.remove("project-settings:$projectId")
            }
        }
    }

    /**
     * Resuming clears the flag and drops the persisted draft, because the live views now hold the
     * state again.
     */
    override fun resumeAfterAppAccess() {
        accessDraftHeld = false
        accessDraftStore.remove(
            "project-settings:${intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()}"
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        accessNameEditor?.let { outState.putString("project-settings.name", it.text.toString()) }
        snapshotUploadDraft()?.let { outState.putString("project-settings.upload", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Fetches the cloud project on a daemon thread and posts the result back to the UI thread.
     */
    private fun loadUploadSettings(cloudProjectId: String) {
        val activity = this
        thread(name = "AnyField-project-policy", isDaemon = true) {
            val result = runCatching {
                AnyWebClient(activity).request("/api/projects/$cloudProjectId", authenticated = true)
                    .getJSONObject("project")
            }
            runOnUiThread {
                // Skips the view update when the activity is already finishing.
                if (isFinishing) return@runOnUiThread
                val host = uploadSettingsHost
                // The host is cleared before any check. A failed request, missing permission or
                // missing policy therefore leaves the section empty, and a reload replaces rather
                // than duplicates it.
                host.removeAllViews()
                val project = result.getOrNull() ?: return@runOnUiThread
                val permissions = project.optJSONArray("permissions")
                // A missing permissions array gives an empty range, so canManage is false.
                val canManage = (0 until (permissions?.length() ?: 0)).any {
                    permissions?.optString(it) == "project.upload_policy.manage"
                }
                if (!canManage) return@runOnUiThread
                val policy = project.optJSONObject("uploadPolicy") ?: return@runOnUiThread
                renderUploadSettings(cloudProjectId, policy)
            }
        }
    }

    private fun renderUploadSettings(cloudProjectId: String, policy: JSONObject) {
        val context = this
        // Reuse the retained draft only when it matches the current policy revision.
        val restoredDraft = restoredUploadDraft?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()?.takeIf {
                it.optInt("revision", -1) == policy.optInt("revision", -2)
            }
        }
        // Consumed once, so a later reload, for example after saving, shows the server state.
        restoredUploadDraft = null
        val host = uploadSettingsHost
        host.addView(label("业务数据上传"))
        val master = CheckBox(context).apply {
            text = "自动上传项目业务数据"
            isChecked = (restoredDraft ?: policy).optBoolean("businessDataEnabled")
        }
        accessUploadEnabled = master
        // Stores the server revision the checkboxes were built from, so snapshots carry it and the
        // revision check can accept them later.
        accessUploadRevision = policy.optInt("revision")
        // Cleared because each reload builds new checkbox views.
        accessUploadOptions.clear()
        host.addView(master)
        // A missing categories object leaves every option unchecked.
        val categories = (restoredDraft ?: policy).optJSONObject("categories") ?: JSONObject()
        // Only these three keys are shown and saved, in this order; any other key in the policy is
        // ignored.
        val options = linkedMapOf(
            "sketchPackage" to "草图数据包",
            "resultDrawing" to "房产平面图",
            "photos" to "照片与附件"
        )
        val boxes = linkedMapOf<String, CheckBox>()
        options.forEach { (key, title) ->
            CheckBox(context).apply {
                text = title
                isChecked = categories.optBoolean(key)
                // Options start disabled while the master box is off, and the listener below keeps
                // them in step.
                isEnabled = master.isChecked
            }.also {
                host.addView(it)
                boxes[key] = it
            }
        }
        accessUploadOptions.putAll(boxes)
        master.setOnCheckedChangeListener { _, checked ->
            boxes.values.forEach { it.isEnabled = checked }
        }
        host.addView(
            PaperUi.action(context, "保存上传设置") {
                val activity = this
                // The payload sends the revision from the loaded policy along with the current
                // checkbox states, in the same shape snapshotUploadDraft produces.
                val body = JSONObject()
                    .put("revision", policy.optInt("revision"))
                    .put("businessDataEnabled", master.isChecked)
                    .put(
                        "categories",
                        JSONObject().apply {
                            boxes.forEach { (key, box) ->
                                put(key, box.isChecked)
                            }
                        }
                    )
                thread(name = "AnyField-save-project-policy", isDaemon = true) {
                    val result = runCatching {
                        AnyWebClient(activity).request(
                            "/api/projects/$cloudProjectId/upload-policy",
                            method = "PUT",
                            payload = body,
                            authenticated = true
                        )
                    }
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        result.onSuccess {
                            Toast.makeText(context, "上传设置已保存", Toast.LENGTH_SHORT).show()
                            // Reload to show the policy's new revision.
                            loadUploadSettings(cloudProjectId)
                            // After a successful save, ProjectCloudSync is asked to register and
                            // retry.
                            ProjectCloudSync.registerAndRetryAsync(context)
                        }.onFailure {
                            Toast.makeText(context, it.message ?: "保存失败，请刷新后重试", Toast.LENGTH_LONG).show()
                            // Reload the server's current settings.
                            loadUploadSettings(cloudProjectId)
                        }
                    }
                }
            },
            LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) }
        )
    }

    private fun snapshotUploadDraft(): String? {
        // Before the checkboxes exist, the restored draft is passed through unchanged. A second
        // save or preserve before the server answers therefore does not lose it.
        val master = accessUploadEnabled ?: return restoredUploadDraft
        val revision = accessUploadRevision ?: return restoredUploadDraft
        // Builds the same JSON shape that renderUploadSettings reads back: a revision, the master
        // flag and a categories object.
        return JSONObject()
            .put("revision", revision)
            .put("businessDataEnabled", master.isChecked)
            .put(
                "categories",
                JSONObject().apply {
                    accessUploadOptions.forEach { (key, box) -> put(key, box.isChecked) }
                }
            )
            .toString()
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(PaperPalette.secondary)
        setPadding(0, dp(12), 0, dp(6))
    }

    /**
     * A read-only value styled like the input line, so fixed fields line up with the editable
     * name.
     */
    private fun value(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setTextColor(PaperPalette.ink)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), 0, dp(4), 0)
        background = PaperUi.inputLine(this@ProjectSettingsActivity)
        layoutParams = LinearLayout.LayoutParams(-1, dp(48))
    }

    private fun confirmDelete(project: SurveyProject, onConfirmed: () -> Unit) {
        val client = AnyWebClient(this)
        val signedIn = client.isSignedIn()
        // The confirmation text comes from ProjectDeletionCopy, which is given the project, the
        // account id and the sign-in state.
        val message = ProjectDeletionCopy.message(project, client.accountId, signedIn)
        val dialog = AlertDialog.Builder(this)
            .setTitle("删除项目")
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> onConfirmed() }
            .create()
        // Buttons exist only once the dialog is shown, so the destructive colour is applied in the
        // show listener.
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(PaperPalette.error) }
        dialog.show()
    }

    /**
     * Converts dp to pixels, truncating any fraction; for example, 20 dp at density 2.625 is 52.5,
     * which becomes 52 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
