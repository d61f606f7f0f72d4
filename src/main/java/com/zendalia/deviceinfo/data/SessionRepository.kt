/*
 * Owns the signed-in session: password, SMS-code and registration logins, the server bootstrap,
 * employee access refreshes, store switching, initial store creation and setup completion, the
 * employee password gate, verification codes and proofs, logout and the local clearing of a
 * session. The access token and its storage key live in the token store; the bootstrap row, the
 * drafts and the realtime caches live in memory, so after a restart a stored token is verified
 * again through bootstrap before any session counts as verified.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.local.SessionBootstrapEntity
import com.zendalia.deviceinfo.data.local.StoreBasicSettingsDao
import com.zendalia.deviceinfo.data.local.StoreInventorySaveDao
import com.zendalia.deviceinfo.data.local.StoreTodayPriceDao
import com.zendalia.deviceinfo.data.network.AuthPayload
import com.zendalia.deviceinfo.data.network.BootstrapPayload
import com.zendalia.deviceinfo.data.network.CodeLoginRequest
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.network.EmployeeContinuationTaskPayload
import com.zendalia.deviceinfo.data.network.EmployeePasswordSetupRequest
import com.zendalia.deviceinfo.data.network.InitialStoreRequest
import com.zendalia.deviceinfo.data.network.LoginClientContextPayload
import com.zendalia.deviceinfo.data.network.PasswordLoginRequest
import com.zendalia.deviceinfo.data.network.RegisterRequest
import com.zendalia.deviceinfo.data.network.SessionAccessPayload
import com.zendalia.deviceinfo.data.network.StoreAccessPayload
import com.zendalia.deviceinfo.data.network.StoreApplicationLocationPayload
import com.zendalia.deviceinfo.data.network.VerificationChallenges
import com.zendalia.deviceinfo.data.network.VerificationCodeRequest
import com.zendalia.deviceinfo.data.network.VerificationCodeValidationPayload
import com.zendalia.deviceinfo.data.network.VerificationCodeValidationRequest
import com.zendalia.deviceinfo.data.network.toAccessJson
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * beforeServiceBoundary runs before anything that changes the account or store or ends the
 * session. clearMemoryBoundary is the last step of clearLocalData. requestSessionAccess receives
 * every snapshot that apply stores.
 */
