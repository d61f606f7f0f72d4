/*
 * Holds three fixed size presets for the authentication header, each giving the header height,
 * brand mark and image sizes, text sizes, vertical padding and gaps. Every value shrinks from
 * NORMAL through COMPACT to MINIMAL.
 */
package com.zendalia.deviceinfo.ui

internal enum class AuthHeaderMetrics(
    val heightDp: Int,
    val brandMarkSizeDp: Int,
    val brandImageSizeDp: Int,
    val titleSizeSp: Float,
    val descriptionSizeSp: Float,
    val verticalPaddingDp: Int,
    val titleTopMarginDp: Int,
    val descriptionTopMarginDp: Int,
) {
    /**
     * The image is always smaller than its circular mark, leaving a band of (66 − 58) / 2 = 4 on
     * each side in this preset.
     */
    NORMAL(
        heightDp = 210,
        brandMarkSizeDp = 66,
        brandImageSizeDp = 58,
        titleSizeSp = 26f,
        descriptionSizeSp = 14f,
        verticalPaddingDp = 14,
        titleTopMarginDp = 10,
        descriptionTopMarginDp = 5,
    ),
    COMPACT(
        heightDp = 172,
        brandMarkSizeDp = 52,
        brandImageSizeDp = 46,
        titleSizeSp = 23f,
        descriptionSizeSp = 13f,
        verticalPaddingDp = 8,
        titleTopMarginDp = 7,
        descriptionTopMarginDp = 3,
    ),
    MINIMAL(
        heightDp = 148,
        brandMarkSizeDp = 44,
        brandImageSizeDp = 38,
        titleSizeSp = 21f,
        descriptionSizeSp = 12f,
        verticalPaddingDp = 5,
        titleTopMarginDp = 5,
        descriptionTopMarginDp = 2,
    ),
}
