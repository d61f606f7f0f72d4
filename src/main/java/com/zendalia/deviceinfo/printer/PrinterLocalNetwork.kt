/*
 * Pairs an Android Network with a subnet; identity joins the network handle, subnet address and
 * prefix with '|'.
 */
package com.zendalia.deviceinfo.printer

import android.net.Network

data class PrinterLocalNetwork(val network: Network, val subnet: PrinterSubnet) {
    val identity: String get() = "${network.networkHandle}|${subnet.address}|${subnet.prefix}"
}
