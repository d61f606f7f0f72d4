/*
 * One choice of a SlidingSelectionBar: the value it selects and the label it shows.
 */
package com.zendalia.deviceinfo.ui

data class SlidingSelectionOption<T>(
    val value: T,
    val label: String,
)
