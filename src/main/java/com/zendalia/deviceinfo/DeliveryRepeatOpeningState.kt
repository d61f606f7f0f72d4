/*
 * Tracks one delivery opening at a time as a ticket that moves from reading, to awaiting the
 * reminder choice, to open. Replies for a ticket that is no longer active are rejected. The
 * controller calls begin, then accept for each reply, continueDelivery after the reminder, and
 * finish or cancel to release the ticket.
 */
package com.zendalia.deviceinfo

internal class DeliveryRepeatOpeningState {
    private var generation = 0
    private var active: DeliveryOpeningTicket? = null
    private var reading = false
    private var awaiting = false

    /**
     * Generations only grow: begin gives 1, cancel moves the counter to 2, and the next begin
     * gives 3, so an older ticket never equals the active one.
     */
    fun begin(taskKey: String, runtimeKey: String): DeliveryOpeningTicket? {
        if (active != null) return null
        val ticket = DeliveryOpeningTicket(
            generation = ++generation,
            taskKey = taskKey,
            runtimeKey = runtimeKey,
        )
        active = ticket
        reading = true
        return ticket
    }

    fun accept(
        ticket: DeliveryOpeningTicket,
        taskKey: String,
        runtimeKey: String,
        previousCount: Int,
    ): DeliveryOpeningDecision {
        // reading is cleared before the key check, so a second reply for the same ticket gets
        // STALE.
        if (active != ticket || !reading) return DeliveryOpeningDecision.STALE
        reading = false
        if (
            ticket.taskKey != taskKey ||
            ticket.runtimeKey != runtimeKey
        ) {
            cancel()
            return DeliveryOpeningDecision.STALE
        }
        // Earlier deliveries trigger a reminder once; a continued ticket opens directly.
        return if (ticket.continued || previousCount <= 0) {
            active = null
            DeliveryOpeningDecision.OPEN
        } else {
            // The ticket stays active until continueDelivery or cancel.
            awaiting = true
            DeliveryOpeningDecision.REMIND
        }
    }

    fun continueDelivery(): DeliveryOpeningTicket? {
        val current = active ?: return null
        if (!awaiting) return null
        awaiting = false
        reading = true
        return current.copy(continued = true).also { active = it }
    }

    fun finish(ticket: DeliveryOpeningTicket) {
        if (active == ticket && reading) cancel()
    }

    fun cancel() {
        generation += 1
        active = null
        awaiting = false
        reading = false
    }
}
