package com.selterio.anyfield.mapgocollection

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.zxing.integration.android.IntentIntegrator
import com.selterio.anyfield.AccountSession
import com.selterio.anyfield.AnyFieldScanActivity
import com.selterio.anyfield.AnyWebClient
import com.selterio.anyfield.ProjectListActivity
import com.selterio.anyfield.R
import com.selterio.anyfield.access.AppAccessDraftPreserver
import com.selterio.anyfield.applyAnyFieldOrientation
import com.selterio.anyfield.applyAnyFieldSystemBars
import java.io.File
import java.io.InputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The collection module's home: join a project by code, switch projects, open a number, fill its
 * survey, take its photos, list and submit records, and open "my tasks". Views are built in code.
 */
class CollectionHomeActivity : Activity(), AppAccessDraftPreserver, NumberLookupTransport {
    /** Repository, sync, photo and share work, one task at a time in submission order. */
    private val worker = Executors.newSingleThreadExecutor()
    /** Thumbnails and photos for viewing, so a slow image never holds up the worker. */
    private val loader = Executors.newSingleThreadExecutor()
    private lateinit var client: AnyWebClient
    private var expectedSession: AccountSession? = null
    private lateinit var repository: CollectionRepository
    private lateinit var runtime: CollectionWorkRuntime
    private lateinit var photos: CollectionPhotos
    private lateinit var header: LinearLayout
    private lateinit var content: LinearLayout
    private lateinit var navigation: LinearLayout
    private lateinit var navigationDivider: View
    private var project: CollectionProject? = null
    private var session: SurveySession? = null
    private var lookup: CollectionNumberLookup? = null
    private var surveyPanel: CollectionSurveyPanel? = null
    private var recordsPanel: CollectionRecordsPanel? = null
    private var picker: CollectionNumberPicker? = null
    private var photoList: LinearLayout? = null
    private var switchDialog: AlertDialog? = null
    private var joinCode: EditText? = null
    /** "join", "work", "records" or "record" (one linked record of a photo form). */
    private var page = "work"
    private var photoPage = false
    private var category = ""
    private var recordForm: SurveyForm? = null
    private var recordId = ""
    /** A runtime update that came while the number picker was open, applied once it closes. */
    private var deferredUpdate: Pair<String, String>? = null
    /** The photo the camera is taking: kept in the saved state so it survives the process. */
    private var pendingCapture: JSONObject? = null
    private var locationAsked = false
    private var resumed = false
    private val number: String get() = session?.document?.objectNumber.orEmpty()
    private val uploadListener: () -> Unit = {
        project?.let { current ->
            val batch = CollectionUploadService.active(this, current)
            recordsPanel?.submitting(batch?.numbers.orEmpty(), batch?.message.orEmpty())
        }
    }

