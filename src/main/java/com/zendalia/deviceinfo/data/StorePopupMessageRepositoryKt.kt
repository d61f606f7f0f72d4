/*
 * Status strings the popup repository accepts as actions and as returned response states.
 */
@file:JvmName("StorePopupMessageRepositoryKt")

package com.zendalia.deviceinfo.data

const val STORE_POPUP_MESSAGE_PENDING = "PENDING"

const val STORE_POPUP_MESSAGE_CANCELLED = "CANCELLED"

const val STORE_POPUP_MESSAGE_CONFIRMED = "CONFIRMED"
