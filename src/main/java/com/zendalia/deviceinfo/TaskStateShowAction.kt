/*
 * Wraps the closing page coordinator's show call as a function value that takes a store task.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreTaskData

private class TaskStateShowAction(
    private val coordinator: DeliveryClosingPageCoordinator
) : (StoreTaskData) -> Unit {
    override fun invoke(task: StoreTaskData) {
        coordinator.show(task)
    }
}
