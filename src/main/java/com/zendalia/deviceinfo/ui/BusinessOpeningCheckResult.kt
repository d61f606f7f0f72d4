/*
 * The outcome of the opening check: either a submission, or an error with an optional employee
 * name.
 */
package com.zendalia.deviceinfo.ui

internal sealed interface BusinessOpeningCheckResult {
    data class Success(val submission: BusinessOpeningCheckSubmission) : BusinessOpeningCheckResult
    data class Failure(
        val error: BusinessOpeningCheckError,
        val employeeName: String? = null
    ) : BusinessOpeningCheckResult
}
