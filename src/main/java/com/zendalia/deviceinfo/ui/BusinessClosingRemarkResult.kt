/*
 * A remark check result: the accepted remark, or too long.
 */
package com.zendalia.deviceinfo.ui

internal sealed interface BusinessClosingRemarkResult {
    data class Success(val closingRemark: String) : BusinessClosingRemarkResult
    data object TooLong : BusinessClosingRemarkResult
}
