/*
 * Sends a store's answer to a popup message through the API client and turns the returned payload
 * into StorePopupMessageData. Arguments are checked with require before any network call, so bad
 * input throws IllegalArgumentException. The reply is checked with check during mapping, so a
 * malformed response throws IllegalStateException.
 */
@file:JvmName("StorePopupMessageRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StorePopupMessagePayload
import com.zendalia.deviceinfo.data.network.StorePopupMessageResponseRequest

class StorePopupMessageRepository(private val api: EggApiClient) {
    suspend fun respond(messageKey: String, action: String): StorePopupMessageData {
        require(messageKey.isNotBlank())
        // PENDING is rejected here, so a caller can only confirm or cancel, though the returned
        // status may still be PENDING.
        require(action == STORE_POPUP_MESSAGE_CONFIRMED || action == STORE_POPUP_MESSAGE_CANCELLED)
        return api.respondStorePopupMessage(
            messageKey = messageKey,
            request = StorePopupMessageResponseRequest(action = action),
        ).map()
    }

    private fun StorePopupMessagePayload.map(): StorePopupMessageData {
        check(messageKey.isNotBlank() && storeId.isNotBlank())
        check(title.isNotBlank() && content.isNotBlank())
        check(responseStatus in setOf(STORE_POPUP_MESSAGE_PENDING, STORE_POPUP_MESSAGE_CANCELLED, STORE_POPUP_MESSAGE_CONFIRMED))
        return StorePopupMessageData(
            messageKey = messageKey,
            storeId = storeId,
            title = title,
            content = content,
            responseStatus = responseStatus,
            createdAt = createdAt,
        )
    }
}

/*
 * Status strings the popup repository accepts as actions and as returned response states.
 */
const val STORE_POPUP_MESSAGE_PENDING = "PENDING"

const val STORE_POPUP_MESSAGE_CANCELLED = "CANCELLED"

const val STORE_POPUP_MESSAGE_CONFIRMED = "CONFIRMED"
