/*
 * Requests only the first ledger page of entries, passing 1 to the repository API.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ServicePointEntry
import com.zendalia.deviceinfo.data.network.ServicePointPage

private suspend fun ServicePointActivity.requestLedger(): ServicePointPage<ServicePointEntry> {
        return repository.api.ledger(1)
    }
