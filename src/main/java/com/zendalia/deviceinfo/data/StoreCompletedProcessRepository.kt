/*
 * Loads today's completed processes, or one process's ledger, through EggApiClient and converts
 * each payload for the active store, mapping conversion failures to ApiResponseException.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient

class StoreCompletedProcessRepository(
    private val api: EggApiClient
) {
    suspend fun loadToday(activeStoreId: String): StoreCompletedProcessListData {
        // The request is outside the try, so its exceptions pass through unchanged; only
        // conversion errors get wrapped.
        val payload = api.currentStoreCompletedProcesses()
        return try {
            payload.toData(activeStoreId)
        } catch (error: ApiResponseException) {
            // Rethrown as is so it is not wrapped a second time.
            throw error
        } catch (error: Exception) {
            throw ApiResponseException(error)
        }
    }

    suspend fun loadLedger(
        activeStoreId: String,
        taskKey: String
    ): StoreCompletedProcessLedgerData {
        // The key is validated before the request is sent.
        requireValidUUID(taskKey)
        val payload = api.currentStoreCompletedProcessLedger(taskKey)
        return try {
            payload.toData(
                activeStoreId,
                taskKey
            )
        } catch (error: ApiResponseException) {
            throw error
        } catch (error: Exception) {
            throw ApiResponseException(error)
        }
    }
}
