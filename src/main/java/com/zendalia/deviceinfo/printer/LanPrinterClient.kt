/*
 * Finds the device's current Wi-Fi or Ethernet IPv4 network, sweeps its subnet for printers and
 * sends print jobs over sockets tied to that network. localNetwork picks the network, scan probes
 * its hosts concurrently through probe, and print and printPayload push bytes through
 * PrinterSocketIO. All blocking socket work runs on the IO dispatcher and can be interrupted.
 * Every operation calls requireCurrent first, so callers must pass a PrinterLocalNetwork that
 * still matches the live network, and must look it up again after the network changes.
 */
package com.zendalia.deviceinfo.printer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

class LanPrinterClient(
    context: Context
) {
    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)!!

    fun localNetwork(): PrinterLocalNetwork? {
        // The sort puts Wi-Fi networks first, so they win over Ethernet when both qualify.
        val networks = connectivity.allNetworks.sortedBy { network ->
            if (connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                0
            } else {
                1
            }
        }
        for (network in networks) {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            // VPN networks are skipped even when they also report a Wi-Fi or Ethernet transport.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                continue
            }
            val address = connectivity.getLinkProperties(network)
                ?.linkAddresses
                ?.firstOrNull { linkAddress ->
                    val host = linkAddress.address
                    // Only non-loopback IPv4 addresses (loopback too when a stand-in printer is set) with a prefix of 1 to 30 are accepted, and
                    // the address text must also pass canonicalIP.
                    host is Inet4Address &&
                        (!host.isLoopbackAddress || LanPrinterProtocol.standIn) &&
                        linkAddress.prefixLength in 1..30 &&
                        LanPrinterProtocol.canonicalIP(host.hostAddress.orEmpty()) != null
                } ?: continue
            return PrinterLocalNetwork(
                network = network,
                subnet = PrinterSubnet(address.address.hostAddress, address.prefixLength)
            )
        }
        // Returns null when no network qualifies.
        return null
    }

    suspend fun scan(
        local: PrinterLocalNetwork,
        progress: (Int, Int) -> Unit
    ): List<LanPrinter> = coroutineScope {
        val hosts = local.subnet.hosts()
        val found = mutableListOf<LanPrinter>()
        var processed = 0
        // Hosts are probed 32 at a time in parallel. If hosts() returns 254 addresses, that makes
        // 8 batches with the last holding 30, and progress reports 32/254 up to 254/254.
        for (batch in hosts.chunked(32)) {
            coroutineContext.ensureActive()
            // Checking before each batch means a network switch during the scan throws, instead of
            // probing the old subnet.
            requireCurrent(local)
            found += batch.map { host ->
                async {
                    try {
                        probe(local, host, timeout = 550)
                    } catch (exception: CancellationException) {
                        // Cancellation is rethrown so the scan stops, rather than counting the
                        // host as having no printer.
                        throw exception
                    } catch (error: PrinterConnectionException) {
                        // An error whose message carries this marker text aborts the whole scan.
                        // Any other connection failure just drops that host.
                        if (error.message?.contains("权限") == true) {
                            throw error
                        } else {
                            null
                        }
                    }
                }
            }.awaitAll().filterNotNull()
            processed += batch.size
            progress(processed, hosts.size)
        }
        requireCurrent(local)
        // Sorting by the numeric address makes the order follow the IPs, not the order in which
        // probes finished.
        found.sortedBy { LanPrinterProtocol.number(it.ip) }
    }

    suspend fun probe(
        local: PrinterLocalNetwork,
        rawIP: String,
        timeout: Int = 1_800
    ): LanPrinter {
        // Invalid address text fails here, before any network lookup.
        val ip = LanPrinterProtocol.canonicalIP(rawIP)
            ?: throw PrinterConnectionException("请输入有效的打印机 IP 地址")
        requireCurrent(local)
        // runInterruptible lets cancellation interrupt the blocking socket call. The network is
        // checked again afterward, so a result gathered across a network change is discarded.
        return runInterruptible(Dispatchers.IO) {
            PrinterSocketIO.probe(ip, timeout = timeout) {
                // Binding each socket to the chosen network sends its traffic there even if the
                // default route differs.
                Socket().also { local.network.bindSocket(it) }
            }
        }.also { requireCurrent(local) }
    }

    suspend fun print(
        local: PrinterLocalNetwork,
        device: LanPrinter,
        content: PrinterPrintContent? = null,
        logo: ByteArray = byteArrayOf(),
        paperWidthMm: Int = 58
    ) {
        requireCurrent(local)
        runInterruptible(Dispatchers.IO) {
            // Sends a test receipt built with a fixed username and the given content, logo and
            // paper width.
            PrinterSocketIO.print(
                ip = device.ip,
                payload = LanPrinterProtocol.testReceipt(
                    platform = "Android",
                    content = content,
                    logo = logo,
                    paperWidthMm = paperWidthMm
                )
            ) {
                Socket().also { local.network.bindSocket(it) }
            }
        }
    }

    suspend fun printPayload(
        local: PrinterLocalNetwork,
        device: LanPrinter,
        payload: ByteArray
    ) {
        requireCurrent(local)
        runInterruptible(Dispatchers.IO) {
            // The payload bytes are sent exactly as the caller built them.
            PrinterSocketIO.print(ip = device.ip, payload = payload) {
                Socket().also { local.network.bindSocket(it) }
            }
        }
    }

    /**
     * Re-runs the full network lookup on each call. It throws when no network qualifies or its
     * identity differs from the one passed in.
     */
    private fun requireCurrent(local: PrinterLocalNetwork) {
        val current = localNetwork()
        if (current?.identity != local.identity) {
            throw PrinterConnectionException("当前网络已变化，请重新扫描或连接")
        }
    }
}
