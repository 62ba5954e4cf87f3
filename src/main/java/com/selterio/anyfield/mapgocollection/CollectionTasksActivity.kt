/*
 * Shows the field-task list for one collection project and returns a chosen task to the caller,
 * either by its existing house number or after registering a new one. onCreate checks the account
 * and a 64-character hex project id, confirms through CollectionRepository that the project is
 * still joined, then builds CollectionFieldTasks and a CollectionTasksPanel whose callbacks lead
 * back into this activity. Network refreshes run on worker and local registrations on localWorker.
 * Each posts its result to the UI thread, which updates list, message, loading and offline, and
 * render pushes them to the panel. Each entry point compares the current session with
 * expectedSession and closes the screen when they differ.
 */
package com.selterio.anyfield.mapgocollection

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.widget.EditText
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.AnyWebHttpException
import com.selterio.anyfield.applyAnyFieldOrientation
import com.selterio.anyfield.applyAnyFieldSystemBars
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors

class CollectionTasksActivity : Activity() {
    /**
     * A single thread, so refreshes never overlap; onDestroy calls shutdownNow, which interrupts a
     * refresh that is still running.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from worker so a local registration never waits behind a network refresh;
     * onDestroy uses shutdown, so a queued startLocal still runs.
     */
    private val localWorker = Executors.newSingleThreadExecutor()
    private lateinit var client: AnyWebClient
    /**
     * Captured once in onCreate; a later captureSession that differs means the account changed,
     * and the screen clears its list and finishes.
     */
    private var expectedSession: AccountSession? = null
    private lateinit var repository: CollectionFieldTasks
    private lateinit var panel: CollectionTasksPanel
    private var accountId = ""
    private var projectId = ""
    private var list: FieldTaskList? = null
    /**
     * loading blocks a second refresh while one runs; offline is set only by a refresh failing
     * with IOException; active is true from onResume to onPause and gates user actions.
     */
    private var loading = false; private var offline = false; private var active = false

