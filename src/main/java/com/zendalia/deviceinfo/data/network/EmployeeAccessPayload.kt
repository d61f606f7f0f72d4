/*
 * Attaches live and task navigation context to an employee access payload, and converts payloads
 * to and from JSON with null stored as "{}".
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun EmployeeAccessPayload?.withNavigationContext(
    live: EmployeeAccessPayload?,
    task: EmployeeContinuationTaskPayload?,
): EmployeeAccessPayload? {
    if (this == null) return null
    // Both contexts must match the payload's user and store, or this throws
    // IllegalArgumentException, and a null context clears that field in the copy.
    require(live == null || (live.userId == userId && live.storeId == storeId))
    require(task == null || (task.userId == userId && task.storeId == storeId))
    return copy(liveAccessContext = live, continuationTask = task)
}

private val employeeAccessJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun EmployeeAccessPayload?.toAccessJson(): String =
    this?.let { employeeAccessJson.encodeToString(it) } ?: "{}"

internal fun parseEmployeeAccess(value: String?): EmployeeAccessPayload? =
    value
        ?.takeIf { it != "{}" }
        ?.let { raw ->
            runCatching {
                employeeAccessJson.decodeFromString<EmployeeAccessPayload>(raw)
            }.getOrNull()
        }
