/*
 * Exposes the activity's openAppeal as a callable function object through delegation.
 */
package com.zendalia.deviceinfo

private class OpenAppealAction(private val receiver: ServicePointActivity) : () -> Unit by receiver::openAppeal
