/*
 * Decides whether an opening submission surely failed, and unwraps verification errors to their
 * cause.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException

internal fun openingSubmissionDefinitelyFailed(error: Exception): Boolean {
    // Only 4xx API errors count, apart from the three listed codes, so a 500 or a network error
    // returns false.
    if (error !is ApiException || error.statusCode !in 400..499) return false
    return error.code !in setOf(
        "CLIENT_REQUEST_PROCESSING",
        "CLIENT_REQUEST_UNKNOWN",
        "ONLINE_NETWORK_REQUIRED"
    )
}

internal fun openingFailureCause(error: Exception): Exception {
    return (error as? BusinessOpeningVerificationException)?.cause as? Exception ?: error
}
