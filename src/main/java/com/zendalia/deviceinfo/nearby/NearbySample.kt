/*
 * One location fix: degrees, an accuracy, and a millisecond timestamp.
 */
package com.zendalia.deviceinfo.nearby

data class NearbySample(val latitude: Double, val longitude: Double, val accuracy: Double, val at: Long)
