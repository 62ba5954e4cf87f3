/*
 * Puts a remote house service behind callback operations. Listing and lookup return remote
 * entries, download turns one entry into a local draft using the repository and template, and
 * upload sends a draft back.
 */
package com.selterio.anyfield.propertysurvey.application

import com.selterio.anyfield.propertysurvey.data.DraftRepository
import com.selterio.anyfield.propertysurvey.model.HouseDraft
import com.selterio.anyfield.propertysurvey.model.ProjectTemplate

interface HouseTransfer {
    fun list(query: String, page: Int, complete: (Result<RemoteHousePage>) -> Unit)
    fun lookup(number: String, complete: (Result<RemoteHouse>) -> Unit)
    fun download(
        house: RemoteHouse,
        repository: DraftRepository,
        template: ProjectTemplate,
        complete: (Result<HouseDraft>) -> Unit,
    )
    fun upload(draft: HouseDraft, complete: (Result<Unit>) -> Unit)
    /**
     * By default these report PENDING, reject batch upload with a failure result, and return a
     * no-op unsubscribe.
     */
    fun status(draft: HouseDraft, complete: (HouseUploadStatus) -> Unit) =
        complete(HouseUploadStatus())
    fun uploadBatch(
        drafts: List<HouseDraft>,
        changed: (String, HouseUploadStatus) -> Unit,
        complete: (Result<Map<String, HouseUploadStatus>>) -> Unit,
    ) = complete(Result.failure(IllegalStateException("当前项目不支持批量上传")))

    fun observeStatus(changed: () -> Unit): () -> Unit = {}
}
