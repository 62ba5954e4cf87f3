/*
 * Pairs a sheet name with its ordered list of header strings.
 */
package com.selterio.anyfield.mapgocollection

data class EmptyExportSheet(val name: String, val headers: List<String>)
