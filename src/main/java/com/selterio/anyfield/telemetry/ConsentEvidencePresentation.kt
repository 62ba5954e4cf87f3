/*
 * Turns a JSON record of consent decisions into a multi-line Chinese summary, with one block per
 * known key in a fixed order. Basic agreement counts as accepted when it has an acceptedAt time,
 * and the location consents read granted and decidedAt.
 */
package com.selterio.anyfield.telemetry

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object ConsentEvidencePresentation {

  fun describe(
    value: JSONObject,
    zone: ZoneId = ZoneId.systemDefault()
  ): String {
    val labels = linkedMapOf(
      "basicAgreement" to "使用与隐私说明",
      "foregroundPreciseLocation" to "前台精确位置同意记录",
      "preciseLocation" to "位置上传同意记录"
    )
    val lines = labels.mapNotNull { (key, title) ->
      val item = value.optJSONObject(key) ?: return@mapNotNull null
      val version = item.optString("version").ifBlank {
        // Version falls back to a positive revision, so {"revision":3} shows "3"; a revision of 0
        // or a missing one gives the unrecorded text.
        item.optInt("revision").takeIf { it > 0 }?.toString().orEmpty()
      }.ifBlank { "未记录" }
      val status = if (key == "basicAgreement") {
        if (item.optString("acceptedAt").isBlank()) "记录不完整" else "已同意"
      } else {
        when {
          // A missing granted field is reported as incomplete, which is distinct from false,
          // reported as withdrawn.
          !item.has("granted") -> "记录不完整"
          item.optBoolean("granted") -> "已同意"
          else -> "已撤回"
        }
      }
      val timeName = if (key == "basicAgreement") "acceptedAt" else "decidedAt"
      val value = item.optString(timeName).let { encoded ->
        if (encoded.isBlank()) {
          "未记录"
        } else {
          // Instant.parse accepts only ISO-8601 instants ending in Z or an offset; anything else
          // shows the invalid-time text.
          runCatching {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
              .withZone(zone)
              .format(Instant.parse(encoded))
          }.getOrDefault("时间记录无效")
        }
      }
      "$title · $status\n版本：$version\n时间：$value"
    }
    // Keys absent from value are skipped, so a record with none of them gives the empty-record
    // message.
    return lines.joinToString("\n\n").ifBlank { "暂无本机同意记录" }
  }
}
