/*
 * Room queries over the local tracking store, almost all filtered by a scope or user string.
 * Pending motion and record rows are read oldest first in batches of 500. Motion and sample rows
 * are marked acknowledged through a captured time, and records are settled by id and revision.
 * Prune queries delete rows by age whatever their acknowledged state.
 */
package com.zendalia.deviceinfo.tracking

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TrackingDao {
    /**
     * Returns the first matching row, or null when the scope has none.
     */
    @Query("SELECT * FROM tracking_session WHERE scope = :scope LIMIT 1")
    suspend fun session(scope: String): TrackingSessionRow?

    @Query("SELECT * FROM tracking_session WHERE userId = :identity OR username = :identity LIMIT 1")
    suspend fun sessions(identity: String): List<TrackingSessionRow>

    /**
     * REPLACE overwrites any stored row with the same primary key, so only the latest write
     * survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun session(value: TrackingSessionRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun sample(value: TrackingSampleRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun motion(values: List<TrackingMotionRow>)

    /**
     * Acknowledging through the last row's captured time marks this batch and any other row of
     * that scope sharing that time.
     */
    @Query("SELECT * FROM tracking_motion WHERE scope = :scope AND acknowledged = 0 ORDER BY captured LIMIT 500")
    suspend fun motion(scope: String): List<TrackingMotionRow>

    @Query("UPDATE tracking_motion SET acknowledged = 1 WHERE scope = :scope AND captured <= :through")
    suspend fun acknowledgeMotion(scope: String, through: Long)

    @Query("DELETE FROM tracking_motion WHERE captured < :before")
    suspend fun pruneMotion(before: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun records(values: List<TrackingRecordRow>)

    @Query("SELECT * FROM tracking_record WHERE userId = :scope AND acknowledged = 0 ORDER BY captured LIMIT 500")
    suspend fun pending(scope: String): List<TrackingRecordRow>

    /**
     * Matches when the stored revision is at most the given one, so a row edited to revision 5 is
     * left alone by an acknowledgement of revision 4.
     */
    @Query("UPDATE tracking_record SET status = 'acknowledged', localCompletedAt = :reason, lastError = null WHERE userId = :scope AND id = :id AND revision <= :revision AND acknowledged = 0")
    suspend fun acknowledge(scope: String, id: String, revision: Long, reason: String?)

    /**
     * Needs an exact revision match and stores the reason both in localCompletedAt and lastError.
     */
    @Query("UPDATE tracking_record SET status = 'rejected', localCompletedAt = :reason, lastError = :reason WHERE userId = :scope AND id = :id AND revision = :revision AND acknowledged = 0")
    suspend fun reject(scope: String, id: String, revision: Long, reason: String)

    @Query("UPDATE tracking_sample SET acknowledged = 1 WHERE userId = :scope AND captured <= :through")
    suspend fun acknowledgeSamples(scope: String, through: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun outbox(row: TrackingOutboxRow)

    /**
     * There is at most one payload per scope, since scope is the table's primary key and insert
     * replaces it.
     */
    @Query("SELECT * FROM tracking_outbox WHERE scope = :scope LIMIT 1")
    suspend fun outbox(scope: String): TrackingOutboxRow?

    @Query("SELECT COUNT(*) FROM tracking_record WHERE userId = :scope AND acknowledged = 0")
    suspend fun pendingCount(scope: String): Int

    @Query("DELETE FROM tracking_sample WHERE captured < :before")
    suspend fun pruneSamples(before: Long)

    /**
     * Also deletes records with an empty customerId or operation, whatever their age.
     */
    @Query("DELETE FROM tracking_record WHERE observed < :before OR customerId = '' OR operation = ''")
    suspend fun pruneRecords(before: Long)

    @Query("DELETE FROM tracking_outbox WHERE scope = :scope")
    suspend fun clearOutbox(scope: String)
}