    private val requireCurrent: () -> Unit = {
        check(client.captureSession() == expectedSession) { "账号已改变，请重新登录。" }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        applyAnyFieldOrientation()
        client = AnyWebClient(this)
        val captured = client.captureSession()
        expectedSession = captured
        repository = CollectionRepository(
            File(filesDir, "mapgo-collection-projects-v1"),
            captured.accountId,
            object : CollectionTransport {
                // A null payload means GET, and any payload, even an empty object, means POST.
                override fun request(path: String, payload: JSONObject?): JSONObject =
                    client.request(path, if (payload == null) "GET" else "POST", payload, true)

                override fun download(asset: TemplateAsset) = client.download(asset.path, maxBytes = asset.size)
            },
            requireCurrent
        )
        runtime = CollectionWorkRuntime(this, ::locationDenied) { feedback(it, true) }
        runtime.onNumberUpdate = { value, status ->
            // While the picker is open the update waits, so the popup is not rebuilt under the
            // user's typing; deliverDeferredNumberUpdate applies it once the popup closes.
            if (picker?.isEditing == true) deferredUpdate = value to status else applyNumberUpdate(value, status)
        }
        photos = CollectionPhotos(this, runtime::remoteNames, requireCurrent)
        header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(8), dp(8), dp(8)) }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        navigation = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        navigationDivider = CollectionUi.divider(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(CollectionPalette.paper)
            addView(header, LinearLayout.LayoutParams(-1, -2))
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(navigationDivider)
            // 88 dp from the bottom edge are kept for this bar; CollectionUi lifts toasts above it.
            addView(navigation, LinearLayout.LayoutParams(-1, dp(72)).apply { bottomMargin = dp(16) })
        }
        setContentView(root)
        applyAnyFieldSystemBars(root)
        pendingCapture = state?.getString("capture")?.let(::JSONObject)
        category = state?.getString("category").orEmpty()
        val current = if (client.isSignedIn()) runCatching { repository.current() }
            .onFailure { recordCollectionFailure(applicationContext, it) }.getOrNull() else null
        if (current == null) return render()
        openProject(current, state?.getString("page") ?: "work")
        if (state != null) {
            photoPage = state.getBoolean("photo", photoPage)
            state.getString("number")?.takeIf(String::isNotBlank)?.let { saved ->
                reopenNumber(saved, state.getString("form").orEmpty(), state.getString("record").orEmpty())
            }
            recordForm = current.configuration.forms.firstOrNull { it.id == state.getString("recordForm") }
            recordId = state.getString("recordId").orEmpty()
        }
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The account screen comes back here with CLEAR_TOP after signing out or in.
        if (client.captureSession() != expectedSession) recreate()
    }

    override fun onResume() {
        super.onResume()
        if (client.captureSession() != expectedSession) return recreate()
        resumed = true
        if (client.isSignedIn() && Grid26Once.needs(filesDir, client.accountId)) switchGrid26()
        project?.let { current ->
            runtime.start(current, number)
            // A changed template or name is installed in the background and shown on success.
            worker.execute {
                val refreshed = runCatching { repository.refreshIfChanged(current) }.getOrNull()
                runOnUiThread {
                    if (refreshed != null && refreshed != current && project == current && !isDestroyed) {
                        surveyPanel?.flush()
                        reopenProject(refreshed)
                        render()
                    }
                }
            }
        }
        CollectionUploadService.observe(uploadListener, true)
        uploadListener()
        showResults()
    }

    override fun onPause() {
        resumed = false
        surveyPanel?.flush()
        picker?.dismiss()
        CollectionUploadService.observe(uploadListener, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("page", page)
        outState.putBoolean("photo", photoPage)
        outState.putString("category", category)
        outState.putString("number", number)
        session?.takeIf { project?.configuration?.forms?.isNotEmpty() == true }?.let {
            outState.putString("form", it.form.id)
            outState.putString("record", it.record?.id.orEmpty())
        }
        recordForm?.let { outState.putString("recordForm", it.id); outState.putString("recordId", recordId) }
        pendingCapture?.let { outState.putString("capture", it.toString()) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        surveyPanel?.close()
        picker?.close()
        runtime.close()
        worker.shutdown()
        loader.shutdownNow()
        super.onDestroy()
    }

    override fun preserveForAppAccess(onComplete: (Result<Unit>) -> Unit) =
        onComplete(runCatching { surveyPanel?.flush(); Unit })

    override fun resumeAfterAppAccess() {
        runCatching { session?.reload() }.onFailure { recordCollectionFailure(applicationContext, it) }
        surveyPanel?.render()
    }

    override fun get(path: String): JSONObject = client.request(path, "GET", null, true)

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (dismissVisibleIme(this)) return
        when {
            page == "record" -> closeRecordPage()
            page != "work" && project != null -> { page = "work"; render() }
            else -> super.onBackPressed()
        }
    }

    private fun feedback(message: String, error: Boolean) = CollectionUi.feedback(this, message, error)

    private fun dp(value: Int) = CollectionUi.dp(this, value)

    /** Runs block on the worker; done gets its result on the main thread while the screen lives. */
    private fun <T> work(block: () -> T, failed: (Throwable) -> String = ::collectionBusinessError, done: (T) -> Unit) {
        worker.execute {
            val result = runCatching(block).onFailure { recordCollectionFailure(applicationContext, it) }
            runOnUiThread {
                if (isDestroyed || isFinishing) return@runOnUiThread
                result.onSuccess(done).onFailure { feedback(failed(it), true) }
            }
        }
    }

    private fun openProject(selected: CollectionProject, nextPage: String = "work") {
        surveyPanel?.close(); surveyPanel = null
        picker?.close(); picker = null
        if (project != null && project != selected) runtime.stop()
        val restoreCategory = category.takeIf { project == null }
        project = selected
        val surveys = SurveyRepository(filesDir, selected, requireCurrent)
        // Every save lets the sync see the document, so the number shows in the list.
        surveys.onSaved = { document -> runtime.observe(selected, document, document.objectNumber) }
        session = SurveySession(
            surveys,
            SurveyValueMemory(filesDir, requireCurrent),
            user = { client.getCurrentUserName() },
            onWorkStarted = { value, at -> runtime.recordStarted(selected, value, at) }
        )
        lookup = CollectionNumberLookup(selected, this, requireCurrent)
        category = CollectionRules.restoredCategory(restoreCategory, selected.configuration.displayFolders.map { it.name })
        photoPage = selected.configuration.startPage == "photo"
        recordForm = null; recordId = ""
        page = nextPage
        // A join, switch or refresh while the screen is in front starts the opened project's work.
        if (resumed) runtime.start(selected, number)
    }

    /** Opens a newer copy of the same project and keeps the open number and linked record. */
    private fun reopenProject(refreshed: CollectionProject) {
        val value = number
        val selected = session?.takeIf { project?.configuration?.forms?.isNotEmpty() == true }
        val selectedForm = selected?.form?.id.orEmpty()
        val selectedRecord = selected?.record?.id.orEmpty()
        val formId = recordForm?.id
        val savedRecord = recordId
        openProject(refreshed, page)
        if (value.isNotBlank()) reopenNumber(value, selectedForm, selectedRecord)
        recordForm = refreshed.configuration.forms.firstOrNull { it.id == formId }
        recordId = savedRecord
        if (page == "record" && recordForm == null) page = "work"
    }

    /** Opens a number again in the current session, with the form and record chosen in it. */
    private fun reopenNumber(value: String, formId: String, recordId: String) {
        runCatching { session?.open(value) }.onFailure { recordCollectionFailure(applicationContext, it) }
        session?.restoreSelection(formId, recordId)
        runtime.currentNumber(value)
    }

    private fun render() {
        switchDialog?.dismiss()
        surveyPanel?.close(); surveyPanel = null
        picker?.close(); picker = null
        recordsPanel = null; photoList = null; joinCode = null
        header.removeAllViews(); content.removeAllViews(); navigation.removeAllViews()
        when {
            !client.isSignedIn() -> showSignIn()
            project == null || page == "join" -> showJoin()
            page == "records" -> showRecords()
            page == "record" && recordForm != null -> showRecordPage()
            else -> showWork()
        }
        navigation.visibility = if (project != null && page != "record") View.VISIBLE else View.GONE
        navigationDivider.visibility = navigation.visibility
        if (navigation.visibility == View.VISIBLE) bottomBar()
    }

    private fun text(value: String, target: LinearLayout, size: Float = 15f, color: Int = CollectionPalette.secondary) =
        TextView(this).apply {
            text = value; textSize = size; setTextColor(color); setPadding(0, dp(8), 0, dp(8))
        }.also { target.addView(it) }

    private fun bottomBar() {
        listOf("采集" to "work", "采集列表" to "records", "我的任务" to "tasks").forEach { (label, target) ->
            val selected = page == target
            navigation.addView(CollectionUi.textAction(this, label) {
                if (target == "tasks") openTasks() else if (!selected) { surveyPanel?.flush(); page = target; render() }
            }.apply {
                gravity = Gravity.CENTER
                setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(if (selected) CollectionPalette.accent else CollectionPalette.secondary)
                isSelected = selected
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }
    }

    private fun projectHeader(current: CollectionProject) {
        header.addView(TextView(this).apply {
            text = current.name
            textSize = 20f
            setTextColor(CollectionPalette.ink)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0)
            compoundDrawablePadding = dp(4)
            contentDescription = "${current.name}，切换项目"
            minHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { showSwitch() }
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    private fun menuButton() {
        header.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_collection_menu)
            contentDescription = "更多"
            background = null
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { showMenu() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    private fun showMenu() {
        val review = Grid26Once.review(filesDir, client.accountId)
        val labels = listOfNotNull("刷新项目", "加入新项目", "我的账号", "本机项目", review?.let { "待核对资料" }).toTypedArray()
        AlertDialog.Builder(this).setItems(labels) { _, which ->
            when (which) {
                0 -> project?.let { current ->
                    surveyPanel?.flush()
                    work({ repository.refresh(current) }) { reopenProject(it); render(); feedback("项目已刷新", false) }
                }
                1 -> { surveyPanel?.flush(); page = "join"; render() }
                2 -> startActivity(Intent(this, CollectionAccountActivity::class.java))
                3 -> startActivity(Intent(this, ProjectListActivity::class.java))
                else -> Grid26OnceReview.show(this, review.orEmpty()) { shareGrid26Review() }
            }
        }.showCollection()
    }

    private fun showSignIn() {
        header.addView(TextView(this).apply { text = "AnyField 采集"; textSize = 20f; setTextColor(CollectionPalette.ink); setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
        menuButton()
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(28), dp(24), dp(24)) }
        text("请先登录 AnyField 账号，再加入项目开始采集。", body)
        body.addView(CollectionUi.action(this, "登录", true) {
            startActivityForResult(Intent(this, CollectionAccountActivity::class.java).putExtra("returnOnLogin", true), REQUEST_LOGIN)
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        content.addView(CollectionUi.formColumn(this, body))
    }

    private fun showJoin() {
        val current = project
        if (current != null) header.addView(CollectionUi.header(this, "加入项目", { page = "work"; render() }), LinearLayout.LayoutParams(0, -2, 1f))
        else header.addView(TextView(this).apply { text = "加入项目"; textSize = 20f; setTextColor(CollectionPalette.ink); setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
        menuButton()
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(28), dp(24), dp(24)) }
        text("输入项目负责人提供的 8 位加入码。", body)
        val code = EditText(this).apply {
            hint = "加入码"
            setSingleLine()
            // The phone keypad keeps the space CollectionJoinCodeEditor puts between the groups.
            inputType = InputType.TYPE_CLASS_PHONE
            CollectionUi.field(this)
            CollectionJoinCodeEditor.bind(this) { error = null }
        }
        joinCode = code
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(code, LinearLayout.LayoutParams(0, dp(48), 1f))
        row.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_collection_scan)
            contentDescription = "扫描加入码"
            background = null
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener {
                dismissVisibleIme(this@CollectionHomeActivity)
                IntentIntegrator(this@CollectionHomeActivity).apply {
                    setCaptureActivity(AnyFieldScanActivity::class.java)
                    setPrompt("")
                    setBeepEnabled(false)
                    setOrientationLocked(false)
                }.initiateScan()
            }
        }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(8) })
        body.addView(row)
        var joining = false
        body.addView(CollectionUi.action(this, "加入项目", true) {
            if (joining) return@action
            val value = runCatching { CollectionRules.joinCode(code.text.toString()) }
                .getOrElse { code.error = it.message; return@action }
            joining = true
            dismissVisibleIme(this)
            surveyPanel?.flush()
            work({ repository.join(value) }, { joining = false; collectionJoinBusinessError(it) }) { joined ->
                joining = false
                openProject(joined)
                render()
                feedback("已加入「${joined.name}」", false)
            }
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(16) })
        content.addView(ScrollView(this).apply { addView(CollectionUi.formColumn(this@CollectionHomeActivity, body)) })
    }

    private fun showSwitch() {
        val all = runCatching { repository.joined() }.getOrElse { feedback(collectionBusinessError(it), true); return }
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val search = EditText(this).apply { hint = "搜索项目"; setSingleLine(); CollectionUi.field(this) }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(search, LinearLayout.LayoutParams(-1, dp(48)))
            addView(ScrollView(this@CollectionHomeActivity).apply { addView(rows) }, LinearLayout.LayoutParams(-1, dp(280)))
            addView(CollectionUi.textAction(this@CollectionHomeActivity, "加入新项目") {
                switchDialog?.dismiss(); surveyPanel?.flush(); page = "join"; render()
            }, LinearLayout.LayoutParams(-1, dp(48)))
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) = Unit
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every edit, deletions included, filters the full list again.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) =
                renderProjects(rows, all, sequence?.toString().orEmpty())
        })
        renderProjects(rows, all, "")
        switchDialog = AlertDialog.Builder(this).setTitle("切换项目").setView(body)
            .setNegativeButton("取消", null).showCollection()
    }

    private fun renderProjects(rows: LinearLayout, all: List<CollectionProject>, query: String) {
        rows.removeAllViews()
        all.filter { it.name.contains(query.trim(), ignoreCase = true) }.forEach { item ->
            val current = item.id == project?.id
            rows.addView(CollectionUi.textAction(this, item.name) {
                switchDialog?.dismiss()
                if (current) return@textAction
                surveyPanel?.flush()
                work({ repository.select(item) }) { selected -> openProject(selected); render() }
            }.apply {
                setTypeface(typeface, if (current) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(if (current) CollectionPalette.accent else CollectionPalette.ink)
                setSingleLine(); ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(-1, dp(48)))
        }
        if (rows.childCount == 0) text("没有符合条件的项目。", rows)
    }

    private fun showWork() {
        val current = project ?: return
        val survey = session ?: return
        projectHeader(current)
        menuButton()
        val input = EditText(this).apply {
            hint = "输入或选择${current.configuration.rootName}"
            setSingleLine()
            setText(number)
            CollectionUi.field(this)
        }
        content.addView(input, LinearLayout.LayoutParams(-1, dp(48)).apply { setMargins(dp(16), dp(4), dp(16), dp(4)) })
        bindNumberPicker(input)
        content.addView(CollectionUi.modeNavigation(this, photoPage, ::switchCollectionPage), LinearLayout.LayoutParams(-1, dp(48)))
        val area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(area, LinearLayout.LayoutParams(-1, 0, 1f))
        if (photoPage) return showPhotos(area, null)
        surveyPanel = CollectionSurveyPanel(
            this, survey, ::feedback, ::changeRecordNumber, ::beforeSurveySave, ::stageSurvey,
            openLinkedRecord = ::openRecordSurvey,
            createLinkedRecord = ::createLinkedRecord,
            openProblemRecord = { problem -> survey.records.getOrNull(problem.recordIndex)?.let { openRecordSurvey(survey.form, it) } }
        ).also { it.attach(area) }
    }

    private fun bindNumberPicker(input: EditText) {
        val current = project ?: return
        val numbers = lookup ?: return
        val known = { runCatching { runtime.store(current).knownNumbers() }.getOrDefault(emptyList()) }
        picker = CollectionNumberPicker(
            this,
            input,
            lookup = { query -> numbers.search(query, known()) },
            isCurrent = { project == current && !isFinishing && client.captureSession() == expectedSession },
            choose = ::choose,
            afterDismiss = ::deliverDeferredNumberUpdate,
            verifyNumber = { value ->
                // A re-creation begun earlier and not finished is offered again with its version.
                val pending = runCatching { runtime.store(current).pendingRecreationVersion(value) }.getOrNull()
                numbers.verify(value, known()).let {
                    if (pending == null) it else it.copy(canCreate = true, deletedVersion = pending, resumingRecreation = true)
                }
            },
            localLookup = { query -> numbers.local(query, known()) }
        )
    }

    /** The picker's choice: a new number starts its sync row, a deleted one is re-created first. */
    private fun choose(value: String, create: Boolean, deletedVersion: Int?): Boolean {
        val current = project ?: return false
        picker?.dismiss()
        if (held(value)) return true
        dismissVisibleIme(this)
        surveyPanel?.flush()
        work({
            val sync = runtime.store(current)
            if (deletedVersion != null) sync.prepareRecreation(value, deletedVersion) { archive -> photos.archiveNumber(current, value, archive) }
            else if (create) sync.beginNumber(value)
        }) { if (project == current) openNumber(value) }
        return true
    }

    /** A number the grid-26 switch held (see Grid26Once.heldNumber) is not opened in its target. */
    private fun held(value: String) = (project?.id == Grid26Once.TARGET && Grid26Once.heldNumber(filesDir, client.accountId, value))
        .also { if (it) feedback(Grid26Once.REVIEW_MESSAGE, true) }

    private fun openNumber(value: String) {
        val survey = session ?: return
        if (held(value)) return
        runCatching { survey.open(value) }.onFailure {
            recordCollectionFailure(applicationContext, it)
            return feedback(collectionBusinessError(it), true)
        }
        runtime.currentNumber(value)
        runtime.readRemoteNumber(value)
        page = "work"; recordForm = null
        render()
    }

    private fun switchCollectionPage() {
        surveyPanel?.flush()
        photoPage = !photoPage
        render()
    }

    private fun deliverDeferredNumberUpdate() {
        if (picker?.isEditing == true) return
        val (value, status) = deferredUpdate ?: return
        deferredUpdate = null
        applyNumberUpdate(value, status)
    }

    private fun applyNumberUpdate(value: String, status: String) {
        if (value != number || isDestroyed) return
        when (status) {
            "configuration" -> feedback("项目配置已更新，请在菜单中刷新项目后继续。", true)
            "updated", "submitted" -> {
                surveyPanel?.flush()
                runCatching { session?.reload() }.onFailure { recordCollectionFailure(applicationContext, it) }
                if (page == "work" || page == "record") render()
            }
            "photos" -> if (photoPage) refreshWorkList()
        }
        reloadRecords()
    }

    private fun beforeSurveySave(): Boolean {
        val current = project ?: return false
        if (number.isBlank()) return false
        if (CollectionUploadService.running(this, current, number)) {
            feedback("该编号正在提交，请稍后保存。", true)
            return false
        }
        return true
    }

    private fun stageSurvey() {
        val current = project ?: return
        val value = number
        work({ runtime.stage(current, value) }) { reloadRecords() }
    }

    private fun changeRecordNumber(field: SurveyField, value: String, renamePhotos: Boolean, done: () -> Unit) {
        val current = project ?: return
        val survey = session ?: return
        val record = survey.record ?: return
        val form = survey.form
        val next = value.trim()
        val old = record.values[field.id].orEmpty()
        if (next == old) return done()
        SurveyFieldPolicy.validate(field, next, record.values)?.let { return feedback(it, true) }
        if (survey.records.any { it !== record && it.values[field.id].orEmpty().trim() == next }) {
            return feedback("${field.label}重复，请修改。", true)
        }
        runCatching {
            survey.flush()
            // Own photos named after the old record number follow it; others' photos block this.
            if (renamePhotos && form.photoCategory != null && old.isNotBlank()) photos.renameRecord(current, number, form, old, next)
            survey.edit(field, next)
        }.onFailure {
            recordCollectionFailure(applicationContext, it)
            return feedback(collectionBusinessError(it), true)
        }
        runtime.observe(current, survey.document, number, scanPhotos = renamePhotos)
        done()
        if (page == "record") render()
    }

    private fun openRecordSurvey(form: SurveyForm, record: SurveyRecord) {
        surveyPanel?.flush()
        page = "record"; recordForm = form; recordId = record.id; photoPage = false
        render()
    }

    private fun closeRecordPage() {
        surveyPanel?.flush()
        page = "work"; recordForm = null; recordId = ""
        photoPage = false
        render()
    }

    private fun createLinkedRecord(form: SurveyForm) {
        val current = project ?: return
        val survey = session ?: return
        val workflow = RecordPhotoWorkflow(survey)
        val names = photoNames(current, form.photoCategory.orEmpty())
        val input = EditText(this).apply {
            setSingleLine(); CollectionUi.field(this)
            setText(runCatching { workflow.suggestedNumber(form, names) }.getOrDefault(form.numberPrefix))
        }
        val dialog = AlertDialog.Builder(this).setTitle("新建${form.name}")
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), dp(8)); addView(input) })
            .setNegativeButton("取消", null).setPositiveButton("新建", null).showCollection()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching { workflow.create(form, input.text.toString().trim(), names) }
                .onSuccess { dialog.dismiss(); openRecordSurvey(form, it) }
                .onFailure { input.error = collectionBusinessError(it) }
        }
    }

    private fun photoNames(current: CollectionProject, folder: String) =
        runCatching { photos.list(current, number, folder).map { it.name } }.getOrDefault(emptyList())

    private fun showRecordPage() {
        val survey = session ?: return closeRecordPage()
        val form = recordForm ?: return closeRecordPage()
        val workflow = RecordPhotoWorkflow(survey)
        val record = runCatching { workflow.select(form, recordId) }.getOrElse {
            feedback(collectionBusinessError(it), true)
            return closeRecordPage()
        }
        val label = AttachmentPhotoRules.label(form, record).ifBlank { form.name }
        header.addView(CollectionUi.header(this, getString(R.string.collection_record_title, label), ::closeRecordPage), LinearLayout.LayoutParams(0, -2, 1f))
        content.addView(CollectionUi.modeNavigation(this, photoPage, ::switchCollectionPage), LinearLayout.LayoutParams(-1, dp(48)))
        val area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(area, LinearLayout.LayoutParams(-1, 0, 1f))
        if (photoPage) return showPhotos(area, form to record)
        surveyPanel = CollectionSurveyPanel(
            this, survey, ::feedback, ::changeRecordNumber, ::beforeSurveySave, ::stageSurvey,
            detailOnly = true,
            openLinkedRecord = ::openRecordSurvey,
            createLinkedRecord = ::createLinkedRecord,
            recordDeleted = ::closeRecordPage
        ).also { it.attach(area) }
    }

    /** The photo page of the open number, or of one linked record when target is given. */
    private fun showPhotos(area: LinearLayout, target: Pair<SurveyForm, SurveyRecord>?) {
        val current = project ?: return
        if (number.isBlank()) return text("请先输入${current.configuration.rootName}。", area).let { it.setPadding(dp(16), dp(16), dp(16), dp(16)) }
        if (target != null) category = target.first.photoCategory.orEmpty() else {
            val folders = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
            current.configuration.displayFolders.forEach { folder ->
                folders.addView(CollectionUi.chip(this, folder.label, folder.name == category) {
                    category = folder.name; render()
                }, LinearLayout.LayoutParams(-2, dp(48)).apply { marginEnd = dp(8) })
            }
            area.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(folders) }, LinearLayout.LayoutParams(-1, dp(48)))
        }
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }
        list.tag = target
        photoList = list
        area.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        area.addView(CollectionUi.divider(this))
        area.addView(CollectionUi.action(this, "拍照", true) { takePhoto(target) }, LinearLayout.LayoutParams(-1, dp(48)).apply { setMargins(dp(16), dp(8), dp(16), dp(12)) })
        refreshWorkList()
    }

    private fun hasPhotoAccess() = photos.fullGalleryAccess() &&
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun askPhotoAccess() = requestPermissions(photos.permissions() + Manifest.permission.CAMERA, REQUEST_PHOTOS)

    /** Lists the folder's photos: own and others' on this device, then others' from the server. */
    private fun refreshWorkList() {
        val list = photoList ?: return
        val current = project ?: return
        @Suppress("UNCHECKED_CAST") val target = list.tag as Pair<SurveyForm, SurveyRecord>?
        val value = number
        val folder = category
        list.removeAllViews()
        if (!photos.fullGalleryAccess()) {
            text("请允许访问全部照片，以接续已有照片编号。", list)
            list.addView(CollectionUi.textAction(this, "允许访问照片", ::askPhotoAccess), LinearLayout.LayoutParams(-2, dp(48)))
            return
        }
        val recordNumber = target?.let { AttachmentPhotoRules.number(it.first, it.second) }
        work({
            val local = photos.list(current, value, folder)
            val names = local.map { it.name }.toSet()
            val remote = runtime.store(current).remotePhotos(value).filter {
                it.getString("category") == folder && it.optJSONObject("owner")?.optBoolean("mine") != true &&
                    it.getString("fileName") !in names
            }
            local to remote
        }) { (local, remote) ->
            if (photoList !== list || number != value || category != folder) return@work
            val shown = local.filter { target == null || AttachmentPhotoRules.parse(it.name)?.number == recordNumber }
            val others = remote.filter { target == null || AttachmentPhotoRules.parse(it.getString("fileName"))?.number == recordNumber }
            if (target != null) text(getString(R.string.collection_record_photo_total, shown.size + others.size), list)
            shown.forEach { photo ->
                val image = photoRow(list, photo.name, if (photo.owned) "" else "他人或其他应用") { showPhoto(photo, null) }
                image.tag = photo.uri
                loader.execute {
                    val bitmap = runCatching { loadProtectedThumb(photo, current, value, folder) }.getOrNull()
                    runOnUiThread { if (image.tag == photo.uri) image.setImageBitmap(bitmap) }
                }
            }
            others.forEach { row ->
                val image = photoRow(list, row.getString("fileName"), row.optJSONObject("owner")?.optString("person").orEmpty()) { showPhoto(null, row) }
                image.tag = row.getString("photoId")
                loader.execute {
                    // The cached thumbnail is shown when there is one; otherwise it is fetched.
                    val bitmap = runCatching {
                        (runtime.cachedRemoteImage(current, value, row) ?: runtime.remoteImage(current, value, row, false))
                            .let { file -> decode(480) { file.inputStream() } }
                    }.getOrNull()
                    runOnUiThread { if (image.tag == row.getString("photoId")) image.setImageBitmap(bitmap) }
                }
            }
            if (shown.isEmpty() && others.isEmpty()) text("暂无照片，点击拍照。", list)
        }
    }

    private fun photoRow(list: LinearLayout, name: String, owner: String, open: () -> Unit): ImageView {
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = CollectionUi.rounded(this@CollectionHomeActivity, CollectionPalette.fill) }
        list.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(8), 0, dp(8))
            isClickable = true
            setOnClickListener { open() }
            addView(image, LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(LinearLayout(this@CollectionHomeActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@CollectionHomeActivity).apply { text = name; textSize = 15f; setTextColor(CollectionPalette.ink) })
                if (owner.isNotBlank()) addView(TextView(this@CollectionHomeActivity).apply { text = owner; textSize = 12f; setTextColor(CollectionPalette.secondary) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
        })
        list.addView(CollectionUi.divider(this))
        return image
    }

    /** Decodes a picture no longer than edge pixels on its long side; open is called twice. */
    private fun decode(edge: Int, open: () -> InputStream?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
        return open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    private fun loadProtectedThumb(photo: CollectionPhoto, current: CollectionProject, value: String, folder: String): Bitmap? {
        requireCurrent()
        if (project != current || number != value || category != folder) return null
        return decode(240) { contentResolver.openInputStream(photo.uri) }
    }

    private fun openPhoto(photo: CollectionPhoto, current: CollectionProject, value: String, folder: String): Bitmap? {
        requireCurrent()
        if (project != current || number != value || category != folder) return null
        return decode(2048) { contentResolver.openInputStream(photo.uri) }
    }

    /** A full-screen viewer; own photos can be renamed, re-counted or deleted from it. */
    private fun showPhoto(photo: CollectionPhoto?, remote: JSONObject?) {
        val current = project ?: return
        val value = number
        val folder = category
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.argb(160, 0, 0, 0)) }
        fun icon(drawable: Int, label: String, click: () -> Unit) = bar.addView(ImageButton(this).apply {
            setImageResource(drawable); contentDescription = label; background = null
            setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { click() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        icon(R.drawable.ic_collection_close, "关闭") { dialog.dismiss() }
        bar.addView(TextView(this).apply {
            text = photo?.name ?: remote?.optString("fileName"); textSize = 15f; setTextColor(Color.WHITE); setSingleLine(); ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (photo?.owned == true) {
            bar.addView(CollectionUi.textAction(this, "改名") { dialog.dismiss(); renamePhoto(photo) }.apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(56), dp(48)))
            if (current.configuration.forms.any { it.photoCategory == folder }) {
                bar.addView(CollectionUi.textAction(this, "数量") { dialog.dismiss(); changePhotoQuantity(photo) }.apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(56), dp(48)))
            }
            icon(R.drawable.ic_collection_delete, "删除") { dialog.dismiss(); deletePhoto(photo) }
        }
        dialog.setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(image, FrameLayout.LayoutParams(-1, -1))
            addView(bar, FrameLayout.LayoutParams(-1, -2))
        })
        dialog.show()
        loader.execute {
            val bitmap = runCatching {
                if (photo != null) openPhoto(photo, current, value, folder)
                else runtime.remoteImage(current, value, remote!!, true).let { file -> decode(2048) { file.inputStream() } }
            }.onFailure { recordCollectionFailure(applicationContext, it) }.getOrNull()
            runOnUiThread { if (dialog.isShowing) image.setImageBitmap(bitmap) }
        }
    }

    private fun photoChanged(current: CollectionProject, value: String, message: String) {
        runtime.observe(current, null, value, scanPhotos = true)
        runOnUiThread { if (!isDestroyed) { feedback(message, false); refreshWorkList(); reloadRecords() } }
    }

    private fun renamePhoto(photo: CollectionPhoto) {
        val current = project ?: return
        val value = number
        val folder = category
        val input = EditText(this).apply { setSingleLine(); CollectionUi.field(this); setText(photo.name.substringBeforeLast('.')) }
        AlertDialog.Builder(this).setTitle("照片改名")
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), dp(8)); addView(input) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val base = input.text.toString().trim()
                work({ photos.rename(current, value, folder, photo, base); photoChanged(current, value, "照片已改名") }) {}
            }.showCollection()
    }

    private fun changePhotoQuantity(photo: CollectionPhoto) {
        val current = project ?: return
        val value = number
        val folder = category
        val input = EditText(this).apply {
            setSingleLine(); inputType = InputType.TYPE_CLASS_NUMBER; CollectionUi.field(this)
            setText((AttachmentPhotoRules.parse(photo.name)?.count ?: 1L).toString())
        }
        AlertDialog.Builder(this).setTitle("照片包含的数量")
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), dp(8)); addView(input) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val count = input.text.toString().toIntOrNull()
                    ?: return@setPositiveButton feedback("本张照片数量应为大于 0 的整数。", true)
                work({ photos.changeQuantity(current, value, folder, photo, count); photoChanged(current, value, "数量已修改") }) {}
            }.showCollection()
    }

    private fun deletePhoto(photo: CollectionPhoto) {
        val current = project ?: return
        val value = number
        val folder = category
        AlertDialog.Builder(this).setTitle("删除照片").setMessage("删除「${photo.name}」？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                work({
                    photos.delete(current, value, folder, photo) { photoId -> runtime.store(current).photoDeleted(value, photoId) }
                    photoChanged(current, value, "照片已删除")
                }) {}
            }.showCollection()
    }

    /**
     * Photos of a folder tied to a form are named after one of its records and the quantity the
     * photo shows, so the camera opens from a dialog that picks the record and the quantity.
     */
    private fun takePhoto(target: Pair<SurveyForm, SurveyRecord>?) {
        val current = project ?: return
        val survey = session ?: return
        if (number.isBlank()) return
        if (!hasPhotoAccess()) return askPhotoAccess()
        val workflow = RecordPhotoWorkflow(survey)
        val form = target?.first ?: runCatching { workflow.form(category) }.getOrElse { return feedback(collectionBusinessError(it), true) }
            ?: return startCamera(current, null, null)
        val names = photoNames(current, category)
        val rows = workflow.rows(form)
        var dialog: AlertDialog? = null
        var count = 1
        var started = false
        val selected = target?.second ?: survey.record?.takeIf { record -> rows.any { it.id == record.id } }
        val recordNumber = EditText(this).apply {
            setSingleLine(); CollectionUi.field(this)
            hint = form.fields.firstOrNull { it.id == form.numberField }?.label ?: "记录编号"
            setText(selected?.values?.get(form.numberField) ?: runCatching { workflow.suggestedNumber(form, names) }.getOrDefault(form.numberPrefix))
        }
        val title = TextView(this).apply { textSize = 17f; setTextColor(CollectionPalette.ink); setTypeface(typeface, Typeface.BOLD) }
        val quantity = TextView(this).apply { textSize = 15f; setTextColor(CollectionPalette.ink); gravity = Gravity.CENTER }
        val total = TextView(this).apply { textSize = 13f; setTextColor(CollectionPalette.secondary) }
        val capture = CollectionUi.action(this, "拍照", true) {}
        fun show() {
            val typed = recordNumber.text.toString().trim()
            val record = rows.firstOrNull { it.values[form.numberField].orEmpty().trim() == typed }
            title.text = getString(R.string.collection_record_title, typed)
            quantity.text = getString(R.string.collection_quantity_value, count.toString())
            val parsed = record?.let { AttachmentPhotoRules.number(form, it) }
            total.text = getString(R.string.collection_record_photo_total, names.count { parsed != null && AttachmentPhotoRules.parse(it)?.number == parsed })
        }
        // One listener serves −, + and 拍照; the dialog it closes exists only once it is shown.
        val click = View.OnClickListener { clicked ->
            if (started) return@OnClickListener
            when (clicked) {
                capture -> {
                    val typed = recordNumber.text.toString().trim()
                    val record = runCatching {
                        rows.firstOrNull { it.values[form.numberField].orEmpty().trim() == typed } ?: workflow.create(form, typed, names)
                    }.getOrElse { recordNumber.error = collectionBusinessError(it); return@OnClickListener }
                    val (plan, nameBase) = runCatching { workflow.capture(form, record.id, count.toString()) }
                        .getOrElse { recordNumber.error = collectionBusinessError(it); return@OnClickListener }
                    started = true
                    dialog?.dismiss()
                    startCamera(current, nameBase, plan)
                }
                else -> { count = (count + (clicked.tag as Int)).coerceAtLeast(1); show() }
            }
        }
        capture.setOnClickListener(click)
        recordNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) = show()
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        val steps = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        listOf("−" to -1, "+" to 1).forEachIndexed { index, (label, step) ->
            if (index == 1) steps.addView(quantity, LinearLayout.LayoutParams(0, dp(48), 1f))
            steps.addView(CollectionUi.action(this, label) {}.apply { tag = step; setOnClickListener(click) }, LinearLayout.LayoutParams(dp(56), dp(48)))
        }
        show()
        dialog = AlertDialog.Builder(this).setTitle(form.name).setView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(title)
            addView(recordNumber, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            addView(steps, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
            addView(total)
            addView(capture, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        }).setNegativeButton("取消", null).showCollection()
    }

    private fun startCamera(current: CollectionProject, nameBase: String?, target: RecordPhotoCapture?) {
        val file = File(cacheDir, "${UUID.randomUUID()}.jpg")
        pendingCapture = JSONObject()
            .put("accountId", current.accountId)
            .put("projectId", current.id)
            .put("number", number)
            .put("category", category)
            .put("nameBase", nameBase.orEmpty())
            .put("recordTarget", target?.json() ?: JSONObject.NULL)
            .put("ready", false)
            .put("workStartedAt", Instant.now().toString())
            .put("file", file.name)
        val output = FileProvider.getUriForFile(this, CAMERA_AUTHORITY, file)
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivityForResult(camera, REQUEST_CAMERA) }.onFailure {
            pendingCapture = null
            feedback("未找到相机应用，请检查设备后重试。", true)
        }
    }

    /** The camera left its picture in the pending file: store it as the folder's next photo. */
    private fun finishCapture(taken: Boolean) {
        val pending = pendingCapture ?: return
        pendingCapture = null
        val input = File(cacheDir, pending.getString("file"))
        val current = project
        if (!taken || current == null || pending.getString("projectId") != current.id || pending.getString("accountId") != current.accountId) {
            input.delete()
            if (taken) feedback("项目已切换，照片未保存。", true)
            return
        }
        pending.put("ready", true)
        val value = pending.getString("number")
        val folder = pending.getString("category")
        val nameBase = pending.getString("nameBase").ifBlank { null }
        work({
            try {
                pending.optJSONObject("recordTarget")?.let { target ->
                    RecordPhotoWorkflow.validateCapture(current, SurveyRepository(filesDir, current, requireCurrent).load(value), folder, nameBase.orEmpty(), RecordPhotoCapture.read(target))
                }
                runtime.recordStarted(current, value, Instant.parse(pending.getString("workStartedAt")))
                photos.capture(current, value, folder, input, nameBase)
            } finally {
                input.delete()
            }
            photoChanged(current, value, "照片已保存")
        }) {}
    }

    private fun showRecords() {
        val current = project ?: return
        projectHeader(current)
        val panel = CollectionRecordsPanel(this, ::upload, ::share, ::deleteNumbers, ::renameNumber)
        recordsPanel = panel
        panel.attachHeader(header)
        panel.attach(content)
        uploadListener()
        reloadRecords()
    }

    private fun reloadRecords() {
        val current = project ?: return
        if (recordsPanel == null) return
        work({ runtime.store(current).list() }) { rows -> if (project == current) recordsPanel?.reload(rows) }
    }

    private fun upload(selected: List<String>) {
        val current = project ?: return
        surveyPanel?.flush()
        runCatching {
            runtime.upload(current, selected, progress = { message -> recordsPanel?.progress(message) }) { result ->
                if (!isDestroyed) {
                    result.onSuccess { feedback("提交完成", false) }
                        .onFailure { feedback(collectionBusinessError(it), true) }
                    reloadRecords()
                }
            }
        }.onFailure {
            recordCollectionFailure(applicationContext, it)
            feedback(collectionBusinessError(it), true)
        }
    }

    private fun share(selected: List<String>) {
        val current = project ?: return
        recordsPanel?.busy(true)
        recordsPanel?.progress("正在整理分享资料…")
        worker.execute {
            val result = runCatching {
                CollectionShare.create(this, current, selected, photos, SurveyRepository(filesDir, current, requireCurrent))
            }.onFailure { recordCollectionFailure(applicationContext, it) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                recordsPanel?.busy(false)
                result.onSuccess { sendZip(it, "分享采集资料") }.onFailure { feedback(collectionBusinessError(it), true) }
            }
        }
    }

    private fun sendZip(file: File, title: String) {
        val stream = FileProvider.getUriForFile(this, CAMERA_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, stream)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivity(Intent.createChooser(send, title)) }
            .onFailure { feedback("未找到可分享的应用。", true) }
    }

    /** The Grid26 review's own zip (待核对资料), shared like the records. */
    private fun shareGrid26Review() {
        val account = client.accountId
        val configuration = project?.configuration
        worker.execute {
            val result = runCatching { Grid26Once.shareReview(filesDir, cacheDir, account, configuration) }
                .onFailure { recordCollectionFailure(applicationContext, it) }
            runOnUiThread {
                if (!isDestroyed) result.onSuccess { sendZip(it, "分享核对资料") }.onFailure { feedback(collectionBusinessError(it), true) }
            }
        }
    }

    /** The one-time switch of the account's work from the grid-26 project to its target, then the target opens. */
    private fun switchGrid26() = work({ Grid26Switch.run(this, repository, client.accountId, requireCurrent); repository.current() }) { current ->
        current?.takeIf { it.id != project?.id }?.let { surveyPanel?.flush(); openProject(it); render() }
        feedback(Grid26Once.MESSAGE, false)
    }

    private fun deleteNumbers(selected: List<String>) {
        val current = project ?: return
        AlertDialog.Builder(this).setTitle("删除编号")
            .setMessage("删除所选 ${selected.size} 个编号？已提交的资料将移入回收站。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                if (number in selected) { surveyPanel?.flush(); session?.clear() }
                work({
                    val sync = runtime.store(current)
                    // Numbers waiting for the server's recycle are retried rather than deleted again.
                    selected.forEach { value -> if (sync.read(value).has("serverRecycleRequest")) sync.resolveRecycle(value) else runtime.deleteNumber(current, value) }
                }) { feedback("已删除", false); reloadRecords() }
            }.showCollection()
    }

    private fun renameNumber(old: String) {
        val current = project ?: return
        val input = EditText(this).apply { setSingleLine(); CollectionUi.field(this); setText(old) }
        AlertDialog.Builder(this).setTitle("修改编号")
            .setView(FrameLayout(this).apply { setPadding(dp(20), dp(8), dp(20), dp(8)); addView(input) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val next = input.text.toString().trim()
                if (number == old) { surveyPanel?.flush(); session?.clear() }
                work({
                    CollectionNumberRenames(filesDir, current, runtime.store(current), requireCurrent)
                        .rename(old, next) { journal -> photos.renameNumber(current, journal) }
                }) { feedback("编号已修改为 $next", false); reloadRecords() }
            }.showCollection()
    }

    private fun openTasks() {
        val current = project ?: return
        surveyPanel?.flush()
        startActivityForResult(CollectionTasksActivity.intent(this, current.id), REQUEST_TASKS)
    }

    private fun showResults() {
        val shown = runCatching { CollectionUploadService.results(this) }.getOrDefault(emptyList())
        // Automatic uploads report quietly; a manual submission's result is shown once.
        shown.filterNot(CollectionSubmissionNotices::interrupts).forEach { CollectionUploadService.acknowledge(this, it.getString("id")) }
        val result = shown.firstOrNull(CollectionSubmissionNotices::interrupts) ?: return
        AlertDialog.Builder(this).setTitle("资料提交结果").setMessage(result.optString("message"))
            .setCancelable(false)
            .setPositiveButton("知道了") { _, _ -> CollectionUploadService.acknowledge(this, result.getString("id")); showResults() }
            .showCollection()
    }

    private fun locationDenied() {
        feedback("请允许使用精确位置，采集时需要记录作业位置。", true)
        if (!locationAsked) {
            locationAsked = true
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_LOCATION -> project?.takeIf { checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED }
                ?.let { runtime.start(it, number) }
            REQUEST_PHOTOS -> refreshWorkList()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The scanner's result only fills the code: joining waits for the user.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.let { scanned ->
            scanned.contents?.let { joinCode?.setText(it) }
            return
        }
        when (requestCode) {
            REQUEST_CAMERA -> finishCapture(resultCode == RESULT_OK)
            REQUEST_LOGIN -> if (client.captureSession() != expectedSession) recreate()
            REQUEST_TASKS -> {
                val current = project ?: return
                val value = data?.getStringExtra(CollectionTasksActivity.EXTRA_NUMBER)
                if (resultCode != RESULT_OK || value.isNullOrBlank() ||
                    data?.getStringExtra(CollectionTasksActivity.EXTRA_PROJECT_ID) != current.id
                ) return
                surveyPanel?.flush()
                openNumber(value)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /** The FileProvider (res/xml/collection_camera_paths) for camera output and shared zips. */
        const val CAMERA_AUTHORITY = "com.selterio.anyfield.collection"
        private const val REQUEST_CAMERA = 2101
        private const val REQUEST_TASKS = 2102
        private const val REQUEST_LOGIN = 2103
        private const val REQUEST_LOCATION = 2104
        private const val REQUEST_PHOTOS = 2105
    }
}
