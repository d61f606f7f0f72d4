/*
 * Keeps two lists of user-managed customer groups, one per business type, in an immutable state;
 * validate, add, rename and remove each return a new state through groupsFor and withGroups.
 * Encoding and decoding both pass through the same sanitizer, so stored JSON keeps the length,
 * count and uniqueness limits. For display, a type's groups are merged with the built-in
 * categories, ordered, and given responsibilities looked up by group id.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import java.util.Locale
import kotlinx.serialization.json.Json

internal const val CUSTOMER_GROUP_NAME_MAX_LENGTH = 30
internal const val MAX_CUSTOMER_GROUPS_PER_TYPE = 20

internal fun CustomerGroupManagementState.groupsFor(type: CustomerBusinessType): List<ManagedCustomerGroup> = when (type) {
    CustomerBusinessType.DELIVERY -> deliveryGroups
    CustomerBusinessType.PURCHASE -> purchaseGroups
}

private fun CustomerGroupManagementState.withGroups(
    type: CustomerBusinessType,
    groups: List<ManagedCustomerGroup>
): CustomerGroupManagementState = when (type) {
    CustomerBusinessType.DELIVERY -> copy(deliveryGroups = groups)
    CustomerBusinessType.PURCHASE -> copy(purchaseGroups = groups)
}

/**
 * Returns the first failing rule, or null when the name is acceptable, comparing the trimmed name
 * without regard to case. A match against originalName is not counted as a duplicate, so a rename
 * can keep its own name or change only its case.
 */
internal fun validateCustomerGroupName(
    name: String,
    existingNames: List<String>,
    reservedNames: List<String>,
    originalName: String? = null
): CustomerGroupNameValidationError? {
    val trimmed = name.trim()
    return when {
        trimmed.isEmpty() -> CustomerGroupNameValidationError.REQUIRED
        trimmed.length > CUSTOMER_GROUP_NAME_MAX_LENGTH -> CustomerGroupNameValidationError.TOO_LONG
        (existingNames + reservedNames).any {
            it.equals(trimmed, ignoreCase = true) && !it.equals(originalName.orEmpty(), ignoreCase = true)
        } -> CustomerGroupNameValidationError.DUPLICATE
        else -> null
    }
}

internal fun addCustomerGroup(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    name: String,
    nowEpochMillis: Long
): CustomerGroupManagementState {
    val currentGroups = state.groupsFor(type)
    // Each type is capped separately, so a full delivery list does not block purchase groups.
    require(currentGroups.size < MAX_CUSTOMER_GROUPS_PER_TYPE) { "客户分组数量已达到上限" }
    val validName = name.trim()
    require(validName.isNotEmpty() && validName.length <= CUSTOMER_GROUP_NAME_MAX_LENGTH)
    require(currentGroups.none { it.name.equals(validName, ignoreCase = true) })
    // New ids grow past both the clock and every existing id.
    val stableId = nowEpochMillis.coerceAtLeast((currentGroups.maxOfOrNull { it.id } ?: 0L) + 1L)
    return state.withGroups(type, currentGroups + ManagedCustomerGroup(id = stableId.coerceAtLeast(1L), name = validName))
}

internal fun renameCustomerGroup(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    groupId: Long,
    name: String
): CustomerGroupManagementState {
    val validName = name.trim()
    require(validName.isNotEmpty() && validName.length <= CUSTOMER_GROUP_NAME_MAX_LENGTH)
    val current = state.groupsFor(type)
    // Unlike remove, an unknown id throws here instead of returning the state unchanged.
    require(current.any { it.id == groupId }) { "客户分组不存在" }
    require(current.none { it.id != groupId && it.name.equals(validName, ignoreCase = true) })
    return state.withGroups(type, current.map { if (it.id == groupId) it.copy(name = validName) else it })
}

/**
 * An unknown id returns an equal state.
 */
internal fun removeCustomerGroup(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    groupId: Long
): CustomerGroupManagementState = state.withGroups(type, state.groupsFor(type).filterNot { it.id == groupId })

