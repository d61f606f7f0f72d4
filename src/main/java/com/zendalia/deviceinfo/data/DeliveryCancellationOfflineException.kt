/*
 * Thrown when a delivery cannot be cancelled because the network is unavailable.
 */
package com.zendalia.deviceinfo.data

class DeliveryCancellationOfflineException : Exception("网络不可用，暂不能取消送货")
