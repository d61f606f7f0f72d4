/*
 * Declares one package-level integer request-code constant.
 */
package com.zendalia.deviceinfo

const val FUND_TRANSFER_REQUEST_CODE = 4103
