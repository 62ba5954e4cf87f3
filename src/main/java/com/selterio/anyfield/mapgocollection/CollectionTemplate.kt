/*
 * Immutable value holding a template's id, version, assets and JSON envelope.
 */
package com.selterio.anyfield.mapgocollection

import org.json.JSONObject

data class CollectionTemplate(
    val id: String,
    val version: Int,
    val assets: List<TemplateAsset>,
    val envelope: JSONObject,
)
