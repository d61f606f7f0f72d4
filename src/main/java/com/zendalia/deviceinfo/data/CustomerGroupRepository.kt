/*
 * Fetches a store's customer groups and employee responsibility records through the API client,
 * checks every record, and builds directory data keyed by customer type and group id.
 * loadDirectory calls the client and passes the payload to mapDirectory. mapDirectory maps the
 * groups first, because the responsibility check looks up those mapped groups. create, rename and
 * remove each send one request and check the returned group against the active store and expected
 * type, and rename and remove also check the requested id. Any invalid record throws
 * ApiResponseException, so callers get either fully checked data or nothing.
 */
@file:JvmName("CustomerGroupRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupCreateRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupListPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupRenameRequest
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupResponsibilityPayload
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy

class CustomerGroupRepository(private val api: EggApiClient) {
    suspend fun list(activeStoreId: String): List<StoreCustomerGroupData> = loadDirectory(activeStoreId).groups

    suspend fun loadDirectory(activeStoreId: String): StoreCustomerGroupDirectoryData {
        val response = api.storeCustomerGroups()
        return mapDirectory(response, activeStoreId)
    }

    internal fun mapDirectory(
        response: StoreCustomerGroupListPayload,
        activeStoreId: String,
    ): StoreCustomerGroupDirectoryData {
        // Every group must be ACTIVE and belong to activeStoreId, and the first bad group aborts
        // the whole mapping.
        val groups = response.groups.map { it.toData(activeStoreId, expectedStatus = "ACTIVE") }
            response.responsibilities.forEach { item ->
                val id = item.employeeId.toLongOrNull()
                // System groups need no matching owner group in the list.
                val validSystemGroup = item.groupId in setOf("all-customers", "ungrouped")
                // The match uses the string form of the mapped Long id plus the type, so DELIVERY
                // group 7 does not satisfy a PURCHASE responsibility for group "7".
                val ownerGroupExists = groups.any {
                    it.id.toString() == item.groupId && it.customerType == item.customerType
                }
                // A single failing record rejects the whole response; counts must be non-negative
                // with the total at least the count, and employee ids must parse as positive
                // numbers.
                if (
                    item.customerType !in CUSTOMER_REPOSITORY_TYPES ||
                    id == null || id <= 0L ||
                    item.customerCount < 0L ||
                    item.totalCustomerCount < item.customerCount ||
                    item.employeeName.isBlank() ||
                    (!validSystemGroup && !ownerGroupExists)
                ) {
                    throw invalidGroupResponse("customer group responsibility")
                }
            }
            // distinctBy keeps the first record per employee in response order before sorting. For
            // example, employee 3 with 5 customers and employee 2 with 9 give [name of 2, name of
            // 3], and ties go by ascending employee id; toLong cannot fail here because the check
            // above already rejected non-numeric ids.
            val byType = response.responsibilities.groupBy { it.customerType }.mapValues { (_, items) ->
                items.groupBy { it.groupId }.mapValues { (_, byGroup) -> byGroup
                        .distinctBy { it.employeeId }
                        .sortedWith(
                            compareByDescending<StoreCustomerGroupResponsibilityPayload> { it.customerCount }
                                .thenBy { it.employeeId.toLong() },
                        )
                        .map { it.employeeName.trim() }
                }
            }
            // A key such as "DELIVERY:7" marks a group where some employee covers fewer customers
            // than the group total, for example 5 of 12.
            val incompleteIds = response.responsibilities.asSequence()
                .filter { it.customerCount < it.totalCustomerCount }
                .map { "${it.customerType}:${it.groupId}" }
                .toSet()
            // A customer type with no responsibilities yields an empty map rather than null.
            return StoreCustomerGroupDirectoryData(
                groups = groups,
                deliveryResponsibilities = byType["DELIVERY"].orEmpty(),
                purchaseResponsibilities = byType["PURCHASE"].orEmpty(),
                partialResponsibilityGroups = incompleteIds,
            )
    }

    suspend fun create(
        activeStoreId: String,
        customerType: String,
        name: String,
        description: String = "",
    ): StoreCustomerGroupData {
        val payload = api.createStoreCustomerGroup(
            StoreCustomerGroupCreateRequest(
                customerType = customerType,
                name = name,
                description = description,
            ),
        )
        // expectedType rejects a response whose type differs from the one requested.
        return payload.toData(activeStoreId, expectedStatus = "ACTIVE", expectedType = customerType)
    }

    suspend fun rename(
        activeStoreId: String,
        groupId: Long,
        customerType: String,
        name: String,
        description: String? = null,
    ): StoreCustomerGroupData {
        // A non-positive id throws IllegalArgumentException before any network call is made.
        val id = requirePositiveGroupId(groupId)
        val payload = api.renameStoreCustomerGroup(
            groupId = id,
            request = StoreCustomerGroupRenameRequest(name = name, description = description),
        )
        return payload.toData(activeStoreId, expectedStatus = "ACTIVE", expectedType = customerType, expectedId = groupId)
    }

    suspend fun remove(activeStoreId: String, groupId: Long, customerType: String) {
        val id = requirePositiveGroupId(groupId)
        // The mapped result is discarded, and the call only confirms that the server reports this
        // id, type and store as REMOVED.
        api.removeStoreCustomerGroup(id).toData(
            activeStoreId,
            expectedStatus = "REMOVED",
            expectedType = customerType,
            expectedId = groupId,
        )
    }
}

/*
 * Checks a customer group payload and converts it to StoreCustomerGroupData for the repository.
 * The checks run in a fixed order, and the first failure throws ApiResponseException naming the
 * field.
 */
private const val CUSTOMER_GROUP_NAME_MAX_LENGTH = 30
private const val STATUS_ACTIVE = "ACTIVE"
private const val STATUS_REMOVED = "REMOVED"
/**
 * The repository also uses this set to check responsibility records.
 */
internal val CUSTOMER_REPOSITORY_TYPES = setOf("DELIVERY", "PURCHASE")

/**
 * Methods a purchase customer can be paid by; each but OTHER needs a QR image.
 */
internal val CUSTOMER_REPOSITORY_PAYMENT_METHODS = setOf("WECHAT", "ALIPAY", "OTHER")

internal fun StoreCustomerGroupPayload.toData(
    activeStoreId: String,
    expectedStatus: String,
    expectedType: String? = null,
    expectedId: Long? = null,
): StoreCustomerGroupData {
    // The id string must parse to a positive Long, so "0" or "abc" is rejected.
    val id = id.toLongOrNull()?.takeIf { it > 0L } ?: throw invalidGroupResponse("customer group id")
    if (storeId != activeStoreId) throw invalidGroupResponse("customer group store mismatch")
    if (
        customerType !in CUSTOMER_REPOSITORY_TYPES ||
        (expectedType != null && expectedType != customerType)
    ) throw invalidGroupResponse("customer group type")
    if (status != expectedStatus) throw invalidGroupResponse("customer group status")
    if (expectedId != null && id != expectedId) throw invalidGroupResponse("customer group id mismatch")
    // The 30 limit counts UTF-16 chars of the trimmed name, while the description limit counts
    // code points, so one emoji counts once toward 500.
    val normalizedName = name.trim()
    if (
        normalizedName.isEmpty() ||
        normalizedName.length > CUSTOMER_GROUP_NAME_MAX_LENGTH
    ) throw invalidGroupResponse("customer group name")
    if (description.codePointCount(0, description.length) > 500) {
        throw invalidGroupResponse("customer group description")
    }
    // The name is stored trimmed, and the description is stored as received.
    return StoreCustomerGroupData(id, storeId, customerType, normalizedName, description)
}

/**
 * Returns the same value, so callers can use it inline.
 */
internal fun requirePositiveGroupId(groupId: Long): Long = groupId.also {
    require(it > 0L) { "customer group id must be positive" }
}

/**
 * Wraps IllegalArgumentException with the message "invalid <field>".
 */
internal fun invalidGroupResponse(field: String): ApiResponseException =
    ApiResponseException(IllegalArgumentException("invalid $field"))
