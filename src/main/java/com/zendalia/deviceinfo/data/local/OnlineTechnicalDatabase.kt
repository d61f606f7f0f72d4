/*
 * Declares the Room database that holds five entity tables, including online_request_recovery, and
 * exposes one DAO per table through abstract accessors.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Changing any entity's columns requires raising version together with a migration, since Room
 * checks the schema of an existing database when it opens it.
 */
@Database(
    entities = [
        PaymentManifestRecord::class,
        OnlineRequestRecord::class,
        RecoveryAnalysisIntent::class,
        AccountCancellationEntity::class,
        CustomerImageFileCacheEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class OnlineTechnicalDatabase : RoomDatabase() {
    abstract fun paymentManifests(): PaymentManifestDao
    abstract fun requests(): OnlineRequestDao
    abstract fun recoveryAnalyses(): RecoveryAnalysisIntentDao
    abstract fun cancellationReceipts(): OnlineCancellationReceiptDao
    abstract fun images(): CustomerImageFileCacheDao
}
