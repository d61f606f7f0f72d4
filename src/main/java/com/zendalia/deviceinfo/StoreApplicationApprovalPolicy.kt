/*
 * Derives two string keys from a session snapshot for a store's approval welcome, each a SHA-256
 * digest of UTF-8 text behind a versioned prefix. acknowledgementKey exists only for a
 * server-verified owner on the app home route whose active store is approved and reviewed.
 * confirmationKey exists only when acknowledgementKey does, and hashes fewer inputs.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.EntryRoute
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.data.SessionVerificationStatus

import java.security.MessageDigest

object StoreApplicationApprovalPolicy {
    /**
     * The acknowledgement key acts only as a gate here. The hashed text is the trimmed
     * environment, the user id and the active store id, with no separator. Session storage and the
     * application timestamps are left out, so the same environment, user and store always give the
     * same key.
     */
    fun confirmationKey(
        snapshot: SessionSnapshot,
        environment: String,
    ): String? {
        acknowledgementKey(snapshot, environment) ?: return null
        val value = listOf(
            environment.trim().trimEnd(*charArrayOf()),
            snapshot.userId,
            snapshot.activeStoreId,
        ).joinToString("")
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return "approval:v2:" + bytes.joinToString("") { "".format(it) }
    }

    fun acknowledgementKey(snapshot: SessionSnapshot, environment: String): String? {
        // Null is returned for a snapshot without an active store. All of the conditions below
        // must hold; for example, a store with status "APPROVED" but a blank review time yields
        // null.
        val store = snapshot.activeStore ?: return null
        val approvedOwnerReady =
            snapshot.verificationStatus == SessionVerificationStatus.SERVER_VERIFIED &&
                snapshot.entryRoute == EntryRoute.APP_HOME &&
                !snapshot.requiresStoreApplicationReview && snapshot.accessContext?.isOwner == true &&
                snapshot.userId.isNotBlank() && snapshot.activeStoreId == store.id &&
                store.id.isNotBlank() && store.applicationStatus == "APPROVED" &&
                !store.applicationSubmittedAt.isNullOrBlank() &&
                !store.applicationReviewedAt.isNullOrBlank()
        // A blank environment also yields null, even when the snapshot qualifies.
        if (!approvedOwnerReady || environment.isBlank()) return null
        // Unlike the v2 key, this text includes the session storage key bound to the environment,
        // plus both application timestamps.
        val value = listOf(
            SessionStorageScope.bind(
                environment.trim().trimEnd(*charArrayOf()),
                snapshot.sessionStorageKey,
            ),
            snapshot.userId,
            store.id,
            store.applicationSubmittedAt,
            store.applicationReviewedAt,
        ).joinToString("")
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return "approval:v1:" + bytes.joinToString("") { "".format(it) }
    }
}
