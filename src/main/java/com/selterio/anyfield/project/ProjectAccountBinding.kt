/*
 * Decides whether an account may send a project. A project with a local binding accepts only that
 * exact account, and an unbound project accepts any account only if it has neither a cloud id nor
 * a cloud owner. A blank account is always refused.
 */
package com.selterio.anyfield.project

internal object ProjectAccountBinding {
    fun canSend(project: SurveyProject, accountId: String): Boolean =
        accountId.isNotBlank() && if (project.localAccountBinding != null) project.localAccountBinding == accountId
        else project.cloudProjectId == null && project.cloudOwnerAccountId == null

    fun requireAccount(project: SurveyProject, accountId: String) {
        require(canSend(project, accountId)) { "请登录此本机项目绑定的账号" }
    }
}