internal fun sanitizeCustomerGroupManagementState(
    state: CustomerGroupManagementState
): CustomerGroupManagementState = state.copy(
    deliveryGroups = sanitizeCustomerGroups(state.deliveryGroups),
    purchaseGroups = sanitizeCustomerGroups(state.purchaseGroups)
)

/**
 * Order matters: entries with a non-positive id or a blank name are dropped first, and names are
 * trimmed and cut to 30 characters before comparison. The first entry per id and then per
 * lowercase name wins, and only the first 20 survivors are kept.
 */
private fun sanitizeCustomerGroups(groups: List<ManagedCustomerGroup>): List<ManagedCustomerGroup> = groups
    .asSequence()
    .filter { it.id > 0 && it.name.isNotBlank() }
    .map { it.copy(name = it.name.trim().take(CUSTOMER_GROUP_NAME_MAX_LENGTH)) }
    .distinctBy { it.id }
    .distinctBy { it.name.lowercase(Locale.ROOT) }
    .take(MAX_CUSTOMER_GROUPS_PER_TYPE)
    .toList()

/**
 * Payloads with extra fields still decode, and defaults are written so every field appears in the
 * output.
 */
private val CUSTOMER_GROUP_JSON = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal fun encodeCustomerGroupManagementState(state: CustomerGroupManagementState): String = CUSTOMER_GROUP_JSON.encodeToString(
    CustomerGroupManagementState.serializer(),
    sanitizeCustomerGroupManagementState(state)
)

internal fun decodeCustomerGroupManagementState(payload: String): CustomerGroupManagementState {
    // Blank, malformed or undecodable payloads all yield the empty default state instead of
    // throwing.
    if (payload.isBlank()) return CustomerGroupManagementState()
    return runCatching {
        sanitizeCustomerGroupManagementState(
            CUSTOMER_GROUP_JSON.decodeFromString(CustomerGroupManagementState.serializer(), payload)
        )
    }.getOrElse { CustomerGroupManagementState() }
}

/**
 * Produces ids such as "purchase-group-7", and toCustomerCategories recovers the numeric key from
 * the text after "-group-".
 */
internal fun managedCustomerCategoryId(type: CustomerBusinessType, groupId: Long): String {
    require(groupId > 0L)
    return "${type.name.lowercase()}-group-$groupId"
}

internal fun CustomerGroupManagementState.toCustomerCategories(
    context: Context,
    type: CustomerBusinessType
): List<CustomerCategory> {
    val base = createInitialCustomerCategories(context)
    val dynamic = groupsFor(type).map {
        CustomerCategory(
            categoryId = managedCustomerCategoryId(type, it.id),
            name = it.name,
            description = it.description
        )
    }
    val responsibilities = when (type) {
        CustomerBusinessType.DELIVERY -> deliveryResponsibilities
        CustomerBusinessType.PURCHASE -> purchaseResponsibilities
    }
    return orderCustomerCategories(base + dynamic).map { category ->
        // Managed groups are keyed by their numeric id, built-in categories by their own id.
        val key = when (category.categoryId) {
            "all-customers" -> "all-customers"
            "ungrouped" -> "ungrouped"
            else -> category.categoryId.substringAfterLast("-group-")
        }
        category.copy(
            responsibleNames = responsibilities[key].orEmpty(),
            hasPartialResponsibility = partialResponsibilityGroups.contains("${type.name}:$key")
        )
    }
}

/**
 * Only the first all-customers and the first ungrouped entry are kept, placed first and last.
 * Every other category keeps its input order, and a missing built-in is simply omitted.
 */
internal fun orderCustomerCategories(categories: List<CustomerCategory>): List<CustomerCategory> = buildList {
    categories.firstOrNull { it.categoryId == "all-customers" }?.let(::add)
    categories.filter { it.categoryId != "all-customers" && it.categoryId != "ungrouped" }.forEach(::add)
    categories.firstOrNull { it.categoryId == "ungrouped" }?.let(::add)
}