    /**
     * refresh consults it with an "account.project" key, the elapsed time and whether the user
     * asked; when begin returns false, no refresh starts.
     */
    private val automaticRefresh = CollectionRefreshWindow()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAnyFieldOrientation()
        client = AnyWebClient(this)
        val session = client.captureSession()
        accountId = session.accountId
        expectedSession = session
        projectId = intent.getStringExtra(EXTRA_PROJECT_ID).orEmpty()
        // A 64-character lowercase hex id passes; uppercase hex or a shorter id closes the screen
        // at once.
        if (accountId.isBlank() || !projectId.matches(Regex("[0-9a-f]{64}"))) {
            finish(); return
        }
        // Throws whenever the current session differs from the one captured here; both
        // repositories receive it.
        val trusted: () -> Unit = {
            if (client.captureSession() != session) error("账号已改变，请重新登录。")
        }
        // Bound to the captured session and shared by both transports below.
        val bound = AnyWebClient(applicationContext, session)
        // A project that is no longer joined (or cannot be read) has its local tasks dropped.
        val revoked = runCatching {
            CollectionRepository(
                File(filesDir, "mapgo-collection-projects-v1"),
                accountId,
                object : CollectionTransport {
                    // A null body is sent as GET, anything else as POST.
                    override fun request(path: String, body: JSONObject?) =
                        bound.request(path, if (body == null) "GET" else "POST", body, true)
                    // Any template download through this transport throws.
                    override fun download(asset: TemplateAsset): Nothing =
                        error("任务列表不下载项目配置")
                },
                trusted
            ).joined().firstOrNull { it.id == projectId }
        }.getOrNull() == null
        // runCatching turns a thrown lookup into null, so a failed read clears and closes just
        // like a missing project.
        if (revoked) {
            CollectionFieldTasks.clearProject(filesDir, accountId, projectId)
            finish(); return
        }
        repository = CollectionFieldTasks(
            filesDir,
            accountId,
            projectId,
            object : FieldTransport {
                override fun send(path: String, method: String, body: JSONObject?) =
                    bound.request(path, method, body, true)
            },
            trusted
        )
        // Restores the saved done selection; the callbacks let the panel close, refresh, open or
        // dial.
        panel = CollectionTasksPanel(
            this,
            savedInstanceState?.getBoolean("done") ?: false,
            ::finish,
            ::refresh,
            ::openTask,
            ::dialTask
        )
        setContentView(panel.view)
        applyAnyFieldSystemBars(panel.view)
        // Shows cached tasks before any network call; a failed read leaves list null.
        list = runCatching { repository.cached() }.getOrNull(); render()
    }

    override fun onResume() {
        super.onResume(); active = true
        // onCreate may have finished before repository was assigned.
        if (!::repository.isInitialized) return
        if (client.captureSession() != expectedSession) {
            list = null
            render()
            finish()
            return
        }
        // Reloads the cache, then requests a non-user refresh, which the refresh window may
        // decline.
        list = runCatching { repository.cached() }.getOrNull(); render(); refresh(false)
    }
    override fun onPause() {
        active = false
        super.onPause()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // panel is unset when onCreate finished early.
        if (::panel.isInitialized) outState.putBoolean("done", panel.selectedDone)
        super.onSaveInstanceState(outState)
    }
    override fun onDestroy() {
        worker.shutdownNow()
        localWorker.shutdown()
        list = null
        super.onDestroy()
    }

    private fun refresh(userInitiated: Boolean = true) {
        if (loading || isFinishing || isDestroyed) return
        if (!automaticRefresh.begin(
                "$accountId.$projectId",
                SystemClock.elapsedRealtime(),
                userInitiated
            )
        ) return
        loading = true
        render()
        worker.execute {
            // Failures are captured so the UI thread chooses the message.
            val result = runCatching { repository.refresh() }
            runOnUiThread {
                // The activity may have closed while the worker ran.
                if (isDestroyed || isFinishing) return@runOnUiThread
                loading = false
                if (client.captureSession() != expectedSession) {
                    list = null
                    render()
                    finish()
                    return@runOnUiThread
                }
                result.onSuccess {
                    list = it
                    message = null
                    offline = false
                    render()
                }
                result.onFailure {
                    offline = it is IOException
                    // 401, 403, or 404 with code PROJECT_NOT_FOUND drop the list and show an
                    // access message; a 404 with any other code falls through to the cache branch.
                    if (it is AnyWebHttpException && (
                            it.status == 401 || it.status == 403 ||
                                (it.status == 404 && it.code == "PROJECT_NOT_FOUND")
                        )
                    ) {
                        list = null
                        message = if (it.status == 401) {
                            "登录已失效，请重新登录。"
                        } else {
                            "无法查看该项目任务，请联系项目管理员。"
                        }
                        render()
                        return@runOnUiThread
                    }
                    // Other failures fall back to the cache; the message then depends on whether
                    // the error was IOException and whether a cached list exists.
                    list = runCatching { repository.cached() }.getOrNull()
                    message = if (it is IOException && list != null) {
                        "离线 · 显示上次任务，联网后下拉刷新"
                    } else if (it is IOException) {
                        "离线 · 暂无已保存的任务，联网后下拉刷新"
                    } else {
                        "任务刷新未完成，请下拉重试。"
                    }
                    render()
                }
            }
        }
    }

    private fun openTask(task: FieldTask) {
        if (!active || client.captureSession() != expectedSession) return
        // A blank number opens the registration dialog; otherwise the project id and number go
        // back to the caller.
        if (task.number.isBlank()) registerTaskNumber(task) else {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PROJECT_ID, projectId)
                .putExtra(EXTRA_NUMBER, task.number)); finish()
        }
    }

    private fun registerTaskNumber(task: FieldTask) {
        val input = EditText(this).apply {
            hint = "房屋编号"
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(20))
            CollectionUi.field(this)
        }
        val dialog = AlertDialog.Builder(this).setTitle("登记房屋编号").setMessage(task.address)
            .setView(input).setNegativeButton("取消", null)
            .setPositiveButton("开始测量", null).create()
        dialog.showCollection()
        // The listener is attached after showing, so a click no longer auto-dismisses the dialog
        // and invalid input keeps it open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Example: full-width "ａｂ-１２" becomes "ab-12" under NFKC, then "AB-12", which matches.
            val value = Normalizer.normalize(input.text.toString(), Normalizer.Form.NFKC)
                .trim().uppercase(Locale.ROOT)
            if (!value.matches(Regex("[A-Z0-9-]{1,20}"))) {
                input.error = "请填写有效房屋编号"; return@setOnClickListener
            }
            if (!active || client.captureSession() != expectedSession) return@setOnClickListener
            // Locks the dialog while the write runs, so it cannot be submitted twice or cancelled
            // midway.
            input.isEnabled = false; dialog.setCancelable(false)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
            localWorker.execute {
                val result = runCatching { repository.startLocal(task.taskId, value) }
                runOnUiThread {
                    if (isDestroyed || isFinishing) return@runOnUiThread
                    // Controls are re-enabled before the outcome is checked, so a failure leaves
                    // the typed value editable.
                    dialog.setCancelable(true); input.isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    if (client.captureSession() != expectedSession) {
                        dialog.dismiss(); finish(); return@runOnUiThread
                    }
                    result.onSuccess {
                        CollectionRegistrationRuntime.get(applicationContext).wake()
                        dialog.dismiss()
                        // If the activity paused meanwhile, no result is set and it stays open.
                        if (active) {
                            // EXTRA_REGISTERED_NUMBER marks that the returned number came from
                            // this registration.
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(EXTRA_PROJECT_ID, projectId)
                                    .putExtra(EXTRA_NUMBER, it.number)
                                    .putExtra(EXTRA_REGISTERED_NUMBER, true)
                            )
                            finish()
                        }
                    }
                    result.onFailure {
                        input.error = if (it is IOException) {
                            "当前离线，请联网后重试，填写内容已保留。"
                        } else {
                            it.message ?: "编号未登记，请重试。"
                        }
                    }
                }
            }
        }
    }

    private fun dialTask(intent: Intent) {
        // Same session check as the other entry points; a changed account clears the list and
        // closes.
        if (!active || client.captureSession() != expectedSession) {
            list = null
            render()
            finish()
            return
        }
        // startActivity throws when no app handles the intent; that failure becomes a hint to dial
        // manually.
        if (runCatching { startActivity(intent) }.isFailure) {
            CollectionUi.feedback(this, "未找到拨号应用，请使用电话拨打该号码。")
        }
    }

    private var message: String? = null

    private fun render() {
        // A stored number error from CollectionTaskNumbers takes precedence over message; a failed
        // read is ignored.
        val warning = runCatching { CollectionTaskNumbers(filesDir, accountId, projectId).errors().firstOrNull() }
            .getOrNull()
        panel.show(list, warning ?: message, loading, offline)
    }

    companion object {
        const val EXTRA_PROJECT_ID = "fieldTaskProjectId"
        const val EXTRA_NUMBER = "fieldTaskNumber"
        const val EXTRA_REGISTERED_NUMBER = "fieldTaskRegisteredNumber"
        /**
         * Builds the launch intent; the id must be 64 lowercase hex characters or onCreate
         * finishes at once.
         */
        fun intent(context: Context, projectId: String) =
            Intent(context, CollectionTasksActivity::class.java)
                .putExtra(EXTRA_PROJECT_ID, projectId)
    }
}
