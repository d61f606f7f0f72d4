/*
 * Keeps the local record of account-cancellation requests and uses it to gate network calls. A
 * submit writes a SUBMITTING row and an encrypted per-request receipt token before calling the
 * server. Every server receipt then goes through accept, which stores the new state and may clear
 * tokens and stop realtime work. The instance mutex serializes submit, retry and query, while the
 * shared AccountCancellationLocalTransactions mutex wraps DAO writes. As the network boundary,
 * beforeRequest blocks calls into frozen scopes, and rejected records server cancellation errors
 * as scopes.
 */
package com.zendalia.deviceinfo.data

import android.app.Application
import com.zendalia.deviceinfo.auth.EmployeeAccessInvalidationEvents
import com.zendalia.deviceinfo.data.local.AccountCancellationDao
import com.zendalia.deviceinfo.data.local.AccountCancellationEntity
import com.zendalia.deviceinfo.data.local.AccountCancellationScopeEntity
import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.network.AccountCancellationPreview
import com.zendalia.deviceinfo.data.network.AccountCancellationReceipt
import com.zendalia.deviceinfo.data.network.AccountCancellationRequest
import com.zendalia.deviceinfo.data.network.AccountCancellationStatusRequest
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.BootstrapPayload
import com.zendalia.deviceinfo.data.network.CancellationNetworkBoundary
import com.zendalia.deviceinfo.data.network.CancellationNetworkIdentity
import com.zendalia.deviceinfo.data.network.CancellationSupportRequest
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.data.security.EncryptedTokenStore
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AccountCancellationRepository(
    private val app: Application,
    private val api: EggApiClient,
    private val tokens: AccessTokenStore,
    val dao: AccountCancellationDao,
    private val bootstrap: SessionBootstrapDao,
) : CancellationNetworkBoundary {
    /**
     * Kotlin's Mutex is not reentrant, so code already holding it calls retryLocked and
     * queryLocked directly instead of retry or query.
     */
    private val mutex = Mutex()
    /**
     * Used only to read a stored value that holds a whole serialized request rather than a bare
     * token.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Each request key gets its own encrypted store, so the tokens of different receipts never
     * overwrite each other.
     */
    private fun secrets(key: String) = EncryptedTokenStore(app, "account-cancellation-$key")
    /**
     * A row with an empty scope never matches, so loadReceiptToken refuses it and accept returns
     * it unchanged.
     */
    fun ownsEnvironment(row: AccountCancellationEntity): Boolean =
        row.serverScope.isNotEmpty() && row.serverScope == SessionStorageScope.bind(api.environmentIdentity)

    suspend fun preview() = api.accountCancellationPreview()

    suspend fun submit(preview: AccountCancellationPreview, reason: String, detail: String): AccountCancellationEntity =
        mutex.withLock {
            // The order matters: first the network check, then an existing pending receipt is
            // answered by a status query instead of creating a second request.
            check(OnlineNetworkState.available.value) { "网络不可用，暂时不能提交业务" }
            dao.pendingReceipt()?.let { return retryLocked(it) }
            val identity = bootstrap.load()
            // With no stored session the loaded user id is null, so this fails unless
            // preview.userId is also null.
            require(identity?.userId == preview.userId) { "登录身份已变化，请重新核对" }
            val normalizedDetail = detail.trim()
            require(reason.isNotEmpty() || normalizedDetail.isNotEmpty()) { "请选择原因或填写说明" }
            // Counts code points, not UTF-16 units: 200 characters that each need a surrogate pair
            // have a length of 400 but still pass.
            require(normalizedDetail.codePointCount(0, normalizedDetail.length) <= 200) { "说明最多200字" }
            val key = UUID.randomUUID().toString()
            // 32 random bytes in URL-safe Base64 with no padding come to 43 characters.
            val receiptNonce = ByteArray(32).also(SecureRandom()::nextBytes)
                .let { android.util.Base64.encodeToString(it, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP) }
            val request = AccountCancellationRequest(key, receiptNonce, reason, normalizedDetail, pendingOperationCount = preview.runningTaskCount + preview.pendingReviewCount + preview.unsettledPaymentCount)
            // The token is stored before the row is written and before the network call, so a
            // later status query can still authenticate if the submit response is lost.
            secrets(key).save(request.receiptToken)
            val submitting = AccountCancellationEntity(
                requestKey = key,
                accountId = preview.userId, state = "SUBMITTING",
                createdAt = System.currentTimeMillis(), serverScope = SessionStorageScope.bind(api.environmentIdentity),
            )
            // The receipt is frozen locally and business stopped before the server is contacted.
            AccountCancellationLocalTransactions.mutex.withLock { dao.freezeReceipt(submitting) }
            stopBusiness()
            try {
                accept(submitting, api.submitAccountCancellation(request))
            } catch (error: Exception) {
                // Coroutine cancellation is rethrown. Any other failure falls back to a status
                // query, and if that fails as well the SUBMITTING row is returned for
                // refreshReceipts to pick up later.
                if (error is CancellationException) throw error
                runCatching { queryLocked(submitting) }.getOrElse { if (it is CancellationException) throw it; submitting }
            }
        }

    suspend fun retry(row: AccountCancellationEntity): AccountCancellationEntity = mutex.withLock { retryLocked(row) }
    suspend fun query(row: AccountCancellationEntity): AccountCancellationEntity = mutex.withLock { queryLocked(row) }

    suspend fun support(
        row: AccountCancellationEntity,
        messageId: String = "",
        content: String = "",
        version: Long = 0,
    ): HelpRequestDetail? {
        // Reading the encrypted store is storage work, so it runs on the IO dispatcher. This call
        // does not take the instance mutex.
        val receiptNonce = withContext(Dispatchers.IO) { loadReceiptToken(row) }
        val response = api.cancellationSupport(
            CancellationSupportRequest(row.requestKey, receiptNonce, messageId, content, version),
        )
        // Returns null when the response carries no conversation.
        return response.conversation?.let { HelpRequestRepository(api).mapDetail(it) }
    }

    private suspend fun retryLocked(row: AccountCancellationEntity): AccountCancellationEntity {
        return queryLocked(row)
    }

    private fun loadReceiptToken(row: AccountCancellationEntity): String {
        if (!ownsEnvironment(row)) {
            throw IllegalStateException("该回执属于其他服务或缺少原服务地址，请先人工核实原操作；不会发送旧查询凭据")
        }
        val stored = secrets(row.requestKey).load()
            ?: throw IllegalStateException("本机查询凭据不可用，请联系后台核对申请状态")
        // A stored JSON value is a full serialized request; keep only its receipt token.
        if (!stored.startsWith("{")) return stored
        return json.decodeFromString(AccountCancellationRequest.serializer(), stored).receiptToken
            .also { secrets(row.requestKey).save(it) }
    }

    private suspend fun queryLocked(row: AccountCancellationEntity): AccountCancellationEntity =
        accept(row, api.accountCancellationStatus(AccountCancellationStatusRequest(row.requestKey, loadReceiptToken(row))))

    private suspend fun accept(row: AccountCancellationEntity, receipt: AccountCancellationReceipt): AccountCancellationEntity {
        // A row from another environment is returned untouched, without checking the receipt at
        // all.
        if (!ownsEnvironment(row)) return row
        require(receipt.requestKey == row.requestKey)
        // Any other state throws IllegalArgumentException. Inside submit, that lands in the catch
        // block and triggers a status query.
        require(receipt.state in setOf("REQUESTED", "RESTORED", "FINALIZED"))
        val updated = row.copy(state = receipt.state, submittedAt = receipt.submittedAt, removableAt = receipt.removableAt)
        // Only a repeated RESTORED receipt uses saveReceipt and skips the logout. Every other
        // result goes through freezeReceipt, and when the row's account is the logged-in user,
        // tokens are cleared and business stops.
        val sameRestore = row.state == "RESTORED" && receipt.state == "RESTORED"
        AccountCancellationLocalTransactions.mutex.withLock {
            if (sameRestore) dao.saveReceipt(updated) else dao.freezeReceipt(updated)
        }
        if (!sameRestore && bootstrap.load()?.userId == row.accountId) {
            tokens.clear()
            stopBusiness()
        }
        return updated
    }

    suspend fun refreshReceipts() {
        // Only SUBMITTING and REQUESTED rows of the current environment are queried. The mutex is
        // taken per row, so other callers can run between rows.
        for (row in dao.receipts().filter { it.serverScope == SessionStorageScope.bind(api.environmentIdentity) && it.state in setOf("SUBMITTING", "REQUESTED") }) {
            try {
                mutex.withLock { queryLocked(row) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed query leaves this receipt as it is and moves on to the next one.
            }
        }
    }

    suspend fun verified(payload: BootstrapPayload, freshLogin: Boolean = false) {
        if (freshLogin) refreshReceipts()
        // The account is resumed only when it has no pending receipt in this environment. A fresh
        // login refreshes the receipts first, so answered receipts no longer count as pending.
        val hasPending = dao.receipts().any {
            it.serverScope == SessionStorageScope.bind(api.environmentIdentity) &&
                it.accountId == payload.user.id && it.state in setOf("SUBMITTING", "REQUESTED")
        }
        if (!hasPending) AccountCancellationLocalTransactions.mutex.withLock { dao.resumeAccount(payload.user.id) }
        for (scope in payload.cancellationScopes.orEmpty()) {
            // A scope already finalized locally is never overwritten. Otherwise FROZEN stays
            // FROZEN, PURGING and INVALID become FINALIZED, and any other state becomes NONE.
            if (!dao.finalized(payload.user.id, scope.storeId)) {
                val state = when (scope.state) {
                    "FROZEN" -> "FROZEN"
                    "PURGING", "INVALID" -> "FINALIZED"
                    else -> "NONE"
                }
                AccountCancellationLocalTransactions.mutex.withLock {
                    dao.saveScope(AccountCancellationScopeEntity(payload.user.id, scope.storeId, state))
                }
            }
        }
        // With no active store, the check uses an empty store id.
        if (dao.frozen(payload.user.id, payload.activeStore?.id.orEmpty())) stopBusiness()
    }

    override suspend fun beforeRequest(path: String): CancellationNetworkIdentity? {
        // With no stored session nothing is gated, and the request goes out with no identity.
        val session = bootstrap.load() ?: return null
        val identity = CancellationNetworkIdentity(session.userId, session.activeStoreId.orEmpty())
        if (path.startsWith("/api/v1/account-cancellations")) return identity
        // While the account is frozen, password paths fall through to the general frozen-scope
        // check below.
        if (path == "/api/v1/auth/password/status" || path == "/api/v1/auth/password/change") {
            if (!dao.accountFrozen(identity.accountId)) return identity
        }
        if (path == "/api/v1/bootstrap" || path == "/api/v1/stores" || path == "/api/v1/session/active-store") return identity
        if (!dao.frozen(identity.accountId, identity.storeId)) return identity
        // The error code reports the account when the account itself is frozen and the store
        // otherwise.
        throw ApiException(
            if (dao.accountFrozen(identity.accountId)) "ACCOUNT_CANCELLATION_PENDING" else "STORE_CANCELLATION_FROZEN",
            "账号或店铺处于注销处理中，本机记录已保留",
            403,
            null,
        )
    }

    override suspend fun rejected(identity: CancellationNetworkIdentity?, error: ApiException) {
        // Errors from a different session storage key, or with codes that are not about
        // cancellation, are ignored.
        if (identity == null || identity.sessionStorageKey != SessionStorageScope.key) return
        if (!error.code.startsWith("ACCOUNT_CANCELLATION_") && !error.code.startsWith("STORE_CANCELLATION_")) return
        val accountScope = error.code.startsWith("ACCOUNT_")
        AccountCancellationLocalTransactions.mutex.withLock {
            // An account-level error is stored with an empty store id. For example,
            // STORE_CANCELLATION_FROZEN for store s1 saves scope (account, s1, FROZEN), and a code
            // ending in FINALIZED saves FINALIZED.
            dao.saveScope(AccountCancellationScopeEntity(
                identity.accountId,
                if (accountScope) "" else identity.storeId,
                if (error.code.endsWith("FINALIZED")) "FINALIZED" else "FROZEN",
            ))
        }
        if (bootstrap.load()?.userId == identity.accountId) {
            // Tokens are cleared only for account-level errors; a store-level error only stops
            // business.
            if (accountScope) tokens.clear()
            stopBusiness()
        }
    }

    /**
     * Stops the store realtime service and tells listeners that employee access has changed.
     */
    private fun stopBusiness() {
        StoreRealtimeService.stop(app)
        EmployeeAccessInvalidationEvents.notifyChanged()
    }
}
