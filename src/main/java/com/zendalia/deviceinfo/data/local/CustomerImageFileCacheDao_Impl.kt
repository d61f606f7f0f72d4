/*
 * Persists and queries rows of the customer_image_file_cache table, where each row is identified
 * by account, store, customer, slot, file key and variant and records a cached image's source,
 * relative path, size, hash fields, state and timestamps. Every method runs its SQL through
 * performSuspending on the one RoomDatabase held by the class. Reads pass the read-only flag
 * without a transaction, and writes (upsert, touch, delete) run inside a write transaction. The
 * read queries rebuild full CustomerImageFileCacheEntity objects by looking up every column by
 * name. readyBytes and oldestReady expose the total size of READY rows and the least recently
 * accessed READY rows, so callers can trim the cache by last access; touch refreshes that access
 * time.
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

/**
 * Implements CustomerImageFileCacheDao over Room's SQLite driver API. It keeps no state besides
 * the database and the upsert adapter, so it can be called from any coroutine, and Room's
 * connection handling orders the calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
class CustomerImageFileCacheDao_Impl(
  __db: RoomDatabase,
) : CustomerImageFileCacheDao {
  /**
   * The database every query goes through. performSuspending uses it to get a connection and, for
   * writes, to open the transaction.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole entity in one call. It tries the INSERT adapter first and falls back to the
   * UPDATE adapter when the insert fails on a uniqueness conflict, so one call either creates a
   * row or overwrites every column of the row matched by the six identity columns.
   */
  private val __upsertAdapterOfCustomerImageFileCacheEntity:
      EntityUpsertAdapter<CustomerImageFileCacheEntity>
  /**
   * Both adapters are built here once and reused by every upsert call, so their SQL text and bind
   * order are fixed for the life of the object.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfCustomerImageFileCacheEntity = EntityUpsertAdapter<CustomerImageFileCacheEntity>(object : EntityInsertAdapter<CustomerImageFileCacheEntity>() {
      // The seventeen column names are listed in the same order as the bind positions below.
      // Adding or reordering a column means changing this string and both bind methods together,
      // or values land in the wrong columns.
      protected override fun createQuery(): String = "INSERT INTO `customer_image_file_cache` (`account_id`,`store_id`,`customer_id`,`slot`,`file_key`,`variant`,`source_url`,`relative_path`,`mime_type`,`expected_byte_size`,`object_hash`,`integrity_algorithm`,`state`,`byte_size`,`last_accessed_at_epoch_ms`,`created_at_epoch_ms`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds every entity property by position, 1 through 17. The Int slot is widened with toLong
      // because the driver binds integers only as Long. No property is checked for null, so the
      // entity fields are assumed non-null.
      protected override fun bind(statement: SQLiteStatement, entity: CustomerImageFileCacheEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.storeId)
        statement.bindText(3, entity.customerId)
        statement.bindLong(4, entity.slot.toLong())
        statement.bindText(5, entity.fileKey)
        statement.bindText(6, entity.variant)
        statement.bindText(7, entity.sourceUrl)
        statement.bindText(8, entity.relativePath)
        statement.bindText(9, entity.mimeType)
        statement.bindLong(10, entity.expectedByteSize)
        statement.bindText(11, entity.objectHash)
        statement.bindText(12, entity.integrityAlgorithm)
        statement.bindText(13, entity.state)
        statement.bindLong(14, entity.byteSize)
        statement.bindLong(15, entity.lastAccessedAtEpochMs)
        statement.bindLong(16, entity.createdAtEpochMs)
        statement.bindLong(17, entity.updatedAtEpochMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<CustomerImageFileCacheEntity>() {
      // Rewrites all seventeen columns, including the six identity columns, on the row whose
      // identity columns match. The identity values are bound from the same entity on both sides,
      // so they are written back unchanged and only the other eleven columns can change.
      protected override fun createQuery(): String = "UPDATE `customer_image_file_cache` SET `account_id` = ?,`store_id` = ?,`customer_id` = ?,`slot` = ?,`file_key` = ?,`variant` = ?,`source_url` = ?,`relative_path` = ?,`mime_type` = ?,`expected_byte_size` = ?,`object_hash` = ?,`integrity_algorithm` = ?,`state` = ?,`byte_size` = ?,`last_accessed_at_epoch_ms` = ?,`created_at_epoch_ms` = ?,`updated_at_epoch_ms` = ? WHERE `account_id` = ? AND `store_id` = ? AND `customer_id` = ? AND `slot` = ? AND `file_key` = ? AND `variant` = ?"

      // Positions 1–17 feed the SET list in insert order, and positions 18–23 feed the WHERE
      // clause. For an entity with slot 2, the value 2 is bound at both position 4 and position
      // 21.
      protected override fun bind(statement: SQLiteStatement, entity: CustomerImageFileCacheEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.storeId)
        statement.bindText(3, entity.customerId)
        statement.bindLong(4, entity.slot.toLong())
        statement.bindText(5, entity.fileKey)
        statement.bindText(6, entity.variant)
        statement.bindText(7, entity.sourceUrl)
        statement.bindText(8, entity.relativePath)
        statement.bindText(9, entity.mimeType)
        statement.bindLong(10, entity.expectedByteSize)
        statement.bindText(11, entity.objectHash)
        statement.bindText(12, entity.integrityAlgorithm)
        statement.bindText(13, entity.state)
        statement.bindLong(14, entity.byteSize)
        statement.bindLong(15, entity.lastAccessedAtEpochMs)
        statement.bindLong(16, entity.createdAtEpochMs)
        statement.bindLong(17, entity.updatedAtEpochMs)
        // Positions 18–23 repeat the identity values in the exact order of the WHERE clause:
        // account, store, customer, slot, file key, variant.
        statement.bindText(18, entity.accountId)
        statement.bindText(19, entity.storeId)
        statement.bindText(20, entity.customerId)
        statement.bindLong(21, entity.slot.toLong())
        statement.bindText(22, entity.fileKey)
        statement.bindText(23, entity.variant)
      }
    })
  }

  /**
   * Runs as a writable transaction (read-only false, transaction true), so the insert attempt and
   * any fallback update happen atomically on one connection.
   */
  public override suspend fun upsert(entity: CustomerImageFileCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCustomerImageFileCacheEntity.upsert(_connection, entity)
  }

  /**
   * Returns the single READY row for the exact six-part identity, or null when no row matches or
   * the matching row is in any other state. A row that exists but is not READY looks the same to
   * the caller as a missing row.
   */
  public override suspend fun loadReady(
    accountId: String,
    storeId: String,
    customerId: String,
    slot: Int,
    fileKey: String,
    variant: String,
  ): CustomerImageFileCacheEntity? {
    // The READY literal is part of the SQL, so this lookup never returns rows in other states.
    // LIMIT 1 stops after the first match even if more could exist.
    val _sql: String = "SELECT * FROM customer_image_file_cache WHERE account_id=? AND store_id=? AND customer_id=? AND slot=? AND file_key=? AND variant=? AND state='READY' LIMIT 1"
    // Read-only and outside a transaction. The lambda's last expression becomes the return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether binding, stepping or mapping
      // throws, so statements are never leaked on the connection.
      try {
        // Placeholders are numbered from 1 in the order they appear in the SQL text. Slot is the
        // only integer argument, bound as Long.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, storeId)
        _argIndex = 3
        _stmt.bindText(_argIndex, customerId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, slot.toLong())
        _argIndex = 5
        _stmt.bindText(_argIndex, fileKey)
        _argIndex = 6
        _stmt.bindText(_argIndex, variant)
        // Columns are looked up by name because SELECT * returns them in table order, which this
        // code does not fix. A missing column throws here before any row is read.
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customer_id")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "file_key")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfExpectedByteSize: Int = getColumnIndexOrThrow(_stmt, "expected_byte_size")
        val _columnIndexOfObjectHash: Int = getColumnIndexOrThrow(_stmt, "object_hash")
        val _columnIndexOfIntegrityAlgorithm: Int = getColumnIndexOrThrow(_stmt, "integrity_algorithm")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byte_size")
        val _columnIndexOfLastAccessedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_accessed_at_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: CustomerImageFileCacheEntity?
        if (_stmt.step()) {
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpStoreId: String
          _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpSlot: Int
          // Slot is stored as an integer and read back as Long, then narrowed to Int to match the
          // entity property.
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpFileKey: String
          _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpExpectedByteSize: Long
          _tmpExpectedByteSize = _stmt.getLong(_columnIndexOfExpectedByteSize)
          val _tmpObjectHash: String
          _tmpObjectHash = _stmt.getText(_columnIndexOfObjectHash)
          val _tmpIntegrityAlgorithm: String
          _tmpIntegrityAlgorithm = _stmt.getText(_columnIndexOfIntegrityAlgorithm)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpLastAccessedAtEpochMs: Long
          _tmpLastAccessedAtEpochMs = _stmt.getLong(_columnIndexOfLastAccessedAtEpochMs)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          // Arguments are passed by position, so their order must match the
          // CustomerImageFileCacheEntity constructor parameter order exactly.
          _result = CustomerImageFileCacheEntity(_tmpAccountId,_tmpStoreId,_tmpCustomerId,_tmpSlot,_tmpFileKey,_tmpVariant,_tmpSourceUrl,_tmpRelativePath,_tmpMimeType,_tmpExpectedByteSize,_tmpObjectHash,_tmpIntegrityAlgorithm,_tmpState,_tmpByteSize,_tmpLastAccessedAtEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the same account, store, customer and slot whose file_key differs from
   * the one given, in any variant and any state. For example, if slot 1 holds rows with keys "a"
   * and "b" and fileKey is "b", only the "a" rows come back.
   */
  public override suspend fun loadObsoleteVersions(
    accountId: String,
    storeId: String,
    customerId: String,
    slot: Int,
    fileKey: String,
  ): List<CustomerImageFileCacheEntity> {
    // The `<>` comparison drops rows with the current key. There is no state filter or ORDER BY,
    // so rows in any state come back in unspecified order.
    val _sql: String = "SELECT * FROM customer_image_file_cache WHERE account_id=? AND store_id=? AND customer_id=? AND slot=? AND file_key<>?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, storeId)
        _argIndex = 3
        _stmt.bindText(_argIndex, customerId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, slot.toLong())
        _argIndex = 5
        _stmt.bindText(_argIndex, fileKey)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customer_id")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "file_key")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfExpectedByteSize: Int = getColumnIndexOrThrow(_stmt, "expected_byte_size")
        val _columnIndexOfObjectHash: Int = getColumnIndexOrThrow(_stmt, "object_hash")
        val _columnIndexOfIntegrityAlgorithm: Int = getColumnIndexOrThrow(_stmt, "integrity_algorithm")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byte_size")
        val _columnIndexOfLastAccessedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_accessed_at_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        // Starts empty and stays empty when nothing matches, so callers get an empty list, never
        // null.
        val _result: MutableList<CustomerImageFileCacheEntity> = mutableListOf()
        // Each step() advances one row until it returns false. Column indexes found before the
        // loop are reused for every row.
        while (_stmt.step()) {
          val _item: CustomerImageFileCacheEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpStoreId: String
          _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpFileKey: String
          _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpExpectedByteSize: Long
          _tmpExpectedByteSize = _stmt.getLong(_columnIndexOfExpectedByteSize)
          val _tmpObjectHash: String
          _tmpObjectHash = _stmt.getText(_columnIndexOfObjectHash)
          val _tmpIntegrityAlgorithm: String
          _tmpIntegrityAlgorithm = _stmt.getText(_columnIndexOfIntegrityAlgorithm)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpLastAccessedAtEpochMs: Long
          _tmpLastAccessedAtEpochMs = _stmt.getLong(_columnIndexOfLastAccessedAtEpochMs)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              CustomerImageFileCacheEntity(_tmpAccountId,_tmpStoreId,_tmpCustomerId,_tmpSlot,_tmpFileKey,_tmpVariant,_tmpSourceUrl,_tmpRelativePath,_tmpMimeType,_tmpExpectedByteSize,_tmpObjectHash,_tmpIntegrityAlgorithm,_tmpState,_tmpByteSize,_tmpLastAccessedAtEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all rows for one customer across every slot, file key, variant and state, in
   * unspecified order because the SQL has no ORDER BY.
   */
  public override suspend fun loadCustomerFiles(
    accountId: String,
    storeId: String,
    customerId: String,
  ): List<CustomerImageFileCacheEntity> {
    // Only the first three identity columns filter the query, so every slot and file key of this
    // customer is included.
    val _sql: String = "SELECT * FROM customer_image_file_cache WHERE account_id=? AND store_id=? AND customer_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, storeId)
        _argIndex = 3
        _stmt.bindText(_argIndex, customerId)
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customer_id")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "file_key")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfExpectedByteSize: Int = getColumnIndexOrThrow(_stmt, "expected_byte_size")
        val _columnIndexOfObjectHash: Int = getColumnIndexOrThrow(_stmt, "object_hash")
        val _columnIndexOfIntegrityAlgorithm: Int = getColumnIndexOrThrow(_stmt, "integrity_algorithm")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byte_size")
        val _columnIndexOfLastAccessedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_accessed_at_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<CustomerImageFileCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerImageFileCacheEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpStoreId: String
          _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpFileKey: String
          _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpExpectedByteSize: Long
          _tmpExpectedByteSize = _stmt.getLong(_columnIndexOfExpectedByteSize)
          val _tmpObjectHash: String
          _tmpObjectHash = _stmt.getText(_columnIndexOfObjectHash)
          val _tmpIntegrityAlgorithm: String
          _tmpIntegrityAlgorithm = _stmt.getText(_columnIndexOfIntegrityAlgorithm)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpLastAccessedAtEpochMs: Long
          _tmpLastAccessedAtEpochMs = _stmt.getLong(_columnIndexOfLastAccessedAtEpochMs)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              CustomerImageFileCacheEntity(_tmpAccountId,_tmpStoreId,_tmpCustomerId,_tmpSlot,_tmpFileKey,_tmpVariant,_tmpSourceUrl,_tmpRelativePath,_tmpMimeType,_tmpExpectedByteSize,_tmpObjectHash,_tmpIntegrityAlgorithm,_tmpState,_tmpByteSize,_tmpLastAccessedAtEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total byte_size of all READY rows in the whole table, across every account, store
   * and customer. Rows in other states are not counted.
   */
  public override suspend fun readyBytes(): Long {
    // SUM over zero rows yields NULL, and COALESCE turns that into 0. With no READY rows the
    // result is 0; with READY rows of 100 and 250 bytes it is 350.
    val _sql: String = "SELECT COALESCE(SUM(byte_size),0) FROM customer_image_file_cache WHERE state='READY'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // An aggregate without GROUP BY always yields one row, so the 0L branch is only a fallback
        // when step() reports no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit READY rows from the whole table, least recently accessed first. A limit of
   * 0 gives an empty list, and in SQLite a negative limit removes the bound, so every READY row is
   * returned.
   */
  public override suspend fun oldestReady(limit: Int): List<CustomerImageFileCacheEntity> {
    // Ascending order on last_accessed_at_epoch_ms puts the oldest access first. Rows with equal
    // timestamps have no defined order among themselves.
    val _sql: String = "SELECT * FROM customer_image_file_cache WHERE state='READY' ORDER BY last_accessed_at_epoch_ms ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit is bound as a parameter, not placed in the SQL text, so the same SQL string is
        // used for any limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customer_id")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfFileKey: Int = getColumnIndexOrThrow(_stmt, "file_key")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfExpectedByteSize: Int = getColumnIndexOrThrow(_stmt, "expected_byte_size")
        val _columnIndexOfObjectHash: Int = getColumnIndexOrThrow(_stmt, "object_hash")
        val _columnIndexOfIntegrityAlgorithm: Int = getColumnIndexOrThrow(_stmt, "integrity_algorithm")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byte_size")
        val _columnIndexOfLastAccessedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_accessed_at_epoch_ms")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<CustomerImageFileCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomerImageFileCacheEntity
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpStoreId: String
          _tmpStoreId = _stmt.getText(_columnIndexOfStoreId)
          val _tmpCustomerId: String
          _tmpCustomerId = _stmt.getText(_columnIndexOfCustomerId)
          val _tmpSlot: Int
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpFileKey: String
          _tmpFileKey = _stmt.getText(_columnIndexOfFileKey)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpExpectedByteSize: Long
          _tmpExpectedByteSize = _stmt.getLong(_columnIndexOfExpectedByteSize)
          val _tmpObjectHash: String
          _tmpObjectHash = _stmt.getText(_columnIndexOfObjectHash)
          val _tmpIntegrityAlgorithm: String
          _tmpIntegrityAlgorithm = _stmt.getText(_columnIndexOfIntegrityAlgorithm)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpLastAccessedAtEpochMs: Long
          _tmpLastAccessedAtEpochMs = _stmt.getLong(_columnIndexOfLastAccessedAtEpochMs)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              CustomerImageFileCacheEntity(_tmpAccountId,_tmpStoreId,_tmpCustomerId,_tmpSlot,_tmpFileKey,_tmpVariant,_tmpSourceUrl,_tmpRelativePath,_tmpMimeType,_tmpExpectedByteSize,_tmpObjectHash,_tmpIntegrityAlgorithm,_tmpState,_tmpByteSize,_tmpLastAccessedAtEpochMs,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets both last_accessed_at_epoch_ms and updated_at_epoch_ms to now on the one READY row
   * matching the six-part identity. It does nothing when the row is missing or not READY, and it
   * returns no count, so the caller cannot tell which case happened.
   */
  public override suspend fun touch(
    accountId: String,
    storeId: String,
    customerId: String,
    slot: Int,
    fileKey: String,
    variant: String,
    now: Long,
  ) {
    // The READY filter keeps rows in other states from getting their access time refreshed, so
    // only READY rows move later in the oldestReady order.
    val _sql: String = "UPDATE customer_image_file_cache SET last_accessed_at_epoch_ms=?, updated_at_epoch_ms=? WHERE account_id=? AND store_id=? AND customer_id=? AND slot=? AND file_key=? AND variant=? AND state='READY'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // now fills both SET placeholders at positions 1 and 2. The six identity values follow at
        // positions 3–8 in WHERE clause order.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 4
        _stmt.bindText(_argIndex, storeId)
        _argIndex = 5
        _stmt.bindText(_argIndex, customerId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, slot.toLong())
        _argIndex = 7
        _stmt.bindText(_argIndex, fileKey)
        _argIndex = 8
        _stmt.bindText(_argIndex, variant)
        // A single step() runs the UPDATE. Its boolean result is ignored because an UPDATE returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with the exact six-part identity in any state, and does nothing if no such row
   * exists. Only the database row is removed; nothing here touches a file at relative_path.
   */
  public override suspend fun delete(
    accountId: String,
    storeId: String,
    customerId: String,
    slot: Int,
    fileKey: String,
    variant: String,
  ) {
    // Unlike loadReady and touch, this has no state filter, so rows that are not READY are removed
    // too.
    val _sql: String = "DELETE FROM customer_image_file_cache WHERE account_id=? AND store_id=? AND customer_id=? AND slot=? AND file_key=? AND variant=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, storeId)
        _argIndex = 3
        _stmt.bindText(_argIndex, customerId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, slot.toLong())
        _argIndex = 5
        _stmt.bindText(_argIndex, fileKey)
        _argIndex = 6
        _stmt.bindText(_argIndex, variant)
        // The single step() runs the DELETE inside the write transaction opened by
        // performSuspending.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists no type converters, because every column binds directly as text or as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
