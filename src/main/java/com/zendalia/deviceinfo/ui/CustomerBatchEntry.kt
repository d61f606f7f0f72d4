/*
 * Holds one customer's box count for a batch run, with its outcome status and reason.
 */
package com.zendalia.deviceinfo.ui

import java.util.UUID

// requestId is generated once per entry and stays the same across retries.
class CustomerBatchEntry(val customer: CustomerSummary, val boxes: Int) {
    val requestId: String = UUID.randomUUID().toString()
    var status: CustomerBatchStatus = CustomerBatchStatus.UNATTEMPTED
    var reason: String = "尚未执行"
    /**
     * SUCCESS and SKIPPED entries are not retried; all others are.
     */
    val retryable: Boolean
        get() = status == CustomerBatchStatus.UNATTEMPTED ||
            status == CustomerBatchStatus.FAILED ||
            status == CustomerBatchStatus.UNKNOWN
}
