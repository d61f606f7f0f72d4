/*
 * Declares three named outcomes, REMIND, OPEN and STALE, for delivery opening decisions.
 */
package com.zendalia.deviceinfo

enum class DeliveryOpeningDecision {
    REMIND,
    OPEN,
    STALE
}
