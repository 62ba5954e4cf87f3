/*
 * Turns a failure from a server call or from local parsing into a short message for the user. An
 * AnyWebHttpException is matched on its error code. Validation codes build one line per reported
 * item from the exception's details, using the optional project to resolve form and field ids to
 * names. Other throwables are mapped by type. Any remaining message is shown only if it looks
 * user-facing; otherwise a generic retry message is used.
 */
package com.selterio.anyfield.mapgocollection

import com.selterio.anyfield.AnyWebHttpException
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object NumberErrors {
    fun message(error: Throwable, project: CollectionProject? = null): String {
        if (error is AnyWebHttpException) {
            // Unknown codes fall to the else branch, where HTTP status 401 gets a re-login message
            // and every other status gets a generic one.
            return when (error.code) {
                "PROJECT_TRADITIONAL" -> "项目尚未启用协作，可先在本机采集；如需提交，请联系项目负责人。"
                "NUMBER_NOT_FOUND" -> "服务器暂无此编号，可继续本机采集。"
                "NUMBER_ALREADY_EXISTS" -> "该编号已有人采集，请重新查询后打开已有编号。"
                "NUMBER_DELETED" -> "该编号已删除，本机资料已保留；重新查询编号后可新建采集。"
                "NUMBER_RECREATED" -> "该编号已重新新建，本机旧资料已保留，请重新查询编号后采集。"
                "SURVEY_WRITE_FORBIDDEN" -> "项目管理员不能修改调查或照片，请切换作业账号。"
                "PHOTO_NOT_EDITABLE" -> "他人照片只能查看，相关记录编号请由内业处理。"
                "VERSION_OUTDATED" -> "服务器资料正在更新，本机资料已保留，请稍后重试提交。"
                "NOT_PROJECT_MEMBER" -> "你已不在该项目中，本机资料已保留，请联系项目管理员。"
                "RECORD_NUMBER_DUPLICATE", "PHOTO_NAME_DUPLICATE", "PHOTO_NAME_INVALID" ->
                    validationDetails(error, project).ifBlank {
                        if (error.code == "PHOTO_NAME_DUPLICATE") "照片重名，请核对照片名称后重试。" else ""
                    }
                "INVALID_CHANGE" -> validationDetails(error, project).ifBlank { "资料有误，请检查调查字段、记录编号和照片后重试。" }
                "REGISTRATION_IN_USE" -> "本机资料已删除，服务器资料保留。"
                "REQUEST_CONFLICT" -> "本次提交未能核对，请重新提交。"
                "RECYCLE_OTHER_DATA" -> "该编号包含其他人员的资料，请联系平台管理员回收。"
                "RECYCLE_SCOPE_CHANGED" -> "该编号的服务器资料已变化，请到 AnyWeb 核对后回收。"
                "RECYCLE_VERSION_CHANGED" -> "服务器调查资料已更新，请到 AnyWeb 核对后回收。"
                "PHOTO_FILE_MISSING" -> ""
                "FILE_TOO_LARGE" -> ""
                "CLIENT_UPGRADE_REQUIRED" -> "请升级 AnyField 后继续，本机资料已保留。"
                "BASE_VERSION_INVALID" -> "资料版本无法核对，请重新读取最新资料。"
                else -> if (error.status == 401) "登录已失效，请重新登录；本机资料已保留。" else "操作未完成，本机资料已保留，请重试。"
            }
        }
        // Reached only for throwables that are not AnyWebHttpException, because the branch above
        // always returns.
        return when (error) {
            is JSONException -> "资料未能完整读取，请重新打开项目后重试。"
            is IOException -> "网络暂不可用，本机资料已保留，请联网后重试。"
            // Only show messages that contain Chinese text and no technical details.
            else -> error.message?.takeIf { message -> message.any { it in '\u4e00' until '\ua000' } && "/api/" !in message && "Exception" !in message }
                ?: "操作未完成，请重试。"
        }
    }

    /**
     * Joins one line per entry of details "items" with newlines; when the result is blank, the
     * callers above substitute their own fallback text.
     */
    private fun validationDetails(error: AnyWebHttpException, project: CollectionProject?): String =
        error.details.optJSONArray("items").jsonRows().joinToString("\n") { item ->
            val target = item.optJSONObject("target") ?: JSONObject()
            // A null project, or no form whose id equals target formId, leaves form null, so its
            // name is left out of the location.
            val form = project?.configuration?.forms?.firstOrNull { it.id == target.optString("formId") }
            // The field is searched only inside the matched form, so an unmatched form also drops
            // the field label.
            val field = form?.fields?.firstOrNull { it.id == target.optString("fieldId") }
            // For example, form name "A", field label "B" and a blank fileName give "A / B"; null
            // or blank parts are skipped.
            val location = listOfNotNull(
                form?.name,
                field?.label,
                target.optString("fileName").takeIf { it.isNotBlank() },
            ).joinToString(" / ")
            "${location.ifBlank { "" }}${item.optString("reason", "")}".trimStart(*charArrayOf())
        }
}
