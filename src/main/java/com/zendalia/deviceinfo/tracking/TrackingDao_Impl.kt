/*
 * Implements TrackingDao on a RoomDatabase, holding tracking data in five tables: outbox, motion,
 * samples, sessions and records. Each write runs inside performSuspending as a write transaction.
 * Inserts and upserts go through the adapters built once in init. Other writes run a parameterized
 * UPDATE or DELETE. Each read prepares a SELECT, binds its key, maps columns into row objects by
 * name and closes the statement in finally. Records move from upserted (pending=1), to returned by
 * pending(), to acknowledged or rejected, to deleted by pruneRecords. Motion and sample rows move
 * from inserted, to acknowledged up to a timestamp, to pruned before a cutoff.
 */
package com.zendalia.deviceinfo.tracking

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrackingDao_Impl(
  __db: RoomDatabase,
) : TrackingDao {
  /**
   * Database passed to every performSuspending call. It is assigned once in init and never
   * changed, so all queries share one database.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so a row that hits a uniqueness conflict replaces the stored row
   * instead of failing.
   */
  private val __insertAdapterOfTrackingOutboxRow: EntityInsertAdapter<TrackingOutboxRow>

  /**
   * nullif(?, 0) turns an id of 0 into NULL, which SQLite replaces with a generated key when id is
   * an integer primary key. Any other id is inserted as given, and a conflict aborts the statement
   * with an exception.
   */
  private val __insertAdapterOfTrackingMotionRow: EntityInsertAdapter<TrackingMotionRow>

  /**
   * INSERT OR IGNORE skips a row that violates a constraint without an error. Inserting a sample
   * whose key already exists keeps the first stored copy unchanged.
   */
  private val __insertAdapterOfTrackingSampleRow: EntityInsertAdapter<TrackingSampleRow>

  /**
   * The upsert first tries the plain INSERT below. On a uniqueness conflict it falls back to the
   * UPDATE, which matches rows by scope.
   */
  private val __upsertAdapterOfTrackingSessionRow: EntityUpsertAdapter<TrackingSessionRow>

  /**
   * Same insert-then-update scheme as sessions, but the UPDATE matches on the pair scope and id.
   */
  private val __upsertAdapterOfTrackingRecordRow: EntityUpsertAdapter<TrackingRecordRow>
  init {
    this.__db = __db
    this.__insertAdapterOfTrackingOutboxRow = object : EntityInsertAdapter<TrackingOutboxRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tracking_outbox` (`scope`,`payload`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingOutboxRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.payload)
      }
    }
    this.__insertAdapterOfTrackingMotionRow = object :
        EntityInsertAdapter<TrackingMotionRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `tracking_motion` (`id`,`scope`,`captured`,`payload`,`acknowledged`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingMotionRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.scope)
        statement.bindLong(3, entity.captured)
        statement.bindText(4, entity.payload)
        // Booleans are stored as 1 or 0. The read paths map any non-zero value back to true.
        val _tmp: Int = if (entity.acknowledged) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    this.__insertAdapterOfTrackingSampleRow = object :
        EntityInsertAdapter<TrackingSampleRow>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `tracking_samples` (`id`,`scope`,`captured`,`payload`,`acknowledged`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingSampleRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.scope)
        statement.bindLong(3, entity.captured)
        statement.bindText(4, entity.payload)
        val _tmp: Int = if (entity.acknowledged) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    this.__upsertAdapterOfTrackingSessionRow = EntityUpsertAdapter<TrackingSessionRow>(
        object : EntityInsertAdapter<TrackingSessionRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `tracking_sessions` (`scope`,`identity`,`task`,`device`,`state`,`active`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingSessionRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.identity)
        statement.bindText(3, entity.task)
        statement.bindText(4, entity.device)
        statement.bindText(5, entity.state)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    },
        object : EntityDeleteOrUpdateAdapter<TrackingSessionRow>() {
      // scope appears both in SET and in WHERE, so the matched row keeps the same key value.
      protected override fun createQuery(): String =
          "UPDATE `tracking_sessions` SET `scope` = ?,`identity` = ?,`task` = ?,`device` = ?,`state` = ?,`active` = ? WHERE `scope` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingSessionRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.identity)
        statement.bindText(3, entity.task)
        statement.bindText(4, entity.device)
        statement.bindText(5, entity.state)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The seventh placeholder is the WHERE key. It repeats entity.scope, the same value bound
        // first.
        statement.bindText(7, entity.scope)
      }
    })
    this.__upsertAdapterOfTrackingRecordRow = EntityUpsertAdapter<TrackingRecordRow>(
        object : EntityInsertAdapter<TrackingRecordRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `tracking_records` (`scope`,`id`,`revision`,`payload`,`captured`,`pending`,`rejection`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingRecordRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.id)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.captured)
        val _tmp: Int = if (entity.pending) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // A null rejection binds SQL NULL. pending() only returns rows whose rejection IS NULL.
        val _tmpRejection: String? = entity.rejection
        if (_tmpRejection == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRejection)
        }
      }
    },
        object : EntityDeleteOrUpdateAdapter<TrackingRecordRow>() {
      // revision is overwritten, not compared, so an upsert replaces a stored record whatever
      // revision it had.
      protected override fun createQuery(): String =
          "UPDATE `tracking_records` SET `scope` = ?,`id` = ?,`revision` = ?,`payload` = ?,`captured` = ?,`pending` = ?,`rejection` = ? WHERE `scope` = ? AND `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrackingRecordRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.id)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.captured)
        val _tmp: Int = if (entity.pending) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpRejection: String? = entity.rejection
        if (_tmpRejection == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRejection)
        }
        // Placeholders 8 and 9 are the composite WHERE key, bound after the seven SET values in
        // the same order as the SQL.
        statement.bindText(8, entity.scope)
        statement.bindText(9, entity.id)
      }
    })
  }

  /**
   * Single-row write. Its outcome on a conflict follows the REPLACE policy of the outbox adapter.
   */
  public override suspend fun outbox(row: TrackingOutboxRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTrackingOutboxRow.insert(_connection, row)
  }

  /**
   * The whole list is inserted in one write transaction. If one row aborts on a conflict, the
   * exception propagates and the batch is not committed.
   */
  public override suspend fun motion(values: List<TrackingMotionRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackingMotionRow.insert(_connection, values)
  }

  /**
   * A duplicate sample returns normally without changing anything, because the adapter ignores
   * conflicts.
   */
  public override suspend fun sample(`value`: TrackingSampleRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackingSampleRow.insert(_connection, value)
  }

  /**
   * Inserts the session, or updates the existing row with the same scope.
   */
  public override suspend fun session(`value`: TrackingSessionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfTrackingSessionRow.upsert(_connection, value)
  }

  /**
   * Every row in the list is inserted or updated in one transaction, keyed by scope and id.
   */
  public override suspend fun records(values: List<TrackingRecordRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfTrackingRecordRow.upsert(_connection, values)
  }

  /**
   * Returns null when no outbox row has this scope.
   */
  public override suspend fun outbox(scope: String): TrackingOutboxRow? {
    val _sql: String = "SELECT * FROM tracking_outbox WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // SELECT * gives no fixed column order, so indexes are looked up by name. A missing column
        // throws instead of returning misread data.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: TrackingOutboxRow?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = TrackingOutboxRow(scope = _tmpScope,payload = _tmpPayload)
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
   * Returns all rows for the scope in ascending id order, acknowledged ones included. With no
   * matches the list is empty.
   */
  public override suspend fun motion(scope: String): List<TrackingMotionRow> {
    val _sql: String = "SELECT * FROM tracking_motion WHERE scope=? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfCaptured: Int = getColumnIndexOrThrow(_stmt, "captured")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfAcknowledged: Int = getColumnIndexOrThrow(_stmt, "acknowledged")
        val _result: MutableList<TrackingMotionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackingMotionRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpCaptured: Long
          _tmpCaptured = _stmt.getLong(_columnIndexOfCaptured)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpAcknowledged: Boolean
          val _tmp: Int
          // Reads the stored integer and treats any non-zero value as acknowledged.
          _tmp = _stmt.getLong(_columnIndexOfAcknowledged).toInt()
          _tmpAcknowledged = _tmp != 0
          _item =
              TrackingMotionRow(id = _tmpId,scope = _tmpScope,captured = _tmpCaptured,payload = _tmpPayload,acknowledged = _tmpAcknowledged)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one session by scope. Returns null when none exists, and only the first row is used
   * if several match.
   */
  public override suspend fun session(scope: String): TrackingSessionRow? {
    val _sql: String = "SELECT * FROM tracking_sessions WHERE scope=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfTask: Int = getColumnIndexOrThrow(_stmt, "task")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: TrackingSessionRow?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpTask: String
          _tmpTask = _stmt.getText(_columnIndexOfTask)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result =
              TrackingSessionRow(scope = _tmpScope,identity = _tmpIdentity,task = _tmpTask,device = _tmpDevice,state = _tmpState,active = _tmpActive)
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
   * Returns every session sharing the identity. No ORDER BY is given, so the order is whatever
   * SQLite yields; no match gives an empty list.
   */
  public override suspend fun sessions(identity: String): List<TrackingSessionRow> {
    val _sql: String = "SELECT * FROM tracking_sessions WHERE identity=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, identity)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfTask: Int = getColumnIndexOrThrow(_stmt, "task")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<TrackingSessionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackingSessionRow
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpTask: String
          _tmpTask = _stmt.getText(_columnIndexOfTask)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item =
              TrackingSessionRow(scope = _tmpScope,identity = _tmpIdentity,task = _tmpTask,device = _tmpDevice,state = _tmpState,active = _tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most 100 rows that are pending and not rejected. Later rows appear only once
   * earlier ones are acknowledged or rejected. The STOP tie-break is a text LIKE on the payload:
   * it matches only that exact quoted spelling with no spaces, ignoring ASCII case. For two rows
   * captured at 1000, the STOP one comes first. Order between two non-STOP rows with the same
   * captured value is unspecified.
   */
  public override suspend fun pending(scope: String): List<TrackingRecordRow> {
    // Oldest first; among records captured at the same time, STOP records come first.
    val _sql: String =
        "SELECT * FROM tracking_records WHERE scope=? AND pending=1 AND rejection IS NULL ORDER BY captured, CASE WHEN payload LIKE '%\"kind\":\"STOP\"%' THEN 0 ELSE 1 END LIMIT 100"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCaptured: Int = getColumnIndexOrThrow(_stmt, "captured")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfRejection: Int = getColumnIndexOrThrow(_stmt, "rejection")
        val _result: MutableList<TrackingRecordRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackingRecordRow
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCaptured: Long
          _tmpCaptured = _stmt.getLong(_columnIndexOfCaptured)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpRejection: String?
          if (_stmt.isNull(_columnIndexOfRejection)) {
            _tmpRejection = null
          } else {
            _tmpRejection = _stmt.getText(_columnIndexOfRejection)
          }
          _item =
              TrackingRecordRow(scope = _tmpScope,id = _tmpId,revision = _tmpRevision,payload = _tmpPayload,captured = _tmpCaptured,pending = _tmpPending,rejection = _tmpRejection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts pending rows including rejected ones, with no limit. It can therefore exceed what
   * pending() returns: 3 pending rows with 1 rejected give a count of 3, while pending() returns
   * 2.
   */
  public override suspend fun pendingCount(scope: String): Int {
    val _sql: String = "SELECT count(*) FROM tracking_records WHERE scope=? AND pending=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Int
        // count(*) without GROUP BY always yields one row. The else branch only guards the read.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the count, narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the outbox rows for the scope. It does nothing when none exist.
   */
  public override suspend fun clearOutbox(scope: String): Unit {
    val _sql: String = "DELETE FROM tracking_outbox WHERE scope=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // step() executes the statement. Its result is ignored, so callers learn nothing about how
        // many rows changed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The bound is inclusive: through = 500 marks rows captured at 500 but not at 501. Rows already
   * acknowledged stay at 1.
   */
  public override suspend fun acknowledgeMotion(scope: String, through: Long): Unit {
    val _sql: String = "UPDATE tracking_motion SET acknowledged=1 WHERE scope=? AND captured<=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindLong(_argIndex, through)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The cutoff is exclusive and applies only to acknowledged rows. With before = 500, an
   * acknowledged row at 499 is deleted. A row at 500, or any unacknowledged row, is kept.
   */
  public override suspend fun pruneMotion(before: Long): Unit {
    val _sql: String = "DELETE FROM tracking_motion WHERE acknowledged=1 AND captured<?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears pending and stores reason as the rejection, but only for the exact revision. If the
   * record was upserted with a newer revision in the meantime, no row matches, and the newer
   * revision stays pending for the next pending() call.
   */
  public override suspend fun acknowledge(
    scope: String,
    id: String,
    revision: Long,
    reason: String?,
  ): Unit {
    val _sql: String =
        "UPDATE tracking_records SET pending=0,rejection=? WHERE scope=? AND id=? AND revision=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null reason binds NULL, which clears any rejection written earlier by reject().
        if (reason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, reason)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _argIndex = 4
        _stmt.bindLong(_argIndex, revision)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets rejection but leaves pending at 1. The row then drops out of pending(), still counts in
   * pendingCount(), and is never deleted by pruneRecords. As with acknowledge, a revision mismatch
   * changes nothing.
   */
  public override suspend fun reject(
    scope: String,
    id: String,
    revision: Long,
    reason: String,
  ): Unit {
    val _sql: String = "UPDATE tracking_records SET rejection=? WHERE scope=? AND id=? AND revision=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindText(_argIndex, scope)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _argIndex = 4
        _stmt.bindLong(_argIndex, revision)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same inclusive rule as acknowledgeMotion, applied to samples: captured <= through gets
   * acknowledged = 1.
   */
  public override suspend fun acknowledgeSamples(scope: String, through: Long): Unit {
    val _sql: String = "UPDATE tracking_samples SET acknowledged=1 WHERE scope=? AND captured<=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindLong(_argIndex, through)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only acknowledged samples captured strictly before the cutoff. Unacknowledged samples
   * are kept at any age.
   */
  public override suspend fun pruneSamples(before: Long): Unit {
    val _sql: String = "DELETE FROM tracking_samples WHERE acknowledged=1 AND captured<?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes records that are no longer pending and were captured strictly before the cutoff,
   * whether or not they carry a rejection. Rows still pending, including rejected ones, are kept.
   */
  public override suspend fun pruneRecords(before: Long): Unit {
    val _sql: String = "DELETE FROM tracking_records WHERE pending=0 AND captured<?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns no type converters, because every column is mapped inline as text, a long, or a 1/0
   * boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
