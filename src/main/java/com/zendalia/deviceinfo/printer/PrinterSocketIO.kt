/*
 * Talks to LAN printers over raw TCP. probe connects, sends an identity query and reads a short
 * reply within a fixed window to build a LanPrinter. print streams a prepared payload and then
 * half-closes the connection. Both turn any IOException into a PrinterConnectionException that
 * records whether bytes may already have reached the printer, so a caller can avoid a duplicate
 * print.
 */
package com.zendalia.deviceinfo.printer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

object PrinterSocketIO {
    fun probe(
        ip: String,
        port: Int = LanPrinterProtocol.port,
        timeout: Int = 1800,
        socketFactory: () -> Socket = ::Socket,
    ): LanPrinter =
        try {
            socketFactory().use { socket ->
                socket.connect(InetSocketAddress(LanPrinterProtocol.inetAddress(ip), port), timeout)
                socket.soTimeout = 300
                socket.getOutputStream().write(LanPrinterProtocol.identityQuery)
                val response = ByteArray(128)
                val received = ByteArrayOutputStream()
                // The reply window is 300 ms in total, however many reads it takes. Each read's
                // timeout is recomputed from the time left, so 120 ms left gives soTimeout 120.
                // coerceAtLeast(1) avoids 0, which a Java socket treats as an endless wait.
                val deadline = System.nanoTime() + 300_000_000L
                try {
                    while (
                        received.size() < response.size &&
                        System.nanoTime() < deadline
                    ) {
                        socket.soTimeout =
                            ((deadline - System.nanoTime()) / 1_000_000L)
                                .coerceAtLeast(1L)
                                .toInt()
                        // Reading only the space still free keeps the total at 128 bytes or fewer.
                        // response is reused as scratch space, and only its first n bytes are
                        // copied out.
                        val n = socket.getInputStream().read(
                            response,
                            0,
                            response.size - received.size(),
                        )
                        // A return of -1 means the printer closed the stream.
                        if (n <= 0) break
                        received.write(response, 0, n)
                        // A zero byte ends the identity reply.
                        if ((0 until n).any { response[it] == 0.toByte() }) {
                            break
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    // Keep whatever arrived before the reply window ran out.
                }
                LanPrinter(
                    ip = ip,
                    name = LanPrinterProtocol.deviceName(received.toByteArray()),
                )
            }
        } catch (error: IOException) {
            throw error.asPrinterFailure(sending = false)
        }

    fun print(
        ip: String,
        payload: ByteArray,
        port: Int = LanPrinterProtocol.port,
        socketFactory: () -> Socket = ::Socket,
    ) {
        var sending = false
        try {
            socketFactory().use { socket ->
                socket.connect(InetSocketAddress(LanPrinterProtocol.inetAddress(ip), port), 2_000)
                socket.tcpNoDelay = true
                // This is set only after connect succeeds. A failed connect therefore reports
                // nothing sent, while a failure during write, flush or shutdown reports that bytes
                // may have been sent.
                sending = true
                socket.getOutputStream().write(payload)
                socket.getOutputStream().flush()
                // Half-closing signals the end of the job to the printer before the socket is
                // closed.
                socket.shutdownOutput()
            }
        } catch (error: IOException) {
            throw error.asPrinterFailure(sending = sending)
        }
    }

    private fun IOException.asPrinterFailure(sending: Boolean): PrinterConnectionException {
        // A permission error is detected only by substrings in the exception message.
        val permission = message.orEmpty().contains("EACCES") ||
            message.orEmpty().contains("EPERM") ||
            message.orEmpty().contains("Permission denied", ignoreCase = true)
        // A failure while sending outranks a permission error.
        val text = when {
            sending -> "打印发送未完成，请先检查是否已经出纸，再决定重试"
            permission -> "无法访问局域网，请检查应用网络权限后重试"
            else -> "无法连接打印机，请检查 IP、电源和 Wi-Fi 后重试"
        }
        return PrinterConnectionException(text, uncertain = sending)
    }
}
