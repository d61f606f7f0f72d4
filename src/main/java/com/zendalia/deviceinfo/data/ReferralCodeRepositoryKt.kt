/*
 * Builds referral-code identities from session snapshots.
 */
@file:JvmName("ReferralCodeRepositoryKt")

package com.zendalia.deviceinfo.data

/**
 * The result is null unless access is allowed and both the user and the active store are
 * non-blank, and any non-owner becomes EMPLOYEE.
 */
internal fun SessionSnapshot.referralCodeIdentity(): ReferralCodeIdentity? {
val context = accessContext ?: return null
val store = activeStoreId?.takeIf(String::isNotBlank) ?: return null
if (!context.isAllowed || userId.isBlank()) return null
return ReferralCodeIdentity(
accountID = userId,
storeID = store,
role = if (context.isOwner) "OWNER" else "EMPLOYEE",
storageKey = sessionStorageKey
)
}
