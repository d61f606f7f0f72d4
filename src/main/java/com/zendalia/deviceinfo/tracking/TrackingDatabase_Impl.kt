/*
 * Defines the Room database for tracking: five tables (sessions, records, samples, motion,
 * outbox), one lazily built TrackingDao, and the hooks Room calls to create, drop, validate and
 * clear them. When Room opens the connection it uses createOpenDelegate. The delegate creates the
 * tables on a fresh file, removes FTS triggers before migrations, starts change tracking on open,
 * and compares each table's expected shape with what SQLite reports. The same five table names
 * appear in createAllTables, dropAllTables, the invalidation tracker and clearAllTables, so adding
 * or renaming a table means changing all four places.
 */
package com.zendalia.deviceinfo.tracking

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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class TrackingDatabase_Impl : TrackingDatabase() {
  /**
   * Built on the first call to tracking() and reused after that, so every caller shares one DAO
   * bound to this database. Kotlin's default lazy mode synchronises that first construction across
   * threads.
   */
  private val _trackingDao: Lazy<TrackingDao> = lazy {
    TrackingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 and the first hash string must match what is stored in room_master_table.
    // createAllTables writes that same string, so a database created here passes Room's identity
    // check when it is next opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "152433683de271644cc64afa71761b25", "d0fdccc8f5bc2cba004bc262e998183c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // scope is the only primary key, so each scope holds at most one session row, and a second
        // insert with the same scope hits the key constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_sessions` (`scope` TEXT NOT NULL, `identity` TEXT NOT NULL, `task` TEXT NOT NULL, `device` TEXT NOT NULL, `state` TEXT NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        // This index is not unique, so several sessions may share one identity while lookups by
        // identity avoid a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracking_sessions_identity` ON `tracking_sessions` (`identity`)")
        // The key is (scope, id), so the same id may appear once in each scope. rejection is the
        // only nullable column in any table here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_records` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `payload` TEXT NOT NULL, `captured` INTEGER NOT NULL, `pending` INTEGER NOT NULL, `rejection` TEXT, PRIMARY KEY(`scope`, `id`))")
        // The index leads with scope and then pending, so it serves queries that filter one
        // scope's rows by their pending value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracking_records_scope_pending` ON `tracking_records` (`scope`, `pending`)")
        // Unlike tracking_records, samples are keyed by id alone, so a sample id must be unique
        // across all scopes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_samples` (`id` TEXT NOT NULL, `scope` TEXT NOT NULL, `captured` INTEGER NOT NULL, `payload` TEXT NOT NULL, `acknowledged` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracking_samples_scope_captured` ON `tracking_samples` (`scope`, `captured`)")
        // AUTOINCREMENT makes SQLite hand out ever-increasing ids and never reuse the id of a
        // deleted row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_motion` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scope` TEXT NOT NULL, `captured` INTEGER NOT NULL, `payload` TEXT NOT NULL, `acknowledged` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracking_motion_scope_captured` ON `tracking_motion` (`scope`, `captured`)")
        // With scope as the key, the outbox holds at most one payload per scope.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracking_outbox` (`scope` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`scope`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed row id keeps exactly one identity row, overwriting it
        // rather than adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '152433683de271644cc64afa71761b25')")
      }

      // Only the five data tables are dropped. room_master_table stays, and createAllTables
      // rewrites its row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracking_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `tracking_records`")
        connection.execSQL("DROP TABLE IF EXISTS `tracking_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `tracking_motion`")
        connection.execSQL("DROP TABLE IF EXISTS `tracking_outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts the invalidation tracker on this connection. Without it, observers of the five
        // tables would not hear about writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration. The empty shadow-table map in createInvalidationTracker shows
        // that no table here is declared as FTS.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order sessions, records, samples, motion, outbox. For each one it
      // builds the expected TableInfo and compares it with read(), which takes the real shape from
      // SQLite. The first mismatch returns false with a message naming the table, the expected
      // shape and the found shape. The result is true only when all five match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTrackingSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key: 1 means the first key
        // column and 0 means the column is not part of the key.
        _columnsTrackingSessions.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSessions.put("identity", TableInfo.Column("identity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSessions.put("task", TableInfo.Column("task", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSessions.put("device", TableInfo.Column("device", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSessions.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSessions.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackingSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrackingSessions.add(TableInfo.Index("index_tracking_sessions_identity", false, listOf("identity"), listOf("ASC")))
        val _infoTrackingSessions: TableInfo = TableInfo("tracking_sessions", _columnsTrackingSessions, _foreignKeysTrackingSessions, _indicesTrackingSessions)
        val _existingTrackingSessions: TableInfo = read(connection, "tracking_sessions")
        // equals compares the columns, foreign keys and indices. Dropping NOT NULL, changing a
        // type, or leaving out an index in createAllTables makes this fail.
        if (!_infoTrackingSessions.equals(_existingTrackingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_sessions(com.zendalia.deviceinfo.tracking.TrackingSessionRow).
              | Expected:
              |""".trimMargin() + _infoTrackingSessions + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingSessions)
        }
        val _columnsTrackingRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackingRecords.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 after scope's 1 encodes the composite key in the order PRIMARY KEY(scope,
        // id).
        _columnsTrackingRecords.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingRecords.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingRecords.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingRecords.put("captured", TableInfo.Column("captured", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingRecords.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because createAllTables declares rejection without NOT NULL. The
        // two must change together.
        _columnsTrackingRecords.put("rejection", TableInfo.Column("rejection", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackingRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Column order and ASC sort orders must match the CREATE INDEX statement in
        // createAllTables, or validation fails.
        _indicesTrackingRecords.add(TableInfo.Index("index_tracking_records_scope_pending", false, listOf("scope", "pending"), listOf("ASC", "ASC")))
        val _infoTrackingRecords: TableInfo = TableInfo("tracking_records", _columnsTrackingRecords, _foreignKeysTrackingRecords, _indicesTrackingRecords)
        val _existingTrackingRecords: TableInfo = read(connection, "tracking_records")
        if (!_infoTrackingRecords.equals(_existingTrackingRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_records(com.zendalia.deviceinfo.tracking.TrackingRecordRow).
              | Expected:
              |""".trimMargin() + _infoTrackingRecords + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingRecords)
        }
        val _columnsTrackingSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackingSamples.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSamples.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSamples.put("captured", TableInfo.Column("captured", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSamples.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingSamples.put("acknowledged", TableInfo.Column("acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackingSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrackingSamples.add(TableInfo.Index("index_tracking_samples_scope_captured", false, listOf("scope", "captured"), listOf("ASC", "ASC")))
        val _infoTrackingSamples: TableInfo = TableInfo("tracking_samples", _columnsTrackingSamples, _foreignKeysTrackingSamples, _indicesTrackingSamples)
        val _existingTrackingSamples: TableInfo = read(connection, "tracking_samples")
        if (!_infoTrackingSamples.equals(_existingTrackingSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_samples(com.zendalia.deviceinfo.tracking.TrackingSampleRow).
              | Expected:
              |""".trimMargin() + _infoTrackingSamples + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingSamples)
        }
        val _columnsTrackingMotion: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The AUTOINCREMENT id is still described as a plain INTEGER at key position 1, which is
        // how SQLite reports it.
        _columnsTrackingMotion.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingMotion.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingMotion.put("captured", TableInfo.Column("captured", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingMotion.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingMotion.put("acknowledged", TableInfo.Column("acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingMotion: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackingMotion: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrackingMotion.add(TableInfo.Index("index_tracking_motion_scope_captured", false, listOf("scope", "captured"), listOf("ASC", "ASC")))
        val _infoTrackingMotion: TableInfo = TableInfo("tracking_motion", _columnsTrackingMotion, _foreignKeysTrackingMotion, _indicesTrackingMotion)
        val _existingTrackingMotion: TableInfo = read(connection, "tracking_motion")
        if (!_infoTrackingMotion.equals(_existingTrackingMotion)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_motion(com.zendalia.deviceinfo.tracking.TrackingMotionRow).
              | Expected:
              |""".trimMargin() + _infoTrackingMotion + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingMotion)
        }
        val _columnsTrackingOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackingOutbox.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackingOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackingOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // tracking_outbox has no secondary index, so its expected index set stays empty.
        val _indicesTrackingOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrackingOutbox: TableInfo = TableInfo("tracking_outbox", _columnsTrackingOutbox, _foreignKeysTrackingOutbox, _indicesTrackingOutbox)
        val _existingTrackingOutbox: TableInfo = read(connection, "tracking_outbox")
        if (!_infoTrackingOutbox.equals(_existingTrackingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracking_outbox(com.zendalia.deviceinfo.tracking.TrackingOutboxRow).
              | Expected:
              |""".trimMargin() + _infoTrackingOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingTrackingOutbox)
        }
        // Reached only after all five tables match. A null message goes with a successful result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema has no FTS shadow tables and no views that map to
    // base tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only these table names can trigger invalidation, so a table missing from this list would
    // never notify observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracking_sessions", "tracking_records", "tracking_samples", "tracking_motion", "tracking_outbox")
  }

  public override fun clearAllTables() {
    // The first argument is false, which agrees with the empty foreign-key sets in
    // onValidateSchema. The same five tables are cleared as in dropAllTables.
    super.performClear(false, "tracking_sessions", "tracking_records", "tracking_samples", "tracking_motion", "tracking_outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converters the DAO reports it needs, so Room can check at build time that each
    // of them was supplied.
    _typeConvertersMap.put(TrackingDao::class, TrackingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are declared, so Room gets an empty list.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same instance that _trackingDao builds.
   */
  public override fun tracking(): TrackingDao = _trackingDao.value
}
