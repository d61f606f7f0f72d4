/*
 * Loads delivery home pages and per-task data through EggApiClient, scoped by the repository's
 * storeId and userId. load reads one page and may reread it as the "all" group; read maps each raw
 * response with the same tab, group and cursor it asked for. detail and completionContext check
 * the task key with requireDeliveryPageUUID before calling the API, then check the response and
 * throw instead of returning data for another task, store or user.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.network.DeliveryCompletionMethod
import com.zendalia.deviceinfo.data.network.EggApiClient
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

class DeliveryHomePageRepository(
    private val api: EggApiClient,
    private val storeId: String,
    private val userId: String,
) {
    suspend fun load(
        tab: String,
        group: String,
        cursor: String = "",
    ): DeliveryHomePageData {
        val initial = read(tab, group, cursor)
        // A first page with fewer than two pending groups falls back to the "all" group.
        val groups = initial.groups
        // Example: cursor "", group "eggs" and one listed group give a second read of "all" with
        // an empty cursor; a null groups list or any non-empty cursor keeps the first page.
        return if (
            cursor.isEmpty() &&
            initial.group != "all" &&
            groups != null &&
            groups.size < 2
        ) {
            read(tab, "all", "")
        } else {
            initial
        }
    }

    private suspend fun read(
        tab: String,
        group: String,
        cursor: String,
    ): DeliveryHomePageData = mapDeliveryHomePage(
        api.deliveryHomePage(tab, group, cursor),
        storeId,
        userId,
        tab,
        group,
        cursor,
    )

    suspend fun detail(taskKey: String, includePaymentQr: Boolean = false): CustomerDeliveryWorkItemData {
        requireDeliveryPageUUID(taskKey)
        return api.deliveryHomeDetail(taskKey, includePaymentQr).toData(storeId).also {
            // The mapped detail must carry the requested key, or require throws.
            require(it.task.taskKey == taskKey)
        }
    }

    suspend fun completionContext(taskKey: String): DeliveryCompletionContextPayload {
        requireDeliveryPageUUID(taskKey)
        val context = api.deliveryCompletionContext(taskKey)
        require(
            context.storeId == storeId &&
                context.userId == userId &&
                context.taskKey == taskKey,
        )
        requireDeliveryPageUUID(context.runtimeTaskKey)
        // The parsed values are discarded; these calls only make malformed date, timestamp or
        // balance text throw.
        LocalDate.parse(context.businessDate)
        Instant.parse(context.snapshotAt)
        require(
            context.taskVersion > 0 &&
                context.customerId.toLong() > 0 &&
                context.customerName.isNotBlank(),
        )
        require(context.estimatedBoxes >= 0 && context.carriedGoodsBoxes >= 0 && context.carriedEmptyBoxes >= 0)
        // Example: price "10.00" with fluctuation "-12" sums to -2 and fails.
        require(
            (
                BigDecimal(context.deliveryPrice) + BigDecimal(context.priceFluctuation)
            ) >= BigDecimal.ZERO,
        )
        BigDecimal(context.customerAmountBalance)
        // The list must begin with this exact cash entry, and its keys must be unique.
        require(
            context.methods.isNotEmpty() &&
                context.methods.first() == DeliveryCompletionMethod("CASH", "CASH", "现金"),
        )
        require(context.methods.map { it.key }.distinct().size == context.methods.size)
        context.methods.forEach { method ->
            require(
                method.name.isNotBlank() &&
                    method.type in setOf("CASH", "WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT"),
            )
            // Only the "CASH" key skips the UUID check.
            if (method.key != "CASH") {
                requireDeliveryPageUUID(method.key)
            }
        }
        context.validatedPreviousDeliveries()
        return context
    }
}
