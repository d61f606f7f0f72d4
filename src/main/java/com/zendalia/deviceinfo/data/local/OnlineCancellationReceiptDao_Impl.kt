/*
 * Implements OnlineCancellationReceiptDao against a RoomDatabase by binding SQL statements
 * directly. The constructor builds one upsert adapter that pairs an INSERT with an UPDATE keyed on
 * request_key. save runs that adapter on a writable connection inside a transaction. list prepares
 * a SELECT, maps each result row to an AccountCancellationEntity by column index, and always
 * closes the statement. Both methods obtain their connection through performSuspending.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class OnlineCancellationReceiptDao_Impl(
  __db: RoomDatabase,
) : OnlineCancellationReceiptDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfAccountCancellationEntity: EntityUpsertAdapter<AccountCancellationEntity>
  init {
    this.__db = __db
    // The upsert adapter tries the INSERT first and, on a unique-key conflict, runs the UPDATE
    // instead, so saving an existing request_key overwrites that row rather than adding a second
    // one.
    this.__upsertAdapterOfAccountCancellationEntity = EntityUpsertAdapter<AccountCancellationEntity>(object : EntityInsertAdapter<AccountCancellationEntity>() {
      // Placeholders 1 to 7 follow this column list, so the binds below must keep the same order.
      protected override fun createQuery(): String = "INSERT INTO `account_cancellation_cache` (`request_key`,`account_id`,`state`,`created_at`,`submitted_at`,`removable_at`,`server_scope`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccountCancellationEntity) {
        statement.bindText(1, entity.requestKey)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.state)
        // created_at is the only column bound as a long; the other six are bound as text.
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.submittedAt)
        statement.bindText(6, entity.removableAt)
        statement.bindText(7, entity.serverScope)
      }
    }, object : EntityDeleteOrUpdateAdapter<AccountCancellationEntity>() {
      // The UPDATE rewrites all seven columns and finds the existing row through the eighth
      // placeholder.
      protected override fun createQuery(): String = "UPDATE `account_cancellation_cache` SET `request_key` = ?,`account_id` = ?,`state` = ?,`created_at` = ?,`submitted_at` = ?,`removable_at` = ?,`server_scope` = ? WHERE `request_key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AccountCancellationEntity) {
        statement.bindText(1, entity.requestKey)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.state)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.submittedAt)
        statement.bindText(6, entity.removableAt)
        statement.bindText(7, entity.serverScope)
        // Binding the entity's own request_key to the WHERE clause makes the fallback update the
        // exact row whose insert conflicted.
        statement.bindText(8, entity.requestKey)
      }
    })
  }

  /**
   * The arguments false, true request a writable connection inside a transaction.
   */
  public override suspend fun save(value: AccountCancellationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAccountCancellationEntity.upsert(_connection, value)
  }

  public override suspend fun list(): List<AccountCancellationEntity> {
    val _sql: String = "SELECT * FROM account_cancellation_cache ORDER BY created_at DESC"
    // This read is read-only and runs outside a transaction. The finally block closes the
    // statement even if a column lookup or a step throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per query, so the column order of SELECT * does not
        // matter, and a missing column throws before any row is read.
        val _columnIndexOfRequestKey: Int = getColumnIndexOrThrow(_stmt, "request_key")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submitted_at")
        val _columnIndexOfRemovableAt: Int = getColumnIndexOrThrow(_stmt, "removable_at")
        val _columnIndexOfServerScope: Int = getColumnIndexOrThrow(_stmt, "server_scope")
        val _result: MutableList<AccountCancellationEntity> = mutableListOf()
        // Each step advances one row. An empty table yields an empty list, and rows arrive in
        // created_at descending order.
        while (_stmt.step()) {
          val _item: AccountCancellationEntity
          val _tmpRequestKey: String
          _tmpRequestKey = _stmt.getText(_columnIndexOfRequestKey)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSubmittedAt: String
          _tmpSubmittedAt = _stmt.getText(_columnIndexOfSubmittedAt)
          val _tmpRemovableAt: String
          _tmpRemovableAt = _stmt.getText(_columnIndexOfRemovableAt)
          val _tmpServerScope: String
          _tmpServerScope = _stmt.getText(_columnIndexOfServerScope)
          // The constructor arguments are positional and must match the parameter order of
          // AccountCancellationEntity.
          _item = AccountCancellationEntity(_tmpRequestKey,_tmpAccountId,_tmpState,_tmpCreatedAt,_tmpSubmittedAt,_tmpRemovableAt,_tmpServerScope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps to text or long without a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
