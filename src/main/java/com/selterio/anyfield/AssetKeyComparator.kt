/*
 * Orders snapshot assets by their assetKey in ascending natural order, for sorting calls that take
 * a Comparator.
 */
package com.selterio.anyfield

import com.selterio.anyfield.propertysurvey.data.HouseSnapshotPayload

internal class AssetKeyComparator : Comparator<HouseSnapshotPayload.Asset> {
    override fun compare(o1: HouseSnapshotPayload.Asset, o2: HouseSnapshotPayload.Asset): Int = compareValues(o1.assetKey, o2.assetKey)
}
