/*
 * Request codes that the main activity uses for activity results.
 */
package com.zendalia.deviceinfo

internal object MainActivityRequestCodes {
    const val IMAGE_PICK = 4102
    const val FUND_TRANSFER = 4103
    const val CAMERA_CAPTURE = 4104
    const val INFORMATION_TEMPLATES = 4105
}
