/*
 * Decides whether a draft's stored solve result can be reused, or, via requireReusable, throws
 * IllegalArgumentException. To be reused, the result must be solved and come from the draft's
 * current or an earlier revision. It must also carry the expected solver string and match the
 * template's tolerance and digit settings.
 */
package com.selterio.anyfield.propertysurvey.geometry

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate
import com.selterio.anyfield.propertysurvey.model.SolveRecord

object SolveRecordPolicy {
  fun reusable(
    draft: HouseDraft,
    template: ProjectTemplate,
    record: SolveRecord? = draft.solveRecord,
  ): Boolean = record != null &&
    record.status == "solved" &&
    record.inputRevision <= draft.revision &&
    record.solverVersion == "formal-constraints-13" &&
    record.toleranceMeters == template.lengthAdjustmentToleranceMeters &&
    record.lengthDigits == template.lengthDigits &&
    record.areaDigits == template.areaDigits

  fun requireReusable(
    draft: HouseDraft,
    template: ProjectTemplate,
  ): SolveRecord {
    val record = draft.solveRecord
    require(reusable(draft, template, record)) {
      // A solved record that still fails the checks gets the message about changed rules,
      // tolerance or precision; a missing or unsolved record gets the message asking for a full
      // solve.
      if (record?.status == "solved") {
        "解算规则、容差或精度已变化，请重新解算"
      } else {
        "需要所有闭合区域完全解算成功后才能生成房产平面图"
      }
    }
    // This cannot fail, because reusable already rejected a null record.
    return requireNotNull(record)
  }
}
