/*
 * Pairs an image slot with its original file key and a URI string.
 */
package com.zendalia.deviceinfo.data

data class StoreCustomerImageDraft(
    val slot: Int,
    val originalFileKey: String,
    val uri: String
)
