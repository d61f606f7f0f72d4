/*
 * Action strings accepted by the profile-change branch of respond.
 */
@file:JvmName("CustomerProfileChangeRepositoryKt")

package com.zendalia.deviceinfo.data

const val CUSTOMER_PROFILE_CHANGE_KEEP = "KEEP"

const val CUSTOMER_PROFILE_CHANGE_REVERT = "REVERT"

const val CUSTOMER_PROFILE_CHANGE_DISMISS = "DISMISS"
