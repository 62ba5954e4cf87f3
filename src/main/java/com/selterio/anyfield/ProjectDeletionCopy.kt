/*
 * Builds the deletion confirmation text from a fixed warning plus one paragraph chosen by the
 * project's cloud and account state.
 */
package com.selterio.anyfield

import com.selterio.anyfield.project.SurveyProject

object ProjectDeletionCopy {
    fun message(project: SurveyProject, accountId: String, signedIn: Boolean) = buildString {
        append("删除“${project.name}”在本机保存的调查数据、照片、成果和待同步内容？此操作无法撤销。")
        // Branch order matters: a project with no cloud id is matched first, and a sign-in or
        // binding mismatch outranks ownership, so a signed-out owner gets the authorization
        // notice.
        when {
            project.cloudProjectId == null -> append("\n\n已登记的项目元数据会同时删除；断网时自动排队重试。")
            !signedIn || (project.localAccountBinding != null && accountId != project.localAccountBinding) -> append("\n\n云端删除或退出需要原账号授权，指令会保留到该账号再次登录。")
            accountId == project.cloudOwnerAccountId -> append("\n\n你是项目所有者，云端项目会同时删除；断网时自动排队重试。")
            else -> append("\n\n你将退出该团队项目，云端项目由所有者保留；断网时自动排队重试。")
        }
    }
}
