/*
 * Describes one structure type by code, name and aliases; shortName defaults to the code's first
 * two characters, or the whole code if it is shorter.
 */
package com.selterio.anyfield.propertysurvey.model

data class StructureType(
    val code: String,
    val name: String,
    val aliases: List<String>,
    val shortName: String = code.take(2),
    val landFactor: Double = 0.0,
    val baseFactor: Double = 0.0,
    val textureAsset: String = "",
    val materialColor: Int = 0xFFD8D8D4.toInt(),
    val buildingFactor: Double = 1.0,
    val primary: Boolean = false,
    val category: String = ""
)
