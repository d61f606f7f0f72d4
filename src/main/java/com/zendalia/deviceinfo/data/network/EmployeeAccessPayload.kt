/*
 * Models a serialized employee access record and derives permission checks from it. isAllowed
 * gates on enabled, cancellation, status and protocol version; has answers capability questions,
 * deferring to a nested live context when one is present; validContinuation vets the continuation
 * task against this record's user, store and leave state. The customer lookups return data only
 * for capabilities that pass has.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every field has a default, and enabled defaults to false, so a payload missing fields decodes as
 * not allowed.
 */
@Serializable
data class EmployeeAccessPayload(
    val cancellationState: String = "NONE",
    val userId: String = "",
    val storeId: String = "",
    val memberRole: String = "",
    val employeeId: String = "",
    val employeeName: String = "",
    val businessDate: String = "",
    val allowOffDutyLogin: Boolean = false,
    val arrived: Boolean = false,
    val enabled: Boolean = false,
    val capabilities: List<String> = emptyList(),
    val customerGroupIds: List<String> = emptyList(),
    val customerScopes: Map<String, List<String>>? = null,
    val customerIds: Map<String, List<String>> = emptyMap(),
    val version: String = "",
    val status: String = "RESTRICTED",
    val protocolVersion: Int = 0,
    val taskContinuation: Boolean = false,
    val liveAccessContext: EmployeeAccessPayload? = null,
    val continuationTask: EmployeeContinuationTaskPayload? = null,
    val leaveStatus: String = "NONE",
    val workStatusVersion: Long = 0,
    val leavePendingCount: Long = 0,
    val leaveTaskTypes: List<String> = emptyList()
) {
    val isOwner: Boolean get() = memberRole == "OWNER"

    val isAllowed: Boolean get() {
        if (!enabled || cancellationState != "NONE") return false
        // TASK_CONTINUATION counts only with a non-empty list made up solely of DELIVERY or
        // PURCHASE, so ["DELIVERY", "STOCKTAKING"] fails.
        val allowedProtocol = status == "ALLOWED" ||
            (
                taskContinuation &&
                    status == "TASK_CONTINUATION" &&
                    capabilities.isNotEmpty() &&
                    capabilities.all { it == "DELIVERY" || it == "PURCHASE" }
            )
        if (!allowedProtocol) return false
        // Non-owners also need protocol version 1; owners pass on any version.
        return isOwner || protocolVersion == 1
    }

    fun has(capability: String): Boolean {
        // With a live context, access comes from it, a valid continuation task, or a pending-leave task type.
        if (liveAccessContext != null) {
            return enabled &&
                cancellationState == "NONE" &&
                (hasLive(capability) || validContinuation()?.taskType == capability ||
                    (leaveStatus == "PENDING" && isAllowed && capability in leaveTaskTypes &&
                        capability in setOf("DELIVERY", "PURCHASE")))
        }
        // Without a live context, owners return true for any capability here, before enabled or
        // status are checked.
        if (isOwner) return true
        if (taskContinuation) return capability in setOf("DELIVERY", "PURCHASE") &&
            capability in capabilities
        if (capability in setOf(
                "EMPLOYEE_MANAGEMENT",
                "PAYMENT_MANAGEMENT",
                "STOCKTAKING",
                "CUSTOMER_FINANCE_EDIT"
            )
        ) {
            // These capabilities need STORE_MANAGEMENT too, so ["STOCKTAKING"] alone yields false.
            return "STORE_MANAGEMENT" in capabilities && capability in capabilities
        }
        return capability in capabilities
    }

    /**
     * Returns the task only if it matches this user and store, has a positive version and a
     * DELIVERY or PURCHASE type; PENDING_REVIEW is accepted only while leave is pending.
     */
    fun validContinuation(): EmployeeContinuationTaskPayload? {
        val task = continuationTask ?: return null
        if (!enabled || cancellationState != "NONE") return null
        if (protocolVersion != 1 ||
            task.userId != userId ||
            task.storeId != storeId ||
            task.taskKey.isBlank() ||
            task.version <= 0L ||
            task.taskType !in setOf("DELIVERY", "PURCHASE")
        ) return null
        return task.takeIf {
            it.status in setOf("PENDING", "IN_PROGRESS") ||
                (leaveStatus == "PENDING" && it.status == "PENDING_REVIEW")
        }
    }

    fun hasLive(capability: String): Boolean {
        val context = liveAccessContext
        return if (context != null) {
            // Delegates to the context's own has, so nested contexts are checked recursively; the
            // else branch calls has with no live context, which never calls back here.
            enabled && cancellationState == "NONE" && context.isAllowed && !context.taskContinuation &&
                context.has(capability)
        } else {
            enabled && isAllowed && !taskContinuation && leaveStatus == "NONE" && has(capability)
        }
    }

    /**
     * With a live context, this is true only when the context disallows but a valid continuation
     * exists; otherwise it is the raw flag.
     */
    val onlyTaskContinuation: Boolean
        get() = liveAccessContext?.let { !it.isAllowed && validContinuation() != null }
            ?: taskContinuation

    fun customerGroupsFor(capability: String): List<String> {
        if (!has(capability)) return emptyList()
        // A scope entry wins; group IDs apply only when the scope map is absent, so a map lacking
        // this capability yields an empty list.
        return customerScopes?.get(capability) ?: customerGroupIds.takeIf { customerScopes == null } ?: emptyList()
    }

    fun customerIdsFor(capability: String): List<String> = if (has(capability)) customerIds[capability].orEmpty() else emptyList()
}

/*
 * Attaches live and task navigation context to an employee access payload, and converts payloads
 * to and from JSON with null stored as "{}".
 */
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
