/*
 * Room DAO for account cancellations: receipts live in account_cancellations, and freeze state
 * lives in account_cancellation_scopes, where an empty storeId row stands for the whole account.
 * Any scope state other than ACTIVE counts as frozen. resumeAccount resets only the account-wide
 * row, so store rows keep their state. freezeReceipt writes the receipt and the scope row
 * together.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AccountCancellationDao {
    /**
     * Reads only the account-wide row, so store-level rows never change the result; with no row it
     * returns false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM account_cancellation_scopes WHERE accountId = :accountId AND storeId = '' AND state <> 'ACTIVE')")
    suspend fun accountFrozen(accountId: String): Boolean

    /**
     * Updates an existing row only and never inserts one.
     */
    @Query("UPDATE account_cancellation_scopes SET state = 'ACTIVE' WHERE accountId = :accountId AND storeId = ''")
    suspend fun resumeAccount(accountId: String)

    @Query("SELECT EXISTS(SELECT 1 FROM account_cancellation_scopes WHERE accountId = :accountId AND storeId = :storeId AND state <> 'ACTIVE')")
    suspend fun frozen(accountId: String, storeId: String): Boolean

    /**
     * FROZEN rows give false here; only FINALIZED counts.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM account_cancellation_scopes WHERE accountId = :accountId AND storeId = :storeId AND state = 'FINALIZED')")
    suspend fun finalized(accountId: String, storeId: String): Boolean

    /**
     * Returns the newest PENDING receipt by createdAt across all accounts, or null when there is
     * none.
     */
    @Query("SELECT * FROM account_cancellations WHERE state = 'PENDING' ORDER BY createdAt DESC LIMIT 1")
    suspend fun pendingReceipt(): AccountCancellationEntity?

    @Query("SELECT * FROM account_cancellations ORDER BY createdAt DESC")
    suspend fun receipts(): List<AccountCancellationEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM account_cancellations WHERE state IN ('PENDING', 'FINALIZED') LIMIT 1)")
    suspend fun hasPreservedRecords(): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveReceipt(value: AccountCancellationEntity)

    /**
     * REPLACE on the accountId and storeId key means freezing can turn an ACTIVE row back to
     * FROZEN.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveScope(value: AccountCancellationScopeEntity)

    // Stores the receipt and marks the whole account (empty storeId) as frozen or finalized.
    @Transaction
    suspend fun freezeReceipt(value: AccountCancellationEntity) {
        saveReceipt(value)
        // Any state but FINALIZED maps to FROZEN, so a PENDING receipt yields a FROZEN scope.
        saveScope(
            AccountCancellationScopeEntity(
                value.accountId,
                "",
                if (value.state == "FINALIZED") "FINALIZED" else "FROZEN",
            ),
        )
    }
}