class SessionRepository(
    private val api: EggApiClient,
    private val tokenStore: AccessTokenStore,
    private val bootstrapStore: SessionBootstrapDao,
    private val todayPriceDraftStore: StoreTodayPriceDao,
    private val basicSettingsDraftStore: StoreBasicSettingsDao,
    private val inventoryDraftStore: StoreInventorySaveDao,
    private val realtimeState: MemoryRealtimeState,
    private val beforeServiceBoundary: () -> Unit,
    private val clearMemoryBoundary: suspend () -> Unit,
    private val requestSessionAccess: (SessionSnapshot) -> Unit,
    private val accountCancellationState: suspend (BootstrapPayload, Boolean) -> Unit,
    private val beforePasswordChange: (String) -> Unit,
    private val afterPasswordChange: (String) -> Unit,
) {
    /**
     * Remembers the challenge sent for each phone and purpose, so verificationProof can send its
     * id back with the code.
     */
    internal val verificationChallenges = VerificationChallenges()
    /**
     * Decodes the raw JSON from switchActiveStore and sessionAccess; fields the payload classes do
     * not know are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // The snapshot the server confirmed last in this process; a restart starts without one.
    @Volatile
    private var verified: SessionSnapshot? = null

    /**
     * Only checks that a token is stored, not that the server still accepts it.
     */
    fun hasToken(): Boolean = tokenStore.load() != null

    /**
     * The challenge is recorded before returning, so a later proof for the same phone and purpose
     * can find it.
     */
    suspend fun requestVerificationCode(phone: String, purpose: String): String {
        val payload = api.requestVerificationCode(VerificationCodeRequest(phone, purpose))
        verificationChallenges.sent(phone, purpose, payload)
        return payload.debugCode
    }

    suspend fun verificationProof(phone: String, purpose: String, code: String): VerificationCodeValidationPayload {
        // An empty challenge id is sent as null.
        val challengeId = verificationChallenges.current(phone, purpose)?.challengeId?.takeIf { it.isNotEmpty() }
        val payload = api.validateVerificationCode(VerificationCodeValidationRequest(phone, purpose, code, challengeId))
        // check throws IllegalStateException with this message when the server does not confirm
        // the code.
        check(payload.verified) { "验证码不正确或已过期" }
        return payload
    }

    /**
     * Throws the same way on a rejected code; the proof itself is discarded.
     */
    suspend fun validateVerificationCode(phone: String, purpose: String, code: String) {
        verificationProof(phone, purpose, code)
    }

    /**
     * All three login paths go through signIn, which saves the new token and applies the bootstrap
     * as a fresh login.
     */
    suspend fun loginPassword(
        phone: String,
        password: String,
        deviceId: String,
        clientContext: LoginClientContextPayload?,
    ): SessionSnapshot = signIn(api.loginPassword(PasswordLoginRequest(phone, password, deviceId, clientContext)))

    suspend fun loginCode(
        phone: String,
        code: String,
        deviceId: String,
        clientContext: LoginClientContextPayload?,
    ): SessionSnapshot = signIn(api.loginCode(CodeLoginRequest(phone, code, deviceId, clientContext)))

    suspend fun register(
        phone: String,
        code: String,
        password: String,
        deviceId: String,
        clientContext: LoginClientContextPayload?,
    ): SessionSnapshot = signIn(api.register(RegisterRequest(phone, code, password, deviceId, clientContext)))

    /**
     * Applied without freshLogin, so a pending password change is not settled by a plain
     * bootstrap.
     */
    suspend fun bootstrap(): SessionSnapshot = apply(api.bootstrap())

    /**
     * Every text field is trimmed; a referral code that is blank after trimming, such as "  ", is
     * sent as null.
     */
    suspend fun createInitialStore(
        storeName: String,
        contactName: String,
        contactPhone: String,
        referralCode: String? = null,
        location: StoreApplicationLocationPayload? = null,
    ): SessionSnapshot = apply(
        api.createInitialStore(
            InitialStoreRequest(
                storeName.trim(),
                contactName.trim(),
                contactPhone.trim(),
                referralCode?.trim()?.takeIf { it.isNotEmpty() },
                location,
            ),
        ),
    )

    /**
     * Compares with the stored bootstrap row, not the in-memory snapshot. With no stored row, or a
     * row for another store, this throws before the server is called.
     */
    suspend fun completeStoreSetup(activeStoreId: String): SessionSnapshot {
        check(bootstrapStore.load()?.activeStoreId == activeStoreId) { "当前店铺已变化，请重新进入" }
        return apply(api.completeStoreSetup(activeStoreId))
    }

    suspend fun setupEmployeePassword(password: String, confirmation: String): SessionSnapshot =
        apply(api.setupEmployeePassword(EmployeePasswordSetupRequest(password, confirmation)))

    /**
     * Unlike setupEmployeePassword, skipping goes through signIn, so its reply saves a token and
     * counts as a fresh login.
     */
    suspend fun skipEmployeePassword(): SessionSnapshot = signIn(api.skipEmployeePassword())

    suspend fun accessibleStores(): List<StoreAccessPayload> = api.accessibleStores().stores

    suspend fun switchActiveStore(storeId: String): SessionSnapshot {
        // Services are stopped only when the store really changes; re-selecting the current store
        // leaves them running.
        if (bootstrapStore.load()?.activeStoreId != storeId) beforeServiceBoundary()
        return apply(json.decodeFromJsonElement(BootstrapPayload.serializer(), api.switchActiveStore(storeId)))
    }

    /**
     * Reads the current employee access of the signed-in account. A reply for another account or
     * store than the verified session runs a full bootstrap instead, so the caller always gets the
     * server's current session.
     */
    suspend fun refreshAccess(): SessionSnapshot {
        // With no verified snapshot in this process, a full bootstrap is the only way to rebuild
        // one.
        val current = verified ?: return bootstrap()
        val payload = json.decodeFromJsonElement(SessionAccessPayload.serializer(), api.sessionAccess())
        if (payload.userId != current.userId || payload.storeId != current.activeStoreId) return bootstrap()
        // Only the password flag, the access context and the verification status change; every
        // other field is kept from the current snapshot.
        val refreshed = current.copy(
            passwordSetupRequired = payload.passwordSetupRequired,
            accessContext = payload.accessContext.withLive(payload.liveAccessContext, payload.continuationTask),
            verificationStatus = SessionVerificationStatus.SERVER_VERIFIED,
        )
        // The stored row is updated only when it belongs to the same account and store; otherwise
        // it is left as it is.
        bootstrapStore.load()?.takeIf { it.userId == refreshed.userId && it.activeStoreId == refreshed.activeStoreId }
            ?.let {
                bootstrapStore.upsert(
                    it.copy(
                        accessContextJson = refreshed.accessContext.toAccessJson(),
                        passwordSetupRequired = refreshed.passwordSetupRequired,
                    ),
                )
            }
        verified = refreshed
        return refreshed
    }

    /**
     * The in-memory snapshot counts only while a token exists and the stored row names the same
     * account and store. A cleared token or a row from another login gives null.
     */
    suspend fun loadVerifiedSession(): SessionSnapshot? {
        val current = verified ?: return null
        val stored = bootstrapStore.load() ?: return null
        if (!hasToken() || stored.userId != current.userId || stored.activeStoreId != current.activeStoreId) return null
        return current
    }

    /**
     * Account, store and access context are compared; other fields are ignored. The result is
     * false when no snapshot is verified.
     */
    fun isCurrentAccessSnapshot(snapshot: SessionSnapshot): Boolean = verified?.let {
        it.userId == snapshot.userId && it.activeStoreId == snapshot.activeStoreId && it.accessContext == snapshot.accessContext
    } == true

    /**
     * Stops the session's services and waits for a new server check; the token and the business
     * data stay.
     */
    suspend fun pauseEmployeeAccess() {
        // Services stop before the snapshot is forgotten, and the token stays, so refreshAccess or
        // bootstrap can verify the session again.
        beforeServiceBoundary()
        verified = null
    }

    suspend fun logout() {
        // Services stop before the server call, so nothing runs against a session that is ending.
        beforeServiceBoundary()
        // The server call is best effort: the local session ends even when it cannot be reached.
        try {
            api.logout()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
        clearLocalSession()
    }

    /**
     * Order: stop services, forget the verified snapshot, drop the token, clear stored and
     * in-memory data, then empty the storage scope key.
     */
    suspend fun clearLocalSession() {
        beforeServiceBoundary()
        verified = null
        tokenStore.clear()
        clearLocalData()
        SessionStorageScope.key = ""
    }

    /**
     * Drops the credentials after a password or login-phone change but keeps the business data and
     * pending requests of the account, which is marked so the next login settles the change.
     */
    suspend fun invalidateCredentialsPreservingBusinessData() {
        beforeServiceBoundary()
        (verified?.userId ?: bootstrapStore.load()?.userId)?.let(beforePasswordChange)
        verified = null
        tokenStore.clear()
    }

    private suspend fun signIn(auth: AuthPayload): SessionSnapshot {
        val previous = bootstrapStore.load()
        // Local data is cleared only when a different account signs in; the same account keeps its
        // drafts.
        if (previous != null && previous.userId != auth.bootstrap.user.id) clearLocalData()
        // The token is saved with its storage key before apply, so apply's key check finds the two
        // already matching.
        tokenStore.saveSession(auth.accessToken, auth.bootstrap.sessionStorageKey)
        return apply(auth.bootstrap, freshLogin = true)
    }

    private suspend fun apply(payload: BootstrapPayload, freshLogin: Boolean = false): SessionSnapshot {
        // When the server's storage key differs from the stored one, the existing token is saved
        // again under the new key; with no token, nothing is saved.
        if (tokenStore.loadStorageKey() != payload.sessionStorageKey) {
            tokenStore.load()?.let { tokenStore.saveSession(it, payload.sessionStorageKey) }
        }
        // The global scope key is updated before the snapshot is built and persisted.
        SessionStorageScope.key = payload.sessionStorageKey
        val snapshot = payload.toSnapshot()
        bootstrapStore.upsert(
            SessionBootstrapEntity(
                userId = snapshot.userId,
                activeStoreId = snapshot.activeStoreId,
                entryRoute = snapshot.entryRoute.name,
                storeSetupStatus = snapshot.storeSetupStatus?.name,
                basicSettingsCompleted = snapshot.setupCompletion.basicSettingsCompleted,
                storeInventoryCompleted = snapshot.setupCompletion.storeInventoryCompleted,
                serverSyncedAt = System.currentTimeMillis(),
                accessContextJson = snapshot.accessContext.toAccessJson(),
                passwordSetupRequired = snapshot.passwordSetupRequired,
            ),
        )
        // Runs before verified is set, so a failure here leaves the previous verified snapshot in
        // place.
        accountCancellationState(payload, freshLogin)
        // A fresh login proves which password or phone is in force, so a pending change is settled.
        if (freshLogin) afterPasswordChange(snapshot.userId)
        // verified is set before requestSessionAccess runs, so loadVerifiedSession called from
        // that callback already sees the new snapshot.
        verified = snapshot
        requestSessionAccess(snapshot)
        return snapshot
    }

    /**
     * The stores are cleared first, then the realtime caches, and the memory boundary runs last.
     */
    private suspend fun clearLocalData() {
        bootstrapStore.clear()
        todayPriceDraftStore.clear()
        basicSettingsDraftStore.clear()
        inventoryDraftStore.clear()
        realtimeState.clearAll()
        clearMemoryBoundary()
    }
}

/**
 * A null base stays null even when live values arrive. A null live context or continuation keeps
 * the value the base already has.
 */
private fun EmployeeAccessPayload?.withLive(
    live: EmployeeAccessPayload?,
    continuation: EmployeeContinuationTaskPayload?,
): EmployeeAccessPayload? = this?.copy(
    liveAccessContext = live ?: liveAccessContext,
    continuationTask = continuation ?: continuationTask,
)

private fun BootstrapPayload.toSnapshot(): SessionSnapshot {
    val store = activeStore
    return SessionSnapshot(
        userId = user.id,
        accountPhone = user.phone,
        activeStoreId = store?.id,
        entryRoute = EntryRoute.valueOf(entryRoute),
        storeSetupStatus = storeSetupStatus?.let(StoreSetupStatus::valueOf),
        verificationStatus = SessionVerificationStatus.SERVER_VERIFIED,
        activeStore = store?.let {
            SessionStoreSnapshot(
                id = it.id,
                code = it.code,
                name = it.name,
                applicationStatus = it.applicationStatus,
                applicationNote = it.applicationNote,
                contactName = it.contactName,
                contactPhone = it.contactPhone,
                applicationSubmittedAt = it.applicationSubmittedAt,
                applicationReviewedAt = it.applicationReviewedAt,
                approvalWelcomeAcknowledged = it.approvalWelcomeAcknowledged,
            )
        },
        setupCompletion = StoreSetupCompletionSnapshot(
            basicSettingsCompleted = setupCompletion?.basicSettingsCompleted ?: false,
            storeInventoryCompleted = setupCompletion?.storeInventoryCompleted ?: false,
        ),
        paymentConfigurationConfigured = paymentConfigurationConfigured,
        paymentConfigurationVersion = paymentConfigurationVersion,
        serverTime = serverTime,
        passwordSetupRequired = passwordSetupRequired,
        accessContext = accessContext.withLive(liveAccessContext, continuationTask),
        sessionStorageKey = sessionStorageKey,
    )
}
