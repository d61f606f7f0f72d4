package com.zendalia.deviceinfo.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(
    value = ["androidx.room.RoomProcessor"],
)
@SuppressWarnings(value = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PaymentManifestDao_Impl(
  __db: RoomDatabase,
) : PaymentManifestDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfPaymentManifestRecord: EntityUpsertAdapter<PaymentManifestRecord>
  init {
    this.__db = __db
    this.__upsertAdapterOfPaymentManifestRecord = EntityUpsertAdapter<PaymentManifestRecord>(object : EntityInsertAdapter<PaymentManifestRecord>() {
      protected override fun createQuery(): String = "INSERT INTO `payment_manifest_cache` (`server_scope`,`account_id`,`store_id`,`version`,`payload`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentManifestRecord) {
        statement.bindText(1, entity.serverScope)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.storeId)
        statement.bindLong(4, entity.version)
        statement.bindText(5, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<PaymentManifestRecord>() {
      protected override fun createQuery(): String = "UPDATE `payment_manifest_cache` SET `server_scope` = ?,`account_id` = ?,`store_id` = ?,`version` = ?,`payload` = ? WHERE `server_scope` = ? AND `account_id` = ? AND `store_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentManifestRecord) {
        statement.bindText(1, entity.serverScope)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.storeId)
        statement.bindLong(4, entity.version)
        statement.bindText(5, entity.payload)
        statement.bindText(6, entity.serverScope)
        statement.bindText(7, entity.accountId)
        statement.bindText(8, entity.storeId)
      }
    })
  }

  public override suspend fun save(record: PaymentManifestRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPaymentManifestRecord.upsert(_connection, record)
  }

  public override suspend fun find(
    server: String,
    account: String,
    store: String,
  ): PaymentManifestRecord? {
    val _sql: String = "SELECT * FROM payment_manifest_cache WHERE server_scope=? AND account_id=? AND store_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, server)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, store)
        val _columnIndexOfServerScope: Int = getColumnIndexOrThrow(_stmt, "server_scope")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: PaymentManifestRecord?
        if (_stmt.step()) {
          val _tmpServerScope: String
          _tmpServerScope = _stmt.getText(_columnIndexOfServerScope)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpStoreId: String
          _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = PaymentManifestRecord(_tmpServerScope,_tmpAccountId,_tmpStoreId,_tmpVersion,_tmpPayload)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
