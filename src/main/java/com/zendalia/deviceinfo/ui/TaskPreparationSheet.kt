package com.zendalia.deviceinfo.ui

fun shouldShowTaskPreparationEmptyBoxes(
    taskType: String,
    adjustmentMode: Boolean
): Boolean = taskType == "PURCHASE" || adjustmentMode

fun shouldUseAdaptiveTaskPreparationHeight(
    taskType: String,
    adjustmentMode: Boolean
): Boolean = taskType == "PURCHASE" || !adjustmentMode
