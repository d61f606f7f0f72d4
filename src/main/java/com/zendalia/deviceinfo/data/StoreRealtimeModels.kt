/*
 * Defines the string codes that the cache mappers validate against, and turns a temporary balance
 * payload into its data model. The amount and creation time are parsed into typed values.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.StoreTaskTemporaryBalancePayload

import java.math.BigDecimal
import java.time.Instant

internal const val LOCAL_BUSINESS_RUNNING = "RUNNING"

/**
 * The server's CLOSED business status is stored under this local code.
 */
internal const val LOCAL_BUSINESS_STOPPED = "STOPPED"

internal const val TASK_PURCHASE = "PURCHASE"

internal const val TASK_DELIVERY = "DELIVERY"

internal const val TASK_PENDING = "PENDING"

internal const val TASK_IN_PROGRESS = "IN_PROGRESS"

internal const val TASK_PENDING_REVIEW = "PENDING_REVIEW"

internal const val TASK_COMPLETED = "COMPLETED"

internal const val TASK_CANCELLED = "CANCELLED"

internal const val TASK_ACTIVITY_DEPARTED = "DEPARTED"

/**
 * Task status and activity stage share the texts IN_PROGRESS and COMPLETED, so a string alone does
 * not show which field it belongs to.
 */
internal const val TASK_ACTIVITY_IN_PROGRESS = "IN_PROGRESS"

internal const val TASK_ACTIVITY_PENDING_RETURN = "PENDING_RETURN"

internal const val TASK_ACTIVITY_COMPLETED = "COMPLETED"

internal const val TEMPORARY_BALANCE_EXPENSE = "EXPENSE"
internal const val TEMPORARY_BALANCE_INCOME = "INCOME"

internal fun StoreTaskTemporaryBalancePayload.toTemporaryBalanceData(): StoreTaskTemporaryBalanceData {
    require(id.toLongOrNull()?.let { it > 0L } == true)
    requireRealtimeUUID(taskKey)
    require(type == TEMPORARY_BALANCE_EXPENSE || type == TEMPORARY_BALANCE_INCOME)
    // Purpose must be non-blank and already trimmed. Remark may be empty but must also be trimmed.
    require(purpose.isNotBlank() && purpose == purpose.trim() && remark == remark.trim())
    // Zero, negative and unparsable amounts fail; "0.00" is rejected and "15.5" passes. This
    // throws IllegalArgumentException directly, and a bad createdAt throws Instant.parse's own
    // exception.
    val decimalAmount = amount.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
        ?: throw IllegalArgumentException("临时收支金额无效")
    return StoreTaskTemporaryBalanceData(
        id = id,
        taskKey = taskKey,
        type = type,
        purpose = purpose,
        amount = decimalAmount,
        remark = remark,
        createdAt = Instant.parse(createdAt)
    )
}
