/*
 * Verifies the activity's order by calling verifyOrder with true.
 */
package com.zendalia.deviceinfo

private suspend fun ServicePointActivity.cancelOrderVerify() {
        verifyOrder(true)
    }
