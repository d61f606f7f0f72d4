/*
 * Pairs a customer string with a list of DeliveryRepeatRecord entries.
 */
package com.zendalia.deviceinfo.ui

data class DeliveryRepeatReminderModel(
    val customer: String,
    val records: List<DeliveryRepeatRecord>,
)
