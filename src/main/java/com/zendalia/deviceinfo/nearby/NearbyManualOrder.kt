/*
 * Keeps a manual ordering of Nearby tasks per user, store and trip, saved as JSON in shared
 * preferences. bind selects the trip and loads its saved order, protected keys and pin tokens.
 * baseline reapplies that order to the server list. move swaps two adjacent NORMAL tasks, saves
 * the new order and marks both tasks as protected.
 */
package com.zendalia.deviceinfo.nearby

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/** Per user and store manual ordering of Nearby tasks kept in preferences; each swap protects both swapped tasks. */
class NearbyManualOrder(context: Context, user: String, store: String) {
    private val preferences: SharedPreferences = context.getSharedPreferences("purchase_trip_manual_order", Context.MODE_PRIVATE)
    private val prefix = "$user:$store:"
    private var scope = ""
    private var bound = false
    private var order = emptyList<String>()
    private var protectedKeys = emptySet<String>()
    private var pins = emptyMap<String, String>()

    fun bind(trip: String) {
        // An empty trip yields an empty scope, so move refuses every swap until a non-empty trip
        // is bound.
        val next = if (trip.isEmpty()) "" else prefix + trip
        if (scope == next && bound) return
        bound = true
        scope = next
        order = emptyList(); protectedKeys = emptySet(); pins = emptyMap()
        // Drop stored orders of other trips for the same user and store.
        preferences.edit { preferences.all.keys.filter { it.startsWith(prefix) && it != next }.forEach { remove(it) } }
        if (next.isEmpty()) return

        // If the stored JSON cannot be read, the stored entry is removed and the fields keep the
        // empty values they were reset to above.
        runCatching {
            val value = JSONObject(preferences.getString(next, "{}")!!)
            order = value.optJSONArray("order").strings()
            protectedKeys = value.optJSONArray("protected").strings().toSet()
            value.optJSONObject("pins")?.let { root ->
                pins = root.keys().asSequence().associateWith { root.getString(it) }
            }
        }.onFailure { preferences.edit { remove(next) } }
    }

    fun baseline(server: List<NearbyTask>): List<NearbyTask> {
        val ranks = order.withIndex().associate { it.value to it.index }
        // Unfixed tasks follow their saved rank, with tasks missing from the saved order placed
        // last and ties broken by baselineOrder; with order [b, a], server [a, b, c] becomes b, a,
        // c.
        val locally = server.filterNot(::fixed).sortedWith(compareBy<NearbyTask>({ ranks[it.taskKey] ?: Int.MAX_VALUE }).thenBy { it.baselineOrder })
        val iterator = locally.iterator()
        return server.map { task ->
            val item = if (fixed(task)) task else iterator.next()
            item.copy(protected = item.protected || item.taskKey in protectedKeys)
        }
    }

    fun move(server: List<NearbyTask>, key: String, direction: Int): Boolean {
        if (scope.isEmpty()) return false
        val rows = baseline(server).toMutableList()
        val index = rows.indexOfFirst { it.taskKey == key }
        val target = index + direction
        if (index < 0 || target !in rows.indices || rows[index].priority != "NORMAL" || rows[target].priority != "NORMAL") return false
        val changed = setOf(rows[index].taskKey, rows[target].taskKey)
        Collections.swap(rows, index, target)
        order = rows.map { it.taskKey }
        protectedKeys = protectedKeys + changed
        pins = server.associate { it.taskKey to it.pinToken }
        preferences.edit { putString(scope, JSONObject().put("order", JSONArray(order)).put("protected", JSONArray(protectedKeys.toList())).put("pins", JSONObject(pins)).toString()) }
        return true
    }

    /**
     * Because && binds tighter than ||, a NORMAL task is fixed only when it is protected and its
     * pin token no longer matches the one saved by move.
     */
    private fun fixed(task: NearbyTask) = task.priority != "NORMAL" || task.protected && pins[task.taskKey] != task.pinToken

    private fun JSONArray?.strings() = this?.let { array -> List(array.length(), array::getString) }.orEmpty()
}
