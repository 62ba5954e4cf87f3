package com.selterio.anyfield.mapgocollection

class CollectionHomeActivityExternalSyntheticLambda141(
    val `f$0`: CollectionHomeActivity,
    val `f$1`: CollectionPhoto,
    val `f$2`: CollectionProject,
    val `f$3`: String,
    val `f$4`: String,
) : () -> Any? {
    /**
     * Passes the captured photo, project and both strings to openPhoto unchanged.
     */
    override fun invoke(): Any? =
        CollectionHomeActivity.openPhoto(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
}
