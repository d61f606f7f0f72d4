/*
 * Implements RecoveryAnalysisIntentDao against a RoomDatabase by binding SQL statements directly.
 * put inserts through RecoveryAnalysisIntentInsertAdapter and aborts on an existing scope; load
 * reads the one row of a scope; remove deletes a row only when scope and payload both match; save
 * runs the interface's check-then-put inside one transaction.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class RecoveryAnalysisIntentDao_Impl(
  __db: RoomDatabase,
) : RecoveryAnalysisIntentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecoveryAnalysisIntent: RecoveryAnalysisIntentInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfRecoveryAnalysisIntent = RecoveryAnalysisIntentInsertAdapter()
  }

  /**
   * Runs as a write inside a transaction. Whether an existing scope makes the insert fail is
   * decided by the insert adapter, not here.
   */
  public override suspend fun put(value: RecoveryAnalysisIntent): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecoveryAnalysisIntent.insert(_connection, value)
  }

  /**
   * Room rolls back the whole transaction when super.save throws. Because the inner put joins this
   * transaction, the check and the insert commit together or not at all.
   */
  public override suspend fun save(value: RecoveryAnalysisIntent): Unit = performInTransactionSuspending(__db) {
    super.save(value)
  }

  public override suspend fun load(scope: String): RecoveryAnalysisIntent? {
    // LIMIT 1 makes step below read at most one row even if several rows share the scope.
    val _sql: String = "SELECT * FROM recovery_analysis_intent WHERE scope = ? LIMIT 1"
    // The load runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        // Columns are located by name from SELECT *, so table column order does not matter. A
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: RecoveryAnalysisIntent?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = RecoveryAnalysisIntent(_tmpScope,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun remove(scope: String, payload: String) {
    val _sql: String = "DELETE FROM recovery_analysis_intent WHERE scope = ? AND payload = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scope)
        _stmt.bindText(2, payload)
        // A single step runs the DELETE. When no row matches both scope and payload, nothing is
        // removed and no error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no extra type converters, since both columns are read and bound as text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
