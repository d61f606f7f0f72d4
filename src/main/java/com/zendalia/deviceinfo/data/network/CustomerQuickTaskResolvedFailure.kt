/*
 * An Exception subclass that carries only a message string.
 */
package com.zendalia.deviceinfo.data.network

class CustomerQuickTaskResolvedFailure(message: String) : Exception(message)
