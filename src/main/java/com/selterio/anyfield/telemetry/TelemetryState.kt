/*
 * Keeps one JSON object for telemetry state in a file: installation identity, the registration
 * credential, the server policy, consent records, object id mappings and retry backoff. Every
 * public method is synchronized on the instance, and each change ends with save(), which rewrites
 * the whole object. Registration runs through registrationCredential() and then
 * registrationAccepted(), which copies the credential into the token and marks consent as pending.
 * Agreements are tied to the current policy's notice version, text digest or revision, so storing
 * a new policy can void them. consentBody() builds the consent payload, and consentSynced() clears
 * the pending flag only when what was sent still matches it.
 */
package com.selterio.anyfield.telemetry

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class TelemetryState(private val file: File) {
  /**
   * A missing or unreadable file, or text that is not valid JSON, falls back to an empty object,
   * so every lookup sees absent keys and the next save overwrites the file.
   */
  private var value: JSONObject = runCatching {
    JSONObject(file.readText(Charsets.UTF_8))
  }.getOrDefault(JSONObject())

  @Synchronized
  fun installationId(): String {
    val stored = value.optString("installationId")
    // A missing or non-UUID stored value is replaced by a fresh random UUID, which gives the
    // installation a new identity.
    if (TelemetryEvent.isUuid(stored)) return stored
    return UUID.randomUUID().toString().also {
      value.put("installationId", it)
      save()
    }
  }

  @Synchronized
  fun token(): String = value.optString("installationToken")

  @Synchronized
  fun token(next: String) {
    value.put("installationToken", next)
    save()
  }

  @Synchronized
  fun registration(appVersion: String, deviceCode: String, deviceSummary: JSONObject): JSONObject {
    // deviceCode must be exactly 64 lowercase hex characters, the shape of a hex SHA-256 digest,
    // so uppercase input is rejected.
    require(Regex("[a-f0-9]{64}").matches(deviceCode)) { "设备登记信息无效" }
    // installationId() may create and save an id here, and deviceSummary is re-parsed from its
    // string, so later changes to the caller's object do not reach the result.
    return JSONObject()
      .put("schema", "any.telemetry.installation/v3")
      .put("installationId", installationId())
      .put("product", "anyfield")
      .put("deviceCode", deviceCode)
      .put("appVersion", appVersion)
      .put("platform", "android")
      .put("deviceSummary", JSONObject(deviceSummary.toString()))
      .put("noticeVersion", noticeVersion())
      .put("locationConsent", consentBody().getJSONObject("locationConsent"))
  }

  @Synchronized
  fun registrationCredential(): String {
    val stored = value.optString("registrationCredential")
    // Lookup order is the stored credential, then a long enough token, then new random bytes; 32
    // bytes encode to 43 unpadded URL-safe characters, which passes this 40-character check on
    // later calls.
    if (stored.length >= 40) return stored
    // A long enough installation token is kept as the registration credential.
    val legacy = value.optString("installationToken")
    if (legacy.length >= 40) return legacy.also {
      value.put("registrationCredential", it)
      save()
    }
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also {
      value.put("registrationCredential", it)
      save()
    }
  }

  @Synchronized
  fun registrationAccepted() {
    // registrationCredential() may generate and save a credential first, and the token is then set
    // to that same value.
    value.put("installationToken", registrationCredential())
    // Marking consent as pending makes the current consentBody() due to be sent after
    // registration.
    value.put("consentPending", true)
    save()
  }

  /**
   * The policy is copied through its string form so callers cannot change the stored object, and a
   * missing policy parses as an empty object.
   */
  @Synchronized
  fun policy(): TelemetryPolicy = TelemetryPolicy(JSONObject(value.optJSONObject("policy")?.toString() ?: "{}"))

  @Synchronized
  fun policy(next: JSONObject) {
    // The check fails before anything is stored when the schema differs or the revision is not
    // positive.
    require(next.optString("schema") == "any.telemetry.policy/v1" && next.optInt("revision") > 0)
    // The notice is checked only if it is present; getString throws when a field is missing, so an
    // incomplete notice also rejects the policy, and the text's lowercase hex SHA-256 must equal
    // its digest.
    next.optJSONObject("usageNotices")?.optJSONObject("anyfield")?.let { notice ->
      val valid = notice.getString("status") == "published" &&
        notice.getString("version").startsWith("anyfield-usage-notice/") &&
        digest(notice.getString("text")) == notice.getString("digest")
      require(valid) { "使用说明校验失败" }
    }
    value.put("policy", JSONObject(next.toString()))
    save()
    // A precise-location agreement given while no policy had the notice is decided now that one has it.
    if (foregroundLocationAccepted() && !value.has("preciseLocation") && next.optJSONObject("notices")?.has("preciseLocation") == true) decide("preciseLocation", true)
  }

  @Synchronized
  fun noticeVersion(): String {
    val notice = policy().json.optJSONObject("usageNotices")?.optJSONObject("anyfield")
    // Without a published notice in the policy, a built-in version string is reported.
    return if (notice != null) {
      notice.getString("version")
    } else {
      "anyfield-usage-notice/2026-10-09"
    }
  }

  @Synchronized
  fun noticeText(): String {
    val notice = policy().json.optJSONObject("usageNotices")?.optJSONObject("anyfield")
    return if (notice != null) {
      notice.getString("text")
    } else BASIC_TEXT
  }

  /**
   * The basis is the digest of the current notice text, so any change to the text voids an earlier
   * agreement.
   */
  private fun basicBasis(): String = digest(noticeText())

  @Synchronized
  fun basicAccepted(): Boolean {
    val value = value.optJSONObject("basicAgreement") ?: return false
    // The agreement holds only while both its version and its text digest match the current
    // notice, so a policy carrying a different notice makes this false until acceptBasic() runs
    // again.
    return value.optString("version") == noticeVersion() && value.optString("basis") == basicBasis()
  }

  @Synchronized
  fun acceptBasic() {
    value.put("basicAgreement", JSONObject()
      .put("version", noticeVersion())
      .put("basis", basicBasis())
      .put("acceptedAt", Instant.now().toString())
      .put("purpose", "使用与隐私说明")
      .put("policySummary", noticeText())
      .put("policyDigest", basicBasis()))
    // Accepting the notice also drops any stored usageAnalytics entry.
    value.remove("usageAnalytics")
    save()
  }

  @Synchronized
  fun acceptCombinedNotice() = acceptBasic()

  @Synchronized
  fun foregroundLocationAccepted(): Boolean {
    val value = value.optJSONObject("foregroundPreciseLocation") ?: return false
    // Only a record with the current LOCATION_VERSION and granted true counts; a withdrawal record
    // keeps the version but sets granted to false.
    return value.optString("version") == LOCATION_VERSION && value.optBoolean("granted")
  }

  @Synchronized
  fun acceptForegroundLocation() {
    value.put("foregroundPreciseLocation", JSONObject()
      .put("version", LOCATION_VERSION)
      .put("granted", true)
      .put("decidedAt", Instant.now().toString())
      .put("purpose", LOCATION_PURPOSE)
      .put("policyDigest", digest(LOCATION_PURPOSE)))
    save()
  }

  @Synchronized
  fun withdrawForegroundLocation() {
    // Withdrawal writes a dated record instead of removing the key, so the time of the decision is
    // kept.
    value.put("foregroundPreciseLocation", JSONObject()
      .put("version", LOCATION_VERSION)
      .put("granted", false)
      .put("decidedAt", Instant.now().toString())
      .put("purpose", LOCATION_PURPOSE)
      .put("policyDigest", digest(LOCATION_PURPOSE)))
    save()
  }

  @Synchronized
  fun hasDecision(kind: String): Boolean {
    val decision = value.optJSONObject(kind) ?: return false
    val notice = policy().json.optJSONObject("notices")?.optJSONObject(kind) ?: return false
    // A decision counts only for the same policy revision and the same non-blank notice digest;
    // for example, a decision made at revision 3 stops counting once a revision 4 policy is
    // stored, even if the digest is unchanged.
    return decision.optInt("revision") == policy().revision &&
      decision.optString("noticeDigest") == notice.optString("digest") &&
      decision.optString("noticeDigest").isNotBlank()
  }

  @Synchronized
  fun granted(kind: String): Boolean = hasDecision(kind) && value.optJSONObject(kind)?.optBoolean("granted") == true

  @Synchronized
  fun decide(kind: String, granted: Boolean) {
    require(kind == "preciseLocation")
    val policy = policy()
    // When the policy has no such notice, an empty object stands in, so the stored digest is blank
    // and hasDecision() returns false for this decision.
    val notice = policy.json.optJSONObject("notices")?.optJSONObject(kind) ?: JSONObject()
    val decision = JSONObject()
      .put("granted", granted)
      .put("revision", policy.revision)
      .put("decidedAt", Instant.now().toString())
      .put("purpose", policy.json.optString("locationPurpose"))
      .put("noticeRevision", notice.opt("revision"))
      .put("noticeDigest", notice.optString("digest"))
      .put("noticeText", notice.optString("text"))
      .put("policySummary", policy.summary)
    value.put(kind, decision.put("policyDigest", digest(policy.json.toString())))
    // Any new decision marks consent as pending so the updated consentBody() is sent.
    value.put("consentPending", true)
    save()
  }

  @Synchronized
  fun consentBody(): JSONObject {
    val location = value.optJSONObject("preciseLocation")
    // The revision is raised to at least 1; for example, 0 becomes 1.
    val locationConsent = JSONObject()
      .put("granted", granted("preciseLocation"))
      .put("revision", policy().revision.coerceAtLeast(1))
    if (locationConsent.getBoolean("granted")) {
      // A granted result implies hasDecision() found a stored decision object for this kind.
      val decision = requireNotNull(location)
      locationConsent.put("noticeRevision", decision.getInt("noticeRevision"))
        .put("noticeDigest", decision.getString("noticeDigest"))
    }
    return JSONObject()
      .put("schema", "any.telemetry.location-consent/v1")
      .put("locationConsent", locationConsent)
  }

  @Synchronized
  fun consentPending(): Boolean = value.optBoolean("consentPending")

  @Synchronized
  fun consentSynced(sent: JSONObject) {
    // The string forms are compared, so a decision changed after the body was sent leaves consent
    // pending.
    if (sent.toString() == consentBody().toString()) {
      value.put("consentPending", false)
      save()
    }
  }

  @Synchronized
  fun evidence(): String = ConsentEvidencePresentation.describe(value)

  @Synchronized
  fun objectId(projectId: String, localKey: String): String {
    // A localKey that is already a UUID is returned as it is, and nothing is stored for it.
    if (TelemetryEvent.isUuid(localKey)) return localKey
    val root = value.optJSONObject("objectIds") ?: JSONObject().also { value.put("objectIds", it) }
    // The map key is a digest of projectId and localKey, so the same local key in two projects
    // maps to different ids.
    val key = digest("$projectId|$localKey")
    val stored = root.optString(key)
    if (TelemetryEvent.isUuid(stored)) return stored
    return UUID.randomUUID().toString().also {
      root.put(key, it)
      save()
    }
  }

  /**
   * This is 0 before any failure and after succeeded().
   */
  @Synchronized
  fun retryAt(): Long = value.optLong("retryAt")

  @Synchronized
  fun failed() {
    val attempt = value.optInt("retryAttempt")
    // The stored attempt count is capped at 10, and the delay uses the count before the increment;
    // for example, the first failure uses retryDelay(0) and stores 1.
    value.put("retryAttempt", (attempt + 1).coerceAtMost(10))
      .put("retryAt", System.currentTimeMillis() + TelemetryQueue.retryDelay(attempt))
    save()
  }

  @Synchronized
  fun succeeded() {
    value.put("retryAttempt", 0).put("retryAt", 0)
    save()
  }

  /**
   * Each save writes the whole JSON object through TelemetryQueue.atomicWrite.
   */
  private fun save() = TelemetryQueue.atomicWrite(file, value.toString())

  companion object {
    // This purpose text is stored with each foreground location record, together with its digest.
    const val LOCATION_PURPOSE =
      "精确位置仅用于 AnyField 前台现场作业、地图点位和项目协作；不申请后台位置权限。拒绝、仅允许大致位置或撤回后退出应用，本机资料保留。"
    const val LOCATION_VERSION = "2026-09-22-v1"

    const val BASIC_VERSION = "anyfield-usage-notice/2026-10-09"
    // This is the fallback notice text when the policy publishes none, and its digest then becomes
    // the basis of the basic agreement.
    const val BASIC_TEXT = "AnyField 使用与隐私说明\n提供方及个人信息处理者：示例软件企业。联系方式：010-00000000，privacy@provider.example；地址：示例市示例区示例路1号。\n一、设备登记。应用生成不可逆设备码，用于识别同一设备的安装、维护授权及排查运行问题。Android 使用本机系统设备标识，Windows 使用本机系统设备键计算；设备键原值不离开本机，不采集 IMEI 或 MAC。每次安装另生成随机安装标识，登记产品、软件与系统版本、设备名称、首次和最近使用时间；登录后由当前账号关联设备，匿名记录不会改归后来登录的账号。\n二、操作记录。设备登记和必要操作日志是使用条件，包含随机会话标识、已登记功能、操作结果、耗时、操作来源、固定问题类别、发生时间，以及相关项目、模板或调查记录的标识，用于运行诊断、功能使用汇总、授权管理和产品改进。操作记录不含文件路径、命令参数、调查表值、图形、坐标、照片、成果文件、密码、令牌或原始异常。项目业务资料仅按账号权限和项目上传设置另行处理。\n三、保存期限。运行安装记录最多保存 730 天、操作事件最多 90 天、使用汇总最多 365 天、在线状态最多 600 秒，平台可设置更短期限。当前期限显示在本页，访问仅对获授权人员开放。\n四、定位与离线。精确位置另行单独说明并由你确认，仅在前台使用且项目打开期间发送。位置用途、采集间隔、保存期限及可见人员以当前项目定位说明为准。撤回同意或系统位置权限后停止定位，本机资料继续保留；调查工作区需要精确定位。地图采集形成的点位属于项目业务资料，按项目上传设置处理。 操作记录先保存在本机有限队列，联网后静默发送；断网和发送失败不影响本地作业，不上传本机诊断日志全文。\n五、资料与权利。会员到期不会删除本机资料或已有成果；云项目资料仍受账号及项目权限约束。你可通过上述联系方式申请查阅、更正、复制或删除相关个人信息、注销账号及反馈问题。应用面向专业作业人员。信息种类、目的或处理范围变化时，将提供新版说明并要求确认；未经确认不按新目的采集。"

    // Lowercase hex SHA-256 of the UTF-8 text.
    private fun digest(text: String): String =
      MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
  }
}
