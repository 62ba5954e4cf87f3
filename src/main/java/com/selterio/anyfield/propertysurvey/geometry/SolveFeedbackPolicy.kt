/*
 * Turns solver diagnostics into review sets: measurements named by conflicts, and edges to
 * highlight. A kind counts as a conflict when it contains "conflict" or equals "closure_error", so
 * duplicates collapse in the returned sets.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.SolveDiagnostic

internal object SolveFeedbackPolicy {
    fun isConflict(diagnostic: SolveDiagnostic): Boolean =
        diagnostic.kind.contains("conflict") || diagnostic.kind == "closure_error"

    fun measurementIdsNeedingReview(diagnostics: Collection<SolveDiagnostic>): Set<String> =
        diagnostics
            .asSequence()
            .filter(::isConflict)
            .flatMap { it.measurementIds.asSequence() }
            .toSet()

    fun edgeIdsNeedingAttention(
        diagnostics: Collection<SolveDiagnostic>,
        individuallyMeasuredEdgeIds: Set<String>,
    ): Set<String> =
        diagnostics
            .asSequence()
            .flatMap { diagnostic ->
                when {
                    // Positioning-control diagnostics never flag edges; a chain conflict naming
                    // measurements flags none either and is reported through
                    // measurementIdsNeedingReview instead. This check must run before isConflict,
                    // which would match it.
                    diagnostic.kind == "positioning_control_required" -> emptySequence()
                    diagnostic.kind == "chain_conflict" && diagnostic.measurementIds.isNotEmpty() -> {
                        emptySequence()
                    }

                    isConflict(diagnostic) -> {
                        diagnostic.edgeIds.asSequence()
                    }

                    // Missing or ambiguous edges are skipped once individually measured; any other
                    // kind flags all its edges.
                    diagnostic.kind in setOf("missing_length", "missing_geometry", "ambiguous_geometry") -> {
                        diagnostic.edgeIds.asSequence()
                            .filterNot(individuallyMeasuredEdgeIds::contains)
                    }

                    else -> diagnostic.edgeIds.asSequence()
                }
            }
            .toSet()
}
