/*
 * Function object that passes each StoreTaskData it receives to the receiver's show method.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreTaskData

internal class TaskDetailTitleShowFunction(
private val receiver: DeliveryClosingPageCoordinator,
) : (StoreTaskData) -> Unit {
override fun invoke(taskData: StoreTaskData) {
receiver.show(taskData)
}
}
