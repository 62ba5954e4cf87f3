/*
 * Pairs a template package's raw JSON text with a SHA-256 content digest string.
 */
package com.selterio.anyfield.template

public data class PublishedTemplatePackage(
  val rawJson: String,
  val contentSha256: String,
)
