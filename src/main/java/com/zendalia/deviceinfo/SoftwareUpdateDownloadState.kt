/*
 * Saves a single pending update download (id, URL and an offered flag) in private
 * SharedPreferences, so it outlives the process. track replaces any earlier record and resets
 * offered, claim sets offered at most once per record, and clear removes the record only if the id
 * still matches. Every write uses a synchronous commit under a lock in the companion object, which
 * all instances share.
 */
package com.zendalia.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

internal class SoftwareUpdateDownloadState(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("software_update_download", Context.MODE_PRIVATE)

    fun load(): PendingSoftwareUpdate? {
        val id = preferences.getLong(KEY_ID, -1L)
        val url = preferences.getString(KEY_URL, null)
        // A record exists only when a URL is stored and the id is positive; a missing id reads as
        // -1 and yields null.
        return if (url == null) null else id.takeIf { it > 0L }?.let {
            PendingSoftwareUpdate(
                id,
                url,
                preferences.getBoolean(KEY_OFFERED, false)
            )
        }
    }

    @SuppressLint("ApplySharedPref")
    fun track(id: Long, url: String) {
        synchronized(lock) {
            // check throws IllegalStateException if commit fails to write, so a tracked id is
            // never silently lost.
            check(
                preferences.edit()
                    .putLong(KEY_ID, id)
                    .putString(KEY_URL, url)
                    .putBoolean(KEY_OFFERED, false)
                    .commit()
            )
        }
    }

    @SuppressLint("ApplySharedPref")
    fun claim(id: Long): Boolean {
        synchronized(lock) {
            val pending = load() ?: return false
            // Short-circuit evaluation writes only when the id matches and the record has not been
            // offered yet, so only the first claim for a download returns true.
            return pending.id == id &&
                !pending.offered &&
                preferences.edit().putBoolean(KEY_OFFERED, true).commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    fun clear(id: Long) {
        synchronized(lock) {
            // The id guard stops a stale id from wiping a newer download that track stored later.
            if (load()?.id == id) {
                check(preferences.edit().clear().commit())
            }
        }
    }

    companion object {
        private val lock = Any()

        private const val KEY_ID = "id"
        private const val KEY_URL = "url"
        private const val KEY_OFFERED = "offered"
    }
}
