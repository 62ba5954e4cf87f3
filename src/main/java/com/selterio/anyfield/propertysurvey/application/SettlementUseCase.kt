/*
 * Builds a house's solve record by passing the snapshot to the geometry solver along with the
 * template's length tolerance and its digit counts for lengths and areas.
 */
package com.selterio.anyfield.propertysurvey.application

import com.selterio.anyfield.propertysurvey.geometry.GeometrySolver
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord

object SettlementUseCase {
    fun solve(snapshot: HouseDraft, template: ProjectTemplate): SolveRecord =
        GeometrySolver.solve(
            snapshot,
            template.lengthAdjustmentToleranceMeters,
            template.lengthDigits,
            template.areaDigits,
        )
}
