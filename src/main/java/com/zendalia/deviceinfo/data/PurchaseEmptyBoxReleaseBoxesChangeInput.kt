/*
 * Request data for changing the empty-box count of an existing release.
 */
package com.zendalia.deviceinfo.data

data class PurchaseEmptyBoxReleaseBoxesChangeInput(
    val clientRequestId: String,
    val releaseId: String,
    val emptyBoxes: Int,
)
