/*
 * Holds a store's province, city and district, each as a code and a name, along with a data
 * version.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates encoding and decoding for this class, and every field is
 * required.
 */
@Serializable
data class StoreRegionSnapshot(
    val provinceCode: String,
    val provinceName: String,
    val cityCode: String,
    val cityName: String,
    val districtCode: String,
    val districtName: String,
    val dataVersion: String,
)
