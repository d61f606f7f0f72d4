package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerTaskPreflightItem
import com.zendalia.deviceinfo.data.network.CustomerTaskPreflightPayload
import com.zendalia.deviceinfo.data.network.ShipmentCreateContextPayload
import com.zendalia.deviceinfo.data.network.ShipmentOptionsPayload
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the chunked preflight on the IO dispatcher, using the repository's expected store id and
 * one API call per chunk.
 */
internal suspend fun CustomerRepository.taskPreflight(
    type: String,
    customerIds: List<String>,
): Map<String, CustomerTaskPreflightItem> = withContext(Dispatchers.IO) {
    readCustomerTaskPreflight(expectedStoreId, type, customerIds) { chunk ->
        api.customerTaskPreflight(type, chunk)
    }
}

/** 按每批 200 个客户请求预检，并校验每批返回的店铺、类型与客户顺序。 */
internal suspend fun readCustomerTaskPreflight(
    expectedStoreId: String,
    type: String,
    customerIds: List<String>,
    fetch: suspend (List<String>) -> CustomerTaskPreflightPayload,
): Map<String, CustomerTaskPreflightItem> {
    require(type in CUSTOMER_REPOSITORY_TYPES)
    // Duplicates are dropped first, keeping first-seen order, so each chunk is exactly the id list
    // the response must echo.
    val ids = customerIds.distinct()
    require(ids.isNotEmpty())
    // Each id must parse as a positive Long, so an empty list, "0" or a non-numeric id throws
    // before any request.
    require(ids.all { it.toLongOrNull()?.let { value -> value > 0L } == true })
    val items = LinkedHashMap<String, CustomerTaskPreflightItem>()
    // For example, 450 distinct ids give chunks of 200, 200 and 50, fetched one after another.
    for (chunk in ids.chunked(200)) {
        val payload = fetch(chunk)
        require(payload.storeId == expectedStoreId && payload.customerType == type)
        // Ids must match the chunk in order and count, so a missing, extra or reordered item
        // rejects the whole read.
        require(payload.items.map { it.id } == chunk) { "客户预检范围不一致" }
        payload.items.forEach { item ->
            require(if (item.available) {
                !item.name.isNullOrBlank() && (item.profileVersion ?: -1L) >= 0L
            } else {
                item.name == null && item.profileVersion == null &&
                    item.orderQuantity == null &&
                    item.boxesPerDelivery == null &&
                    item.dailyExpectedProduction == null &&
                    !item.pending
            })
            require(item.orderQuantity == null || item.orderQuantity >= 0L)
            require(item.boxesPerDelivery == null || item.boxesPerDelivery in 1L..9_999_999L)
            require(
                item.dailyExpectedProduction == null ||
                    item.dailyExpectedProduction in 1L..9_999_999L,
            )
            // The LinkedHashMap keeps results in request order across chunks.
            items[item.id] = item
        }
    }
    return items
}

internal suspend fun CustomerRepository.shipmentContext(
    customerId: String? = null,
): ShipmentCreateContextPayload = withContext(Dispatchers.IO) {
    val result = api.shipmentCreateContext(customerId)
    // 校验店铺、运费、分组与客户下拉项，拒绝跨店或重复的数据。
    require(result.storeId == expectedStoreId && result.deliveryPrice.toBigDecimal() >= BigDecimal.ZERO)
    // Group ids must be unique.
    require(result.groups.map { it.id }.distinct().size == result.groups.size)
    // Embedded customer options get the same checks as a paged options response.
    validateShipmentOptions(result.customers)
    result
}

internal suspend fun CustomerRepository.shipmentOptions(
    group: String,
    search: String,
    cursor: String?,
): ShipmentOptionsPayload = withContext(Dispatchers.IO) {
    // A page that fails validation throws instead of being returned.
    api.shipmentCustomerOptions(group, search, cursor).also { validateShipmentOptions(it) }
}

internal fun CustomerRepository.validateShipmentOptions(value: ShipmentOptionsPayload) {
    require(value.storeId == expectedStoreId)
    // A page holds at most 20 options.
    require(value.items.size <= 20)
    require(value.items.map { it.id }.distinct().size == value.items.size)
    require(value.items.all { option ->
        option.id.toLongOrNull()?.let { id -> id > 0L } == true && option.name.isNotBlank()
    })
    // 无候选时服务端必须省略继续指针；指针不能为空白且不超过 2048 个字符。
    require(value.nextCursor?.let { it.isNotBlank() && it.length <= 2048 && value.items.isNotEmpty() } ?: true)
}
