/*
 * Reads and changes one employee's permission configuration through EggApiClient, and checks each
 * server reply against the request that produced it before returning it. Loads, toggles and scope
 * updates pass the reply through validated with the same storeId and employeeId. Choice pages and
 * transfers are checked field by field with requireResponse. Every write sends the version of a
 * configuration the caller already holds, so callers must load first and pass the newest returned
 * configuration into the next write. A transfer moves permissions from one employee to another and
 * returns only the after states.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeePermissionChoice
import com.zendalia.deviceinfo.data.network.EmployeePermissionChoicesPayload
import com.zendalia.deviceinfo.data.network.EmployeePermissionConfigurationPayload
import com.zendalia.deviceinfo.data.network.EmployeePermissionPayload
import com.zendalia.deviceinfo.data.network.EmployeePermissionTransferRequest
import com.zendalia.deviceinfo.data.network.EmployeePermissionUpdateRequest
import com.zendalia.deviceinfo.ui.EmployeePermissionConfiguration
import com.zendalia.deviceinfo.ui.EmployeePermissionScope
import com.zendalia.deviceinfo.ui.EmployeePermissionToggle

class EmployeePermissionRepository(
    private val api: EggApiClient
) {
    suspend fun load(storeId: String, employeeId: Long): EmployeePermissionConfiguration =
        api.employeePermissions(employeeId).validated(storeId, employeeId)

    /**
     * Sends current.version as the expected version and the enum constant's name as the field,
     * which ties the update to the configuration the caller last saw; the validated reply becomes
     * the new current.
     */
    suspend fun toggle(
        storeId: String,
        employeeId: Long,
        current: EmployeePermissionConfiguration,
        field: EmployeePermissionToggle,
        enabled: Boolean
    ): EmployeePermissionConfiguration =
        api.updateEmployeePermissions(
            employeeId,
            EmployeePermissionUpdateRequest(
                expectedVersion = current.version,
                field = field.name,
                enabled = enabled
            )
        ).validated(storeId, employeeId)

    /**
     * Ids are sent sorted, so the same set always produces the same list whatever its iteration
     * order.
     */
    suspend fun setScope(
        storeId: String,
        employeeId: Long,
        current: EmployeePermissionConfiguration,
        field: EmployeePermissionScope,
        ids: Set<String>
    ): EmployeePermissionConfiguration =
        api.updateEmployeePermissions(
            employeeId,
            EmployeePermissionUpdateRequest(
                expectedVersion = current.version,
                field = field.name,
                ids = ids.sorted()
            )
        ).validated(storeId, employeeId)

    suspend fun choices(
        storeId: String,
        employeeId: Long,
        scope: EmployeePermissionScope,
        query: String?,
        page: Int
    ): EmployeePermissionChoicesPayload =
        api.employeePermissionChoices(employeeId, scope.name, query, page).also {
            // The reply must echo the store, the employee id as a string and the scope name that
            // were requested.
            requireResponse(
                it.storeId == storeId &&
                    it.employeeId == employeeId.toString() &&
                    it.scope == scope.name
            )
            // Page size is fixed at 50, so a page of 51 items, a different page number or a
            // negative total fails the check.
            requireResponse(it.page == page && it.pageSize == 50 && it.total >= 0 && it.items.size <= 50)
            // Duplicate ids fail: items with ids a, b, a give 2 distinct ids for 3 items.
            requireResponse(it.items.map(EmployeePermissionChoice::id).distinct().size == it.items.size)
            // Group scopes use a different id format than customer scopes.
            val groupScope = scope == EmployeePermissionScope.DELIVERY_GROUPS ||
                scope == EmployeePermissionScope.PURCHASE_GROUPS
            // groupScope decides which id form validId checks, and every choice also needs a
            // non-blank name.
            requireResponse(it.items.all { choice -> validId(choice.id, groupScope) && choice.name.isNotBlank() })
            val unavailable = it.unavailableSelectedIds
            requireResponse(unavailable.distinct().size == unavailable.size && unavailable.all { id -> validId(id, groupScope) })
            // An id may appear among the page items or among the unavailable selected ids, never
            // in both.
            requireResponse(it.items.none { choice -> unavailable.contains(choice.id) })
        }

    suspend fun transfer(
        storeId: String,
        sourceId: Long,
        targetId: Long,
        source: EmployeePermissionConfiguration,
        target: EmployeePermissionConfiguration
    ): EmployeePermissionTransferResult {
        // Choosing the same employee as source and target throws IllegalArgumentException before
        // any request is sent.
        require(sourceId != targetId) { "请选择其他员工" }
        return api.transferEmployeePermissions(
            sourceId,
            EmployeePermissionTransferRequest(
                targetEmployeeId = targetId.toString(),
                expectedSourceVersion = source.version,
                expectedTargetVersion = target.version
            )
        ).let {
            requireResponse(
                it.storeId == storeId &&
                    it.sourceEmployeeId == sourceId.toString() &&
                    it.targetEmployeeId == targetId.toString()
            )
            val sourceBefore = it.sourceBefore.toConfiguration()
            val targetBefore = it.targetBefore.toConfiguration()
            val sourceAfter = it.sourceAfter.toConfiguration()
            val targetAfter = it.targetAfter.toConfiguration()
            // The before snapshots must match the versions the caller sent, and both after
            // versions must rise. For example, with the source at version 4, sourceBefore must be
            // 4 and sourceAfter must be 5 or more.
            requireResponse(sourceBefore.version == source.version && targetBefore.version == target.version)
            requireResponse(sourceAfter.version > source.version && targetAfter.version > target.version)
            // After a transfer the source employee must be left without any permission.
            requireResponse(
                !(sourceAfter.deliveryEnabled || sourceAfter.purchaseEnabled ||
                    sourceAfter.storeEnabled || sourceAfter.employeeManagement ||
                    sourceAfter.paymentManagement || sourceAfter.stocktaking ||
                    sourceAfter.customerFinanceEdit || sourceAfter.deliveryGroupIds.isNotEmpty() ||
                    sourceAfter.deliveryCustomerIds.isNotEmpty() || sourceAfter.purchaseGroupIds.isNotEmpty() ||
                    sourceAfter.purchaseCustomerIds.isNotEmpty())
            )
            // Only the after states are returned; the before snapshots serve just the checks
            // above.
            EmployeePermissionTransferResult(sourceAfter, targetAfter)
        }
    }
}

