/*
 * Employee entry rules, with gate conditions checked in priority order so earlier cases win.
 */
@file:JvmName("EmployeeEntryPolicyKt")

package com.zendalia.deviceinfo.auth

import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionVerificationStatus

fun requiresEmployeeGate(snapshot: SessionSnapshot): Boolean {
    val context = snapshot.accessContext
    // A pending or completed account cancellation always goes through the gate.
    if (context?.cancellationState?.takeIf { it != "NONE" }!= null) return true
    return when {
        snapshot.passwordSetupRequired -> true
        // Non-home entries are never gated unless the cancellation or password-setup checks above
        // already applied.
        snapshot.entryRoute != EntryRoute.APP_HOME -> false
        context == null -> true
        context.userId != snapshot.userId || context.storeId != snapshot.activeStoreId -> true
        !context.enabled -> true
        context.isOwner -> false
        context.protocolVersion != 1 -> true
        // Recovering a local task skips only the allow and server-verification checks below.
        snapshot.recoveringLocalTask -> false
        !context.isAllowed || snapshot.verificationStatus != SessionVerificationStatus.SERVER_VERIFIED -> true
        else -> false
    }
}

fun validEmployeePassword(password: String, confirmation: String): Boolean {
    // Counts code points rather than chars, so eight emoji pass although their UTF-16 length is
    // 16.
    val codePoints = password.codePointCount(0, password.length)
    return password == confirmation && codePoints in 8..128
}
