/*
 * A parameterless IllegalStateException that carries one fixed, user-facing Chinese message.
 */
package com.selterio.anyfield.mapgocollection

class ConfigurationUpdateRequired : IllegalStateException("该编号包含新字段，正在自动更新项目配置，请稍后重试。")
