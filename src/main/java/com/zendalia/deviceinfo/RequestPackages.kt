/*
 * Loads the service point packages from the repository API, passing true.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ServicePointPackage

private suspend fun ServicePointActivity.requestPackages(): List<ServicePointPackage> {
        return repository.api.packages(true)
    }
