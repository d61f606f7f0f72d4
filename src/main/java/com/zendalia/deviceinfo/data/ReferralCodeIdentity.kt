/*
 * Pairs an account and a store with a role, and checks all three at construction.
 */
package com.zendalia.deviceinfo.data

data class ReferralCodeIdentity(
    val accountID: String,
    val storeID: String,
    val role: String,
    val storageKey: String = ""
) {
    init {
        // A blank ID, or a role other than OWNER or EMPLOYEE, throws IllegalArgumentException;
        // storageKey is not checked.
        require(accountID.isNotBlank() && storeID.isNotBlank() && role in setOf("OWNER", "EMPLOYEE"))
    }
}
