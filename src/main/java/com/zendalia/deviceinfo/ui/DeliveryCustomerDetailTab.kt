/*
 * Lists the two tabs of the delivery customer detail view.
 */
package com.zendalia.deviceinfo.ui

private enum class DeliveryCustomerDetailTab { PROFILE, HISTORY }
