/*
 * Adds the preview compression parameter to http or https URLs whose path ends in jpg, jpeg or
 * png, returning every other string unchanged.
 */
package com.zendalia.deviceinfo.ui

internal fun paymentImagePreviewUrl(imageUrl: String): String {
    if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) return imageUrl
    // Because of this check, a second call on the result returns it as is instead of appending
    // twice.
    if (imageUrl.contains(QINIU_PAYMENT_PREVIEW_TRANSFORMATION, ignoreCase = true)) return imageUrl
    val fragment = imageUrl.indexOf('#')
    val urlPart = if (fragment >= 0) imageUrl.substring(0, fragment) else imageUrl
    val fragmentPart = if (fragment >= 0) imageUrl.substring(fragment) else ""
    val resource = urlPart.substringBefore('?').lowercase()
    if (!resource.endsWith(".jpg") && !resource.endsWith(".jpeg") && !resource.endsWith(".png")) {
        return imageUrl
    }
    // A path ending a.png?v=1#top becomes a.png?v=1&QINIU_PAYMENT_PREVIEW_TRANSFORMATION#top,
    // using & because a query exists and keeping the fragment last.
    return "$urlPart${if (urlPart.contains('?')) '&' else '?'}$QINIU_PAYMENT_PREVIEW_TRANSFORMATION$fragmentPart"
}

private const val QINIU_PAYMENT_PREVIEW_TRANSFORMATION = "imageslim/zlevel/2"
