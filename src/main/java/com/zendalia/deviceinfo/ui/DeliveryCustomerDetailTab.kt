/*
 * Lists the two tabs of the delivery customer detail view.
 */
package com.zendalia.deviceinfo.ui

internal enum class DeliveryCustomerDetailTab { PROFILE, HISTORY }
