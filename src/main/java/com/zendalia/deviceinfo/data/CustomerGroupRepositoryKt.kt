/*
 * Checks a customer group payload and converts it to StoreCustomerGroupData for the repository.
 * The checks run in a fixed order, and the first failure throws ApiResponseException naming the
 * field.
 */
@file:JvmName("CustomerGroupRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.StoreCustomerGroupPayload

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
