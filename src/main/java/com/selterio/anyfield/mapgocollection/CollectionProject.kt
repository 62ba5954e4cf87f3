/*
 * Immutable identity, account, directory, template version, role and configuration of one
 * collection project.
 */
package com.selterio.anyfield.mapgocollection

data class CollectionProject(
  val accountId: String,
  val id: String,
  val name: String,
  val directory: String,
  val templateId: String,
  val version: Int,
  val role: String,
  val packageName: String,
  val configuration: CollectionConfiguration
)
