/*
 * Wraps any throwable as its cause; the message comes from the cause's toString.
 */
package com.zendalia.deviceinfo.data.network

class ApiNetworkException(cause: Throwable) : Exception(cause)
