/*
 * Serializable opening-request reference that rejects invalid ids when constructed.
 */
package com.zendalia.deviceinfo.data

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class OpeningRequestReference(
    val requestId: String,
    val serverScope: String,
    val accountId: String,
    val storeId: String
) {
    init {
        // The parse result is discarded: a non-UUID requestId throws IllegalArgumentException, as
        // do blank ids below.
        UUID.fromString(requestId)
        require(accountId.isNotBlank() && storeId.isNotBlank())
    }
}
