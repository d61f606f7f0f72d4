/*
 * Defines a shared constant of 20 used as the customer page size, and the checks the customer
 * repository runs on the ids and amounts it sends and receives: a portable id is a positive
 * decimal number or a UUID, a store task key a canonical UUID, and a strict decimal a plain number; each
 * check returns its input unchanged or throws IllegalArgumentException.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.util.UUID

const val CUSTOMER_PAGE_SIZE = 20

internal fun requirePortableId(value: String): String {
    require(
        value.length <= 19 && value.toLongOrNull()?.let { it > 0L } == true ||
            runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false),
    ) { "编号不正确" }
    return value
}

@JvmName("requirePortableIdExtension")
internal fun String.requirePortableId(): String = requirePortableId(this)

internal fun requireStoreTaskKey(value: String): String {
    require(runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrDefault(false)) { "任务编号不正确" }
    return value
}

@JvmName("requireStoreTaskKeyExtension")
internal fun String.requireStoreTaskKey(): String = requireStoreTaskKey(this)

internal fun String.toStrictDecimal(field: String): BigDecimal =
    requireNotNull(takeIf { it.matches(Regex("-?\\d+(\\.\\d+)?")) }?.toBigDecimal()) { "${field}格式不正确" }
