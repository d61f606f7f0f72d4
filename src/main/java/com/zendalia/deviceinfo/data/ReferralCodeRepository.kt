/*
 * Keeps one referral code per environment, session scope, account, store and role, and fetches it
 * only when the stored value is missing or malformed. getOrCreate holds a mutex, so a waiting
 * caller reads the code the first caller wrote.
 */
@file:JvmName("ReferralCodeRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ReferralCenterPayload
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReferralCodeRepository(
private val environment: String,
private val read: (String) -> String?,
private val write: suspend (String, String) -> Unit,
private val fetch: suspend () -> ReferralCenterPayload,
private val currentIdentity: suspend () -> ReferralCodeIdentity?
) {
private val lock = Mutex()

/**
 * A code is v followed by 3 to 30 digits, and a stored value that fails this counts as absent.
 */
private val codePattern = Regex("v[0-9]{3,30}")

fun cached(identity: ReferralCodeIdentity): String? =
    read(key(identity))?.takeIf { codePattern.matches(it) }

suspend fun getOrCreate(identity: ReferralCodeIdentity, known: ReferralCenterPayload? = null): String = lock.withLock {
    check(currentIdentity() == identity) { "账号或店铺身份已变化，请重新打开" }
    cached(identity)?.let { return it }
    // A supplied payload with an empty code is ignored, and a fresh fetch is made instead.
    val payload = known?.takeIf { it.code.isNotEmpty() } ?: fetch()
    coroutineContext.ensureActive()
    check(payload.userId == identity.accountID && payload.storeId == identity.storeID &&
        payload.memberRole == identity.role && codePattern.matches(payload.code)) { "推荐码归属或格式不正确，请重新打开重试" }
    // The identity is checked again because the session can change while fetch suspends.
    check(currentIdentity() == identity) { "账号或店铺身份已变化，请重新打开" }
    write(key(identity), payload.code)
    payload.code
}

// Each part is length-prefixed so that different part lists never join to the same key.
private fun key(identity: ReferralCodeIdentity): String = listOf(
    SessionStorageScope.bind(environment, identity.storageKey),
    identity.accountID,
    identity.storeID,
    identity.role
).joinToString("|") { "${it.length}:$it" }

}

/*
 * Builds referral-code identities from session snapshots.
 */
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
