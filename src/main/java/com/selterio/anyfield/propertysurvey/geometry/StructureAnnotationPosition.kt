/*
 * Holds an annotation anchor and an optional leader target point.
 */
package com.selterio.anyfield.propertysurvey.geometry

data class StructureAnnotationPosition(val anchor: ResultFramePoint, val leaderTarget: ResultFramePoint?) {
}
