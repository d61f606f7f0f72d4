/*
 * Runs a suspending load again each time it throws ApiNetworkException, waiting each listed delay
 * in turn, while other exceptions pass straight through.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiNetworkException
import kotlinx.coroutines.delay

internal val BUSINESS_OPENING_NETWORK_RETRY_DELAYS_MS = listOf(300L, 800L)

// Retries the block after each network failure, once per listed delay, then rethrows.
internal suspend fun <T> retryBusinessOpeningNetworkLoad(
    retryDelaysMillis: List<Long> = BUSINESS_OPENING_NETWORK_RETRY_DELAYS_MS,
    waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
    block: suspend () -> T
): T {
    var retryIndex = 0
    while (true) {
        try {
            return block()
        } catch (exception: ApiNetworkException) {
            // With delays 300 and 800, three failures mean three attempts with 300 and 800 ms
            // waits, and the third failure is rethrown.
            val delayMillis = retryDelaysMillis.getOrNull(retryIndex) ?: throw exception
            retryIndex += 1
            waitBeforeRetry(delayMillis)
        }
    }
}
