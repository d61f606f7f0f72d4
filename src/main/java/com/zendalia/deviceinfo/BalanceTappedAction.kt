/*
 * Exposes the activity's balanceTapped as a callable function object through delegation.
 */
package com.zendalia.deviceinfo

private class BalanceTappedAction(private val receiver: ServicePointActivity) : () -> Unit by receiver::balanceTapped
