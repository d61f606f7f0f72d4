/*
 * Validates "latitude,longitude" text into a pair of BigDecimal coordinates.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

/** 把“纬度,经度”文本解析为范围内的坐标，格式或范围无效时返回 null。 */
fun parseProfileChangeLocation(value: String): Pair<BigDecimal, BigDecimal>? {
    val parts = value.split(',')
    if (parts.size != 2) return null
    val latitude = parts[0].trim().toBigDecimalOrNull() ?: return null
    val longitude = parts[1].trim().toBigDecimalOrNull() ?: return null
    // Bounds are inclusive and compareTo ignores scale, so "90.00, -180" passes, while "90.1,0" or
    // "1,2,3" returns null.
    return if (latitude.compareTo(BigDecimal("-90")) >= 0 && latitude.compareTo(BigDecimal("90")) <= 0 &&
        longitude.compareTo(BigDecimal("-180")) >= 0 && longitude.compareTo(BigDecimal("180")) <= 0
    ) {
        latitude to longitude
    } else {
        null
    }
}
