/*
 * Distinguishes straight edges from arc edges; only these two kinds exist.
 */
package com.selterio.anyfield.propertysurvey.model

enum class EdgeKind { LINE, ARC }
