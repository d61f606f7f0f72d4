/*
 * Supplies Room with an update that rewrites the recovery_analysis_intent row keyed by the
 * entity's scope.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class RecoveryAnalysisIntentUpdateAdapter : EntityDeleteOrUpdateAdapter<RecoveryAnalysisIntent>() {
    protected override fun createQuery(): String =
        "UPDATE `recovery_analysis_intent` SET `scope` = ?,`payload` = ? WHERE `scope` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RecoveryAnalysisIntent) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.payload)
        // The third placeholder is the WHERE key, so scope is bound again and the row's scope
        // value stays the same.
        statement.bindText(3, entity.scope)
    }
}
