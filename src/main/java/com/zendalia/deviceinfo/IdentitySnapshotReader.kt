/*
 * Returns the in-memory business state's identity snapshot as a pair of strings.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.MemoryBusinessState

internal class IdentitySnapshotReader(
    private val state: MemoryBusinessState
) {
    operator fun invoke(): Pair<String, String> = state.identitySnapshot()
}
