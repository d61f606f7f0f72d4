/*
 * Suspends on refreshAccess() first, then on loadCurrent(), strictly in that order.
 */
package com.zendalia.deviceinfo

internal suspend fun EmployeeTaskHistoryActivity.onCreateLoadAction() {
                        refreshAccess()
                        loadCurrent()
                    }
