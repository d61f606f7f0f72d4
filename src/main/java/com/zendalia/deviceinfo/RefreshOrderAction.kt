/*
 * Exposes the activity's refreshOrder as a callable function object through delegation.
 */
package com.zendalia.deviceinfo

private class RefreshOrderAction(private val receiver: ServicePointActivity) : () -> Unit by receiver::refreshOrder
