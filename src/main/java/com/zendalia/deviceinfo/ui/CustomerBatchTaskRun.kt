/*
 * Runs a batch of customer task creations one entry at a time, writing each outcome and its reason
 * back onto the entry, then summarises the batch as text. execute visits entries in list order,
 * skips those that are not retryable, reports progress and calls the supplied create function.
 * Failures are sorted into skipped, failed or unknown, and an unknown outcome or a 401/429
 * response ends the whole run early. The running flag rejects a second overlapping call and is
 * cleared in finally, even when the run stops early or is cancelled. resultText reads the same
 * entries afterwards.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.ApiException
import java.util.concurrent.CancellationException

class CustomerBatchTaskRun(val entries: List<CustomerBatchEntry>) {
    var running = false
        private set
    val canRetry: Boolean get() = entries.any(CustomerBatchEntry::retryable)

    suspend fun execute(
        create: suspend (CustomerBatchEntry) -> Unit,
        progress: (Int, Int) -> Unit = { _, _ -> },
    ) {
        // A call made while another run is active returns at once and changes nothing.
        if (running) return
        running = true
        try {
            entries.forEachIndexed { index, entry ->
                if (!entry.retryable) return@forEachIndexed
                // Progress is 1-based over all entries, counting skipped ones: the third of five
                // entries reports (3, 5) even if the first two were skipped.
                progress(index + 1, entries.size)
                runCatching { create(entry) }
                    .onSuccess {
                        entry.status = CustomerBatchStatus.SUCCESS
                        entry.reason = "已发起任务"
                    }
                    .onFailure { error ->
                        if (error !is Exception) throw error
                        // Cancellation marks the entry unknown and is rethrown, so the coroutine
                        // still cancels and the later entries keep their previous status.
                        if (error is CancellationException) {
                            entry.status = CustomerBatchStatus.UNKNOWN
                            entry.reason = "请求已中断，结果待核对"
                            throw error
                        }
                        val api = error as? ApiException
                        // A null api gives a null code, which is never in the set, so errors that
                        // are not ApiExceptions are never treated as duplicates.
                        val duplicate = api?.code in setOf(
                            "CUSTOMER_DELIVERY_TASK_ALREADY_PENDING",
                            "CUSTOMER_PURCHASE_TASK_ALREADY_PENDING",
                        )
                        entry.status = when {
                            duplicate -> CustomerBatchStatus.SKIPPED
                            // A 404 from the API becomes FAILED, while a 500 or a non-API error
                            // becomes UNKNOWN. A 401 is FAILED here but still stops the batch
                            // below.
                            api != null && api.statusCode in 400..499 -> CustomerBatchStatus.FAILED
                            else -> CustomerBatchStatus.UNKNOWN
                        }
                        entry.reason = when {
                            duplicate -> "已有未完成任务，已跳过"
                            entry.status == CustomerBatchStatus.UNKNOWN ->
                                "连接或响应异常，结果待核对"
                            api != null -> api.message ?: "创建失败"
                            else -> "创建失败"
                        }
                        // Stop the whole batch on an unknown outcome or on 401/429 responses
                        if (entry.status == CustomerBatchStatus.UNKNOWN ||
                            api?.statusCode in setOf(401, 429)
                        ) return
                    }
            }
        } finally {
            running = false
        }
    }

    fun resultText(): String {
        // Each status is counted with a fresh pass over the entries, so UNKNOWN is counted twice
        // when it is present.
        fun count(status: CustomerBatchStatus) = entries.count { it.status == status }
        return "成功 ${count(CustomerBatchStatus.SUCCESS)} · 跳过 ${count(CustomerBatchStatus.SKIPPED)} · 失败 ${count(CustomerBatchStatus.FAILED)} · 未执行 ${count(CustomerBatchStatus.UNATTEMPTED)}${if (count(CustomerBatchStatus.UNKNOWN) > 0) "\n待核对 ${count(CustomerBatchStatus.UNKNOWN)}" else ""}\n\n" +
            entries.joinToString("\n\n") { "${it.customer.customerName} · ${it.boxes}箱\n${it.reason}" }
    }
}
