/*
 * Fetches the service point account for the given account and store scopes through the repository.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ServicePointAccount

private suspend fun ServicePointActivity.requestBalance(scopeAccount: String, scopeStore: String): ServicePointAccount {
        return repository.account(scopeAccount, scopeStore)
    }