/*
 * Checks employee permission payloads from the server and turns them into permission
 * configurations, and maps each scope to its ID set and on/off flag. validated first makes sure
 * the payload belongs to the expected store and employee, then toConfiguration checks the version
 * and every ID list before building the configuration. Every failed check goes through
 * requireResponse, so callers only ever see ApiResponseException wrapping an
 * IllegalArgumentException.
 */
fun EmployeePermissionConfiguration.idsFor(scope: EmployeePermissionScope): Set<String> = when (scope) {
    EmployeePermissionScope.DELIVERY_GROUPS -> deliveryGroupIds
    EmployeePermissionScope.DELIVERY_CUSTOMERS -> deliveryCustomerIds
    EmployeePermissionScope.PURCHASE_GROUPS -> purchaseGroupIds
    EmployeePermissionScope.PURCHASE_CUSTOMERS -> purchaseCustomerIds
}

/**
 * The two delivery scopes share deliveryEnabled and the two purchase scopes share purchaseEnabled,
 * so one flag switches both its group and its customer scope.
 */
fun EmployeePermissionConfiguration.allowsScope(scope: EmployeePermissionScope): Boolean = when (scope) {
    EmployeePermissionScope.DELIVERY_GROUPS,
    EmployeePermissionScope.DELIVERY_CUSTOMERS,
    -> deliveryEnabled
    EmployeePermissionScope.PURCHASE_GROUPS,
    EmployeePermissionScope.PURCHASE_CUSTOMERS,
    -> purchaseEnabled
}

private fun EmployeePermissionPayload.validated(
    expectedStoreId: String,
    expectedEmployeeId: Long,
): EmployeePermissionConfiguration {
    // The payload's employeeId is compared as text with the decimal form of the expected ID, so a
    // zero-padded value does not match.
    requireResponse(this.storeId == expectedStoreId && this.employeeId == expectedEmployeeId.toString())
    return configuration.toConfiguration()
}

private fun EmployeePermissionConfigurationPayload.toConfiguration(): EmployeePermissionConfiguration {
    requireResponse(version >= 0)
    // Duplicates are rejected before toSet, so turning a list into a set never drops an entry;
    // group lists also accept the two keywords that validId allows.
    listOf(deliveryGroupIds, purchaseGroupIds).forEach { ids ->
        requireResponse(ids.distinct().size == ids.size && ids.all { validId(it, group = true) })
    }
    listOf(deliveryCustomerIds, purchaseCustomerIds).forEach { ids ->
        requireResponse(ids.distinct().size == ids.size && ids.all { validId(it, group = false) })
    }
    return EmployeePermissionConfiguration(
        deliveryEnabled = deliveryEnabled,
        purchaseEnabled = purchaseEnabled,
        storeEnabled = storeEnabled,
        employeeManagement = employeeManagement,
        paymentManagement = paymentManagement,
        stocktaking = stocktaking,
        deliveryGroupIds = deliveryGroupIds.toSet(),
        deliveryCustomerIds = deliveryCustomerIds.toSet(),
        purchaseGroupIds = purchaseGroupIds.toSet(),
        purchaseCustomerIds = purchaseCustomerIds.toSet(),
        version = version,
        customerFinanceEdit = customerFinanceEdit,
    )
}

/**
 * Only canonical positive decimals pass: "12" passes, "012" fails because 12.toString() is "12",
 * and "0" and "-5" fail the sign check; the keywords pass only when group is true.
 */
private fun validId(id: String, group: Boolean): Boolean {
    if (group && id in setOf("all-customers", "ungrouped")) return true
    val value = id.toLongOrNull() ?: return false
    return value > 0 && value.toString() == id
}

/**
 * A fixed message is used for every failed check, so the exception does not say which check
 * failed.
 */
private fun requireResponse(condition: Boolean) {
    if (!condition) throw ApiResponseException(IllegalArgumentException("员工权限响应无效"))
}
