/*
 * Passes when nothing is stored, and otherwise rejects a save whose survey record id differs or
 * whose revision is lower than the stored one.
 */
package com.selterio.anyfield.propertysurvey.data

import com.selterio.anyfield.propertysurvey.model.HouseDraft
import org.json.JSONObject

object HouseSnapshotPolicy {
    fun validate(existing: JSONObject?, incoming: HouseDraft) {
        if (existing == null) return
        require(existing.getString("surveyRecordId") == incoming.surveyRecordId) { "房屋已重新创建，不能保存旧记录" }
        require(existing.getLong("revision") <= incoming.revision) { "房屋资料已有较新修改，不能覆盖" }
    }
}
