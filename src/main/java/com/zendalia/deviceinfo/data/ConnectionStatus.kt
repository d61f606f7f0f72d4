/*
 * Three connection states, separating having no network from a service that cannot be reached.
 */
package com.zendalia.deviceinfo.data

enum class ConnectionStatus { ONLINE, NO_NETWORK, SERVICE_UNREACHABLE }
