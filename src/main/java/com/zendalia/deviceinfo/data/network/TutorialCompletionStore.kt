/*
 * Keeps one account's completed tutorial video versions on the device and later sends them to the
 * server. record stores a version, overlay marks an item completed from what is stored, and flush
 * sends each stored entry under a mutex, deleting it once the server echoes it back.
 */
package com.zendalia.deviceinfo.data.network

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TutorialCompletionStore(
    context: Context,
    environment: String,
    private val account: String,
) {
    /**
     * Hex SHA-256 of environment and account, so each pair gets its own preferences file with a
     * 64-character suffix.
     */
    private val name = MessageDigest.getInstance("SHA-256")
        .digest("$environment|$account".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val preferences = context.applicationContext.getSharedPreferences(
        "tutorial_completion_$name",
        Context.MODE_PRIVATE,
    )
    private val mutex = Mutex()

    fun record(item: TutorialItem) {
        // A missing key reads as 0, so any positive version is stored, while an equal or lower one
        // is ignored.
        if (item.videoVersion > preferences.getLong(item.tutorialKey, 0)) {
            preferences.edit().putLong(item.tutorialKey, item.videoVersion).commit()
        }
    }

    fun overlay(item: TutorialItem): TutorialItem {
        val recorded = preferences.getLong(item.tutorialKey, 0)
        // Only a stored version older than the item's is dropped; a newer stored one stays.
        if (recorded > 0 && recorded < item.videoVersion) remove(item.tutorialKey, recorded)
        return item.copy(completed = item.completed || recorded == item.videoVersion)
    }

    suspend fun flush(api: TutorialApi, verify: suspend () -> Unit) {
        mutex.withLock {
            preferences.all.forEach { (key, value) ->
                val version = value as? Long ?: return@forEach
                try {
                    verify()
                    val completion = api.complete(key, version, account)
                    // A mismatch throws IllegalArgumentException, which the generic catch turns
                    // into ending the flush.
                    require(
                        completion.userId == account &&
                            completion.tutorialKey == key &&
                            completion.videoVersion == version &&
                            completion.completed,
                    )
                    remove(key, version)
                } catch (exception: CancellationException) {
                    // Rethrown first so that cancellation is not swallowed by the broader catches
                    // below.
                    throw exception
                } catch (exception: ApiException) {
                    // A changed video drops the stale record; 403/404 skip the entry; anything else stops the flush.
                    if (exception.code == "TUTORIAL_VIDEO_CHANGED") {
                        remove(key, version)
                    } else if (exception.statusCode !in setOf(403, 404)) {
                        return
                    }
                } catch (_: Exception) {
                    return
                }
            }
        }
    }

    private fun remove(key: String, version: Long) {
        // Removes only if the stored value still equals version, so a newer version recorded
        // meanwhile survives.
        if (preferences.getLong(key, 0) == version) {
            preferences.edit().remove(key).commit()
        }
    }
}
