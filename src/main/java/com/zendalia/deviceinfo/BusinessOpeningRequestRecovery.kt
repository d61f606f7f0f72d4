/*
 * Checks a saved opening request reference through the given resolver and maps its answer to a
 * recovery result, clearing the saved reference only once the resolver answers.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OpeningRequestReference
import com.zendalia.deviceinfo.data.StoreBusinessOpeningRequestStore
import java.util.concurrent.CancellationException

internal suspend fun recoverBusinessOpeningRequest(
    store: StoreBusinessOpeningRequestStore,
    resolve: suspend (OpeningRequestReference) -> Boolean
): BusinessOpeningRecoveryResult {
    val saved = store.load() ?: return BusinessOpeningRecoveryResult.NONE
    val isRecovering = try {
        resolve(saved)
    } catch (exception: Exception) {
        // Cancellation and errors that are already verification errors pass unchanged, and
        // anything else is wrapped. In both cases the saved reference is kept.
        if (exception is CancellationException || exception is BusinessOpeningVerificationException) {
            throw exception
        }
        throw BusinessOpeningVerificationException(exception)
    }
    store.clear()
    return if (isRecovering) {
        BusinessOpeningRecoveryResult.RUNNING
    } else {
        BusinessOpeningRecoveryResult.CLOSED
    }
}
