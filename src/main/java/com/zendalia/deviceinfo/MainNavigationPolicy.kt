/*
 * Turns an employee access payload into the set of main pages the user may open, and picks the
 * page to show first. A disabled or missing payload yields an empty set, so no page is selected.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.canBrowseCustomerType
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.navigation.AppPermission

/**
 * Fallback order when no restored page applies. Note that ADMIN comes last here.
 */
private val DEFAULT_PAGE_PRIORITY = listOf(
  AppPermission.STORE,
  AppPermission.DELIVERY,
  AppPermission.PURCHASE,
  AppPermission.CUSTOMER,
  AppPermission.ADMIN
)

internal fun currentUserPermissions(access: EmployeeAccessPayload? = null): Set<AppPermission> =
  buildSet {
    if (access == null || !access.enabled) return@buildSet
    // Any enabled access gets ADMIN, whatever its other grants.
    add(AppPermission.ADMIN)
    if (access.has("DELIVERY")) add(AppPermission.DELIVERY)
    if (access.has("PURCHASE")) add(AppPermission.PURCHASE)
    if (access.has("STORE_MANAGEMENT")) add(AppPermission.STORE)
    // CUSTOMER is granted if either customer type is browsable for the user's store.
    if (listOf("DELIVERY", "PURCHASE").any { customerType ->
        access.canBrowseCustomerType(customerType, access.storeId)
      }
    ) {
      add(AppPermission.CUSTOMER)
    }
  }

internal fun homeReminderPermission(access: EmployeeAccessPayload?): AppPermission? {
  val permissions = currentUserPermissions(access)
  // Only these three pages count, so a user with just ADMIN and CUSTOMER gets null.
  return listOf(
    AppPermission.STORE,
    AppPermission.DELIVERY,
    AppPermission.PURCHASE
  ).firstOrNull { it in permissions }
}

internal fun selectInitialPermission(
  permissions: Set<AppPermission>,
  restoredPermission: AppPermission? = null
): AppPermission? {
  // Example: with {ADMIN, DELIVERY} and restored PURCHASE, PURCHASE is absent, so the default
  // order gives DELIVERY.
  restoredPermission
    ?.takeIf { it in permissions }
    ?.let { return it }
  return DEFAULT_PAGE_PRIORITY.firstOrNull { it in permissions }
}
