/*
 * Names the step where a location update failed, so its message can be chosen.
 */
package com.zendalia.deviceinfo

enum class CustomerLocationStage {
    CHECK_TASK,
    CAPTURE,
    PREPARE_SAVE,
    SAVE
}
