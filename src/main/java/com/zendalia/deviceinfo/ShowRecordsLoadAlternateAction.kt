/*
 * A suspending shortcut that only delegates to the activity's loadCurrent().
 */
package com.zendalia.deviceinfo

internal suspend fun EmployeeTaskHistoryActivity.showRecordsLoadAlternateAction() = loadCurrent()
