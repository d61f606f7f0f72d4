/*
 * Implements OnlineTechnicalDatabase as a Room database over five SQLite tables: online request
 * recovery records, a customer image file cache, account cancellation receipts, payment manifests
 * and recovery analysis intents. When a database file is first created, the open delegate builds
 * every table and index and records the identity hash. On later opens it reads each table's live
 * columns, primary-key positions and indices, compares them with the expected shape, and stops at
 * the first mismatch. Each DAO is built once, on first request, with this database instance. The
 * invalidation tracker and clearAllTables use the same five table names, so a new table must be
 * added to every list here.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint", "lint")
public class OnlineTechnicalDatabase_Impl : OnlineTechnicalDatabase() {
    /**
     * Built on the first call to requests(). Kotlin's default lazy is synchronized, so threads
     * that race on that first call still share one DAO instance bound to this database.
     */
    private val _onlineRequestDao: Lazy<OnlineRequestDao> = lazy {
        OnlineRequestDao_Impl(this)
    }

    /**
     * Built on the first recoveryAnalyses() call and reused after that, in the same way as the
     * other DAO fields.
     */
    private val _recoveryAnalysisIntentDao: Lazy<RecoveryAnalysisIntentDao> = lazy {
        RecoveryAnalysisIntentDao_Impl(this)
    }

    /**
     * Built on the first images() call and reused after that.
     */
    private val _customerImageFileCacheDao: Lazy<CustomerImageFileCacheDao> = lazy {
        CustomerImageFileCacheDao_Impl(this)
    }

    /**
     * Built on the first cancellationReceipts() call and reused after that.
     */
    private val _onlineCancellationReceiptDao: Lazy<OnlineCancellationReceiptDao> = lazy {
        OnlineCancellationReceiptDao_Impl(this)
    }

    /**
     * Built on the first paymentManifests() call and reused after that.
     */
    private val _paymentManifestDao: Lazy<PaymentManifestDao> = lazy {
        PaymentManifestDao_Impl(this)
    }

    /**
     * Returns the delegate that Room uses to create, validate and prepare the SQLite file when the
     * database opens.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 20 is passed with two identity hash strings. Room compares the stored
        // hash against these to detect a schema that changed without a matching migration.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(20, "9ed136464c613e1767205f16e21f6762", "8ebacd158817eef80ecf2338f6da5ef1") {
            // Runs only for a new database file. IF NOT EXISTS makes each statement a no-op if the
            // object is already present, and each index is created after the table it covers.
            public override fun createAllTables(connection: SQLiteConnection) {
                // request_id alone is the primary key. The index on account_id and store_id serves
                // lookups that filter on both columns together.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `online_request_recovery` (`request_id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `store_id` TEXT NOT NULL, `server_scope` TEXT NOT NULL, `operation` TEXT NOT NULL, `target_key` TEXT NOT NULL, `request_hash` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`request_id`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_online_request_recovery_account_id_store_id` ON `online_request_recovery` (`account_id`, `store_id`)")
                // The six-column key allows one row per account, store, customer, slot, file key
                // and variant. For example, two variants of slot 0 for the same customer are two
                // separate rows.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `customer_image_file_cache` (`account_id` TEXT NOT NULL, `store_id` TEXT NOT NULL, `customer_id` TEXT NOT NULL, `slot` INTEGER NOT NULL, `file_key` TEXT NOT NULL, `variant` TEXT NOT NULL, `source_url` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `expected_byte_size` INTEGER NOT NULL, `object_hash` TEXT NOT NULL, `integrity_algorithm` TEXT NOT NULL, `state` TEXT NOT NULL, `byte_size` INTEGER NOT NULL, `last_accessed_at_epoch_ms` INTEGER NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`account_id`, `store_id`, `customer_id`, `slot`, `file_key`, `variant`))")
                // Column order matters here: the index covers filters on account, store and state,
                // with rows already ordered by last access time inside each state.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_image_file_cache_account_id_store_id_state_last_accessed_at_epoch_ms` ON `customer_image_file_cache` (`account_id`, `store_id`, `state`, `last_accessed_at_epoch_ms`)")
                // Because this index is unique, no two cache rows can name the same relative file
                // path. An insert that repeats a path violates the constraint.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_customer_image_file_cache_relative_path` ON `customer_image_file_cache` (`relative_path`)")
                // server_scope carries a DEFAULT clause so that new tables match tables upgraded
                // by the 18-to-19 migration, which added the column with the same default.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `account_cancellation_cache` (`request_key` TEXT NOT NULL, `account_id` TEXT NOT NULL, `state` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `submitted_at` TEXT NOT NULL, `removable_at` TEXT NOT NULL, `server_scope` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`request_key`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `payment_manifest_cache` (`server_scope` TEXT NOT NULL, `account_id` TEXT NOT NULL, `store_id` TEXT NOT NULL, `version` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`server_scope`, `account_id`, `store_id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `recovery_analysis_intent` (`scope` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`))")
                // Room reads this single-row table on later opens to compare the stored identity
                // hash with the delegate's hash. INSERT OR REPLACE keeps exactly one row at id 42.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9ed136464c613e1767205f16e21f6762')")
            }

            // Drops only the five entity tables and leaves room_master_table in place. The list
            // must stay in step with createAllTables.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `online_request_recovery`")
                connection.execSQL("DROP TABLE IF EXISTS `customer_image_file_cache`")
                connection.execSQL("DROP TABLE IF EXISTS `account_cancellation_cache`")
                connection.execSQL("DROP TABLE IF EXISTS `payment_manifest_cache`")
                connection.execSQL("DROP TABLE IF EXISTS `recovery_analysis_intent`")
            }

            // Runs on every open, not only on creation. Without it, the invalidation tracker would
            // not be set up on this connection and observers would not hear about table changes.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Runs before any migration step, so FTS sync triggers are removed before migrations
            // change the schema.
            public override fun onPreMigrate(connection: SQLiteConnection): Unit {
                dropFtsSyncTriggers(connection)
            }

            public override fun onCreate(connection: SQLiteConnection): Unit = Unit

            public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit

            // For each table, builds the expected TableInfo, reads the actual one from the
            // connection and compares the two. The method returns at the first table that differs,
            // so later tables are not checked in that case.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsOnlineRequestRecovery: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The fourth argument is the column's 1-based position in the primary key, and 0
                // means the column is not part of the key. Here request_id is position 1 of a
                // single-column key.
                _columnsOnlineRequestRecovery.put("request_id", TableInfo.Column("request_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("store_id", TableInfo.Column("store_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("server_scope", TableInfo.Column("server_scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("target_key", TableInfo.Column("target_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("request_hash", TableInfo.Column("request_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsOnlineRequestRecovery.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysOnlineRequestRecovery: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesOnlineRequestRecovery: MutableSet<TableInfo.Index> = mutableSetOf()
                // Expected as a non-unique index with both columns ascending. A live index with a
                // different name, column order or uniqueness makes the comparison fail.
                _indicesOnlineRequestRecovery.add(TableInfo.Index("index_online_request_recovery_account_id_store_id", false, listOf("account_id", "store_id"), listOf("ASC", "ASC")))
                val _infoOnlineRequestRecovery: TableInfo = TableInfo("online_request_recovery", _columnsOnlineRequestRecovery, _foreignKeysOnlineRequestRecovery, _indicesOnlineRequestRecovery)
                // Reads columns, foreign keys and indices from the live database. Comparing
                // against this detects tables altered outside a migration.
                val _existingOnlineRequestRecovery: TableInfo = read(connection, "online_request_recovery")
                // On mismatch the message names the table and entity class and prints the Expected
                // and Found descriptions, which lets a maintainer locate the differing column or
                // index.
                if (!_infoOnlineRequestRecovery.equals(_existingOnlineRequestRecovery)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |online_request_recovery(com.zendalia.deviceinfo.data.local.OnlineRequestRecord).
                        | Expected:
                        |""".trimMargin() + _infoOnlineRequestRecovery + """
                        |
                        | Found:
                        |""".trimMargin() + _existingOnlineRequestRecovery)
                }
                val _columnsCustomerImageFileCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Positions 1 to 6 must follow the PRIMARY KEY clause order in createAllTables.
                // Swapping two positions, for example store_id 3 and customer_id 2, would fail
                // validation even though the same columns are present.
                _columnsCustomerImageFileCache.put("account_id", TableInfo.Column("account_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("store_id", TableInfo.Column("store_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("customer_id", TableInfo.Column("customer_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("slot", TableInfo.Column("slot", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("file_key", TableInfo.Column("file_key", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("variant", TableInfo.Column("variant", "TEXT", true, 6, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("source_url", TableInfo.Column("source_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("relative_path", TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("expected_byte_size", TableInfo.Column("expected_byte_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("object_hash", TableInfo.Column("object_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("integrity_algorithm", TableInfo.Column("integrity_algorithm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("byte_size", TableInfo.Column("byte_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("last_accessed_at_epoch_ms", TableInfo.Column("last_accessed_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCustomerImageFileCache.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCustomerImageFileCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCustomerImageFileCache: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesCustomerImageFileCache.add(TableInfo.Index("index_customer_image_file_cache_account_id_store_id_state_last_accessed_at_epoch_ms", false, listOf("account_id", "store_id", "state", "last_accessed_at_epoch_ms"), listOf("ASC", "ASC", "ASC", "ASC")))
                // The only unique index in this schema. The true flag must match the UNIQUE
                // keyword in createAllTables.
                _indicesCustomerImageFileCache.add(TableInfo.Index("index_customer_image_file_cache_relative_path", true, listOf("relative_path"), listOf("ASC")))
                val _infoCustomerImageFileCache: TableInfo = TableInfo("customer_image_file_cache", _columnsCustomerImageFileCache, _foreignKeysCustomerImageFileCache, _indicesCustomerImageFileCache)
                val _existingCustomerImageFileCache: TableInfo = read(connection, "customer_image_file_cache")
                if (!_infoCustomerImageFileCache.equals(_existingCustomerImageFileCache)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |customer_image_file_cache(com.zendalia.deviceinfo.data.local.CustomerImageFileCacheEntity).
                        | Expected:
                        |""".trimMargin() + _infoCustomerImageFileCache + """
                        |
                        | Found:
                        |""".trimMargin() + _existingCustomerImageFileCache)
                }
                val _columnsAccountCancellationCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsAccountCancellationCache.put("request_key", TableInfo.Column("request_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAccountCancellationCache.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAccountCancellationCache.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAccountCancellationCache.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAccountCancellationCache.put("submitted_at", TableInfo.Column("submitted_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAccountCancellationCache.put("removable_at", TableInfo.Column("removable_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The default-value string must match the DEFAULT clause text used both in
                // createAllTables and in the 18-to-19 migration. Otherwise either new or upgraded
                // databases fail this check.
                _columnsAccountCancellationCache.put("server_scope", TableInfo.Column("server_scope", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAccountCancellationCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAccountCancellationCache: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAccountCancellationCache: TableInfo = TableInfo("account_cancellation_cache", _columnsAccountCancellationCache, _foreignKeysAccountCancellationCache, _indicesAccountCancellationCache)
                val _existingAccountCancellationCache: TableInfo = read(connection, "account_cancellation_cache")
                if (!_infoAccountCancellationCache.equals(_existingAccountCancellationCache)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |account_cancellation_cache(com.zendalia.deviceinfo.data.local.AccountCancellationEntity).
                        | Expected:
                        |""".trimMargin() + _infoAccountCancellationCache + """
                        |
                        | Found:
                        |""".trimMargin() + _existingAccountCancellationCache)
                }
                // Positions 1 to 3 give the key order server_scope, account_id, store_id. This
                // matches both createAllTables and the 17-to-18 migration.
                val _columnsPaymentManifestCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsPaymentManifestCache.put("server_scope", TableInfo.Column("server_scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPaymentManifestCache.put("account_id", TableInfo.Column("account_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPaymentManifestCache.put("store_id", TableInfo.Column("store_id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPaymentManifestCache.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsPaymentManifestCache.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysPaymentManifestCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesPaymentManifestCache: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoPaymentManifestCache: TableInfo = TableInfo("payment_manifest_cache", _columnsPaymentManifestCache, _foreignKeysPaymentManifestCache, _indicesPaymentManifestCache)
                val _existingPaymentManifestCache: TableInfo = read(connection, "payment_manifest_cache")
                if (!_infoPaymentManifestCache.equals(_existingPaymentManifestCache)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |payment_manifest_cache(com.zendalia.deviceinfo.data.local.PaymentManifestRecord).
                        | Expected:
                        |""".trimMargin() + _infoPaymentManifestCache + """
                        |
                        | Found:
                        |""".trimMargin() + _existingPaymentManifestCache)
                }
                // scope alone is the primary key, so each scope holds at most one payload row.
                val _columnsRecoveryAnalysisIntent: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsRecoveryAnalysisIntent.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsRecoveryAnalysisIntent.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysRecoveryAnalysisIntent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesRecoveryAnalysisIntent: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoRecoveryAnalysisIntent: TableInfo = TableInfo("recovery_analysis_intent", _columnsRecoveryAnalysisIntent, _foreignKeysRecoveryAnalysisIntent, _indicesRecoveryAnalysisIntent)
                val _existingRecoveryAnalysisIntent: TableInfo = read(connection, "recovery_analysis_intent")
                if (!_infoRecoveryAnalysisIntent.equals(_existingRecoveryAnalysisIntent)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                        |recovery_analysis_intent(com.zendalia.deviceinfo.data.local.RecoveryAnalysisIntent).
                        | Expected:
                        |""".trimMargin() + _infoRecoveryAnalysisIntent + """
                        |
                        | Found:
                        |""".trimMargin() + _existingRecoveryAnalysisIntent)
                }
                // Reached only when all five tables match their expected shapes.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Registers the five entity tables for change tracking, so observers of DAO queries are
     * notified after writes. There are no shadow tables or views to map, so both maps stay empty.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "online_request_recovery", "customer_image_file_cache", "account_cancellation_cache", "payment_manifest_cache", "recovery_analysis_intent")
    }

    /**
     * Deletes the rows of all five tables but keeps the schema. The false flag is the foreign-key
     * argument; no table here declares a foreign key, as the empty foreign key sets in validation
     * show.
     */
    public override fun clearAllTables() {
        super.performClear(false, "online_request_recovery", "customer_image_file_cache", "account_cancellation_cache", "payment_manifest_cache", "recovery_analysis_intent")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports needing. Room
     * checks this map against the converters the database provides.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(OnlineRequestDao::class, OnlineRequestDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(RecoveryAnalysisIntentDao::class, RecoveryAnalysisIntentDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CustomerImageFileCacheDao::class, CustomerImageFileCacheDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(OnlineCancellationReceiptDao::class, OnlineCancellationReceiptDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(PaymentManifestDao::class, PaymentManifestDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are declared, so the returned set is always empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so schema upgrades depend on manual Migration objects such as those
     * in PaymentManifestCache.kt.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each accessor returns the single lazily built DAO for this database instance, so repeated
     * calls return the same object.
     */
    public override fun requests(): OnlineRequestDao = _onlineRequestDao.value

    public override fun recoveryAnalyses(): RecoveryAnalysisIntentDao = _recoveryAnalysisIntentDao.value

    public override fun images(): CustomerImageFileCacheDao = _customerImageFileCacheDao.value

    public override fun cancellationReceipts(): OnlineCancellationReceiptDao =
        _onlineCancellationReceiptDao.value

    public override fun paymentManifests(): PaymentManifestDao = _paymentManifestDao.value
}
