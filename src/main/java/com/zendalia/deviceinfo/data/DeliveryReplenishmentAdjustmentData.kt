/*
 * Records one replenishment of a task with its preparation before and after and when it was made.
 */
package com.zendalia.deviceinfo.data

import java.time.Instant

data class DeliveryReplenishmentAdjustmentData(
    val id: String,
    val taskKey: String,
    val before: TaskPreparationInput,
    val after: TaskPreparationInput,
    val createdAt: Instant,
)
