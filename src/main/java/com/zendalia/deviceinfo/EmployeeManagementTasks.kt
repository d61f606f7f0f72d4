/*
 * Decides which store tasks an account may see and act on, based on employee access passed in the
 * launching intent. refresh caches management tasks, and combined merges the ones belonging to
 * other staff with the caller's own list.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import com.zendalia.deviceinfo.data.StoreRealtimeRepository
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess

internal class EmployeeManagementTasks(activity: Activity, private val accountId: String) {
    private val access = parseEmployeeAccess(activity.intent.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS"))
    /**
     * With null access, management stays off, so values stays empty and refresh always returns an
     * empty list.
     */
    val enabled = access != null && (access.isOwner || access.has("STORE_MANAGEMENT"))
    private var values = emptyList<StoreTaskData>()
    fun isOwn(task: StoreTaskData) = task.assignedUserId.isBlank() || task.assignedUserId == accountId
    fun canReview(task: StoreTaskData) = enabled && (access?.isOwner == true || !isOwn(task))
    /**
     * Only owners may force-stop, and only another person's task that is still IN_PROGRESS;
     * unassigned tasks count as own.
     */
    fun canForceStop(task: StoreTaskData) = access?.isOwner == true && !isOwn(task) && task.status == "IN_PROGRESS"
    /**
     * Cached tasks that count as own are dropped to avoid duplicates, and the result is ordered
     * newest updatedAt first.
     */
    fun combined(own: List<StoreTaskData>) = if (!enabled) own else (own + values.filterNot(::isOwn)).sortedByDescending { it.updatedAt }
    suspend fun refresh(repository: StoreRealtimeRepository, storeId: String, businessKey: String): List<StoreTaskData> {
        if (enabled) values = repository.loadManagementTasks(storeId, businessKey)
        return values
    }
}
