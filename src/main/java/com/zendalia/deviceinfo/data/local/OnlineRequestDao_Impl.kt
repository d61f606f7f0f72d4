/*
 * Stores OnlineRequestRecord rows in the online_request_recovery table and reads them back,
 * implementing OnlineRequestDao over one RoomDatabase. Every method runs through performSuspending
 * on that same database: reads pass the read-only flag and use no transaction, while insert,
 * update and delete run as writes inside a transaction. Insert and update bind the record's fields
 * in one fixed column order. The reads instead find each column by name and rebuild records from
 * the rows. Rows are keyed by request_id, so find and delete address at most one row, while
 * pending returns every row for an account and store pair.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ClassName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_PARAMETER", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "RedundantVisibilityModifier")
public class OnlineRequestDao_Impl(
    __db: RoomDatabase,
) : OnlineRequestDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR ABORT makes a second insert with an existing request_id fail with a constraint error
   * instead of replacing the stored row.
   */
  private val __insertAdapterOfOnlineRequestRecord: EntityInsertAdapter<OnlineRequestRecord> =
      object : EntityInsertAdapter<OnlineRequestRecord>() {
        protected override fun createQuery(): String =
            "INSERT OR ABORT INTO `online_request_recovery` (`request_id`,`account_id`,`store_id`,`server_scope`,`operation`,`target_key`,`request_hash`,`created_at`) VALUES (?,?,?,?,?,?,?,?)"

        // Placeholders 1 to 8 match the column list in createQuery position by position, so
        // reordering one side alone would put values in the wrong columns; createdAt is the only
        // integer column.
        protected override fun bind(statement: SQLiteStatement, entity: OnlineRequestRecord) {
          statement.bindText(1, entity.requestId)
          statement.bindText(2, entity.accountId)
          statement.bindText(3, entity.storeId)
          statement.bindText(4, entity.serverScope)
          statement.bindText(5, entity.operation)
          statement.bindText(6, entity.targetKey)
          statement.bindText(7, entity.requestHash)
          statement.bindLong(8, entity.createdAt)
        }
      }

  /**
   * Rewrites every column of the row whose request_id matches the record; OR ABORT makes a
   * constraint violation fail the statement.
   */
  private val __updateAdapterOfOnlineRequestRecord:
      EntityDeleteOrUpdateAdapter<OnlineRequestRecord> =
      object : EntityDeleteOrUpdateAdapter<OnlineRequestRecord>() {
        protected override fun createQuery(): String =
            "UPDATE OR ABORT `online_request_recovery` SET `request_id` = ?,`account_id` = ?,`store_id` = ?,`server_scope` = ?,`operation` = ?,`target_key` = ?,`request_hash` = ?,`created_at` = ? WHERE `request_id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: OnlineRequestRecord) {
          statement.bindText(1, entity.requestId)
          statement.bindText(2, entity.accountId)
          statement.bindText(3, entity.storeId)
          statement.bindText(4, entity.serverScope)
          statement.bindText(5, entity.operation)
          statement.bindText(6, entity.targetKey)
          statement.bindText(7, entity.requestHash)
          statement.bindLong(8, entity.createdAt)
          // The ninth placeholder is the WHERE key and reuses requestId, so update never changes a
          // primary key, and a record with no stored row changes nothing.
          statement.bindText(9, entity.requestId)
        }
      }

  init {
    this.__db = __db
  }

  /**
   * Throws when a row with the same request_id already exists, because of the ABORT conflict
   * policy above.
   */
  public override suspend fun insert(record: OnlineRequestRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOnlineRequestRecord.insert(_connection, record)
  }

  /**
   * Matches the stored row by requestId and overwrites all its other fields; an unknown id leaves
   * the table unchanged.
   */
  public override suspend fun update(record: OnlineRequestRecord): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfOnlineRequestRecord.handle(_connection, record)
  }

  /**
   * Returns the rows for one account and store in ascending created_at order, so the earliest
   * stored request comes first; an empty list means nothing is pending; rows with equal created_at
   * have no fixed order among themselves.
   */
  public override suspend fun pending(account: String, store: String): List<OnlineRequestRecord> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM online_request_recovery WHERE account_id=? AND store_id=? ORDER BY created_at"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, account)
      _argIndex = 2
      _stmt.bindText(_argIndex, store)
      // Columns are located by name once, before stepping, because SELECT * fixes no column
      // positions; a missing column throws here rather than producing a partial record.
      val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "request_id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
      val _columnIndexOfServerScope: Int = getColumnIndexOrThrow(_stmt, "server_scope")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfTargetKey: Int = getColumnIndexOrThrow(_stmt, "target_key")
      val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _result: MutableList<OnlineRequestRecord> = mutableListOf()
      // Each step moves to the next row, and the loop ends when step returns false after the last
      // row.
      while (_stmt.step()) {
        val _item: OnlineRequestRecord
        val _tmpRequestId: String
        _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
        val _tmpAccountId: String
        _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
        val _tmpStoreId: String
        _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
        val _tmpServerScope: String
        _tmpServerScope = _stmt.getText(_columnIndexOfServerScope)
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpTargetKey: String
        _tmpTargetKey = _stmt.getText(_columnIndexOfTargetKey)
        val _tmpRequestHash: String
        _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _item = OnlineRequestRecord(_tmpRequestId,_tmpAccountId,_tmpStoreId,_tmpServerScope,_tmpOperation,_tmpTargetKey,_tmpRequestHash,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * The lookup is by primary key, so at most one row can match, and only the first step is
   * inspected.
   */
  public override suspend fun find(id: String): OnlineRequestRecord? = performSuspending(__db, true,
      false) { _connection ->
    val _sql: String = "SELECT * FROM online_request_recovery WHERE request_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "request_id")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
      val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
      val _columnIndexOfServerScope: Int = getColumnIndexOrThrow(_stmt, "server_scope")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfTargetKey: Int = getColumnIndexOrThrow(_stmt, "target_key")
      val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _result: OnlineRequestRecord?
      if (_stmt.step()) {
        val _tmpRequestId: String
        _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
        val _tmpAccountId: String
        _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
        val _tmpStoreId: String
        _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
        val _tmpServerScope: String
        _tmpServerScope = _stmt.getText(_columnIndexOfServerScope)
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpTargetKey: String
        _tmpTargetKey = _stmt.getText(_columnIndexOfTargetKey)
        val _tmpRequestHash: String
        _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        _result = OnlineRequestRecord(_tmpRequestId,_tmpAccountId,_tmpStoreId,_tmpServerScope,_tmpOperation,_tmpTargetKey,_tmpRequestHash,_tmpCreatedAt)
      } else {
        // No matching row yields null instead of an exception.
        _result = null
      }
      _result
    }
  }

  /**
   * Removes the row with this request_id; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM online_request_recovery WHERE request_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step executes the DELETE; it returns no rows to read.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every field is a String or a Long, which bind directly without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
