/*
 * Tracks account cancellation state for the current session. Scope records live only in an
 * in-memory map keyed by bound account and store, while receipts are persisted through the receipt
 * DAO and filtered by server scope when read. The freeze checks combine both sources.
 * resumeAccount resets just the account-wide scope entry.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.AccountCancellationDao
import com.zendalia.deviceinfo.data.local.AccountCancellationEntity
import com.zendalia.deviceinfo.data.local.AccountCancellationScopeEntity
import com.zendalia.deviceinfo.data.local.OnlineCancellationReceiptDao
import java.util.concurrent.ConcurrentHashMap

internal class OnlineCancellationState(
    private val receipts: OnlineCancellationReceiptDao,
    private val baseServerScope: String = ""
) : AccountCancellationDao {
    // Keyed by (scoped account id, store id).
    private val scopes = ConcurrentHashMap<Pair<String, String>, AccountCancellationScopeEntity>()

    private fun scopeAccount(account: String) = SessionStorageScope.bind(account)
    private fun serverScope() = SessionStorageScope.bind(baseServerScope)

    override suspend fun saveScope(value: AccountCancellationScopeEntity) {
        // A second save for the same account and store replaces the first entry.
        scopes[scopeAccount(value.accountId) to value.storeId] = value
    }

    override suspend fun saveReceipt(value: AccountCancellationEntity) {
        receipts.save(value)
    }

    // Receipts of the current server scope; unscoped receipts count only while no session key is set.
    override suspend fun receipts(): List<AccountCancellationEntity> = receipts.list().filter {
        it.serverScope == serverScope() || (
            SessionStorageScope.key.isEmpty() && it.serverScope.isEmpty()
        )
    }

    override suspend fun pendingReceipt(): AccountCancellationEntity? =
        receipts().firstOrNull { it.state in setOf("SUBMITTING", "REQUESTED") }

    override suspend fun hasPreservedRecords(): Boolean =
        scopes.any { SessionStorageScope.sameContext(it.key.first) && it.value.state != "NONE" } ||
            receipts().any { it.state in setOf("SUBMITTING", "REQUESTED") }

    override suspend fun frozen(accountId: String, storeId: String): Boolean =
        scopes.any {
            // An entry with an empty store id covers every store; accountFrozen passes "" as the
            // store, so an entry stored under "s1" cannot freeze it.
            it.key.first == scopeAccount(accountId) &&
                (it.value.storeId.isEmpty() || it.value.storeId == storeId) &&
                it.value.state != "NONE"
        } || receipts.list().any {
            it.serverScope == serverScope() &&
                it.accountId == accountId &&
                it.state in setOf("SUBMITTING", "REQUESTED", "FINALIZED")
        }

    override suspend fun accountFrozen(accountId: String): Boolean = frozen(accountId, "")

    /**
     * Only scope entries are consulted; a FINALIZED receipt alone does not make this true.
     */
    override suspend fun finalized(accountId: String, storeId: String) = scopes.any {
        it.key.first == scopeAccount(accountId) &&
            (it.value.storeId.isEmpty() || it.value.storeId == storeId) &&
            it.value.state == "FINALIZED"
    }

    override suspend fun resumeAccount(accountId: String) {
        // Only the account-wide entry under store "" is touched. A missing key does nothing, and
        // FINALIZED survives while any other state becomes NONE.
        scopes.computeIfPresent(scopeAccount(accountId) to "") { _, value ->
            if (value.state == "FINALIZED") value else value.copy(state = "NONE")
        }
    }
}
