/*
 * Declares a private three-second duration, in milliseconds, named for the offline payment
 * warning.
 */
package com.zendalia.deviceinfo.ui

private const val PURCHASE_OFFLINE_PAYMENT_WARNING_DURATION_MS = 3_000L
