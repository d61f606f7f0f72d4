/*
 * Supplies Room with the insert SQL for recovery_analysis_intent and binds the entity's scope and
 * payload, in that order, to the two placeholders.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RecoveryAnalysisIntentInsertAdapter : EntityInsertAdapter<RecoveryAnalysisIntent>() {
    protected override fun createQuery(): String =
        "INSERT INTO `recovery_analysis_intent` (`scope`,`payload`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RecoveryAnalysisIntent) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.payload)
    }
}
