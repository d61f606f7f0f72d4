/*
 * Stand-in for a LAN receipt printer, for tests and local runs; not part of the app. A TCP listener on
 * 127.0.0.1 (random port unless given) that takes print jobs the way the app's printer client sends them
 * (raw ESC/POS bytes, the job ending when the app half-closes the connection) and keeps every job's bytes,
 * so a test can read what was printed. It answers the one question the app asks a printer: the model-name
 * query GS I 67, with "_", the model name and a NUL.
 */
package com.zendalia.deviceinfo.stub

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import kotlin.concurrent.thread

class StubPrinter(private val modelName: String = "POS-80") {
    private val server = ServerSocket()
    private val received = mutableListOf<ByteArray>()

    val port: Int get() = server.localPort

    /** Every job received so far, in order, as the bytes that arrived. */
    val jobs: List<ByteArray> get() = synchronized(received) { received.toList() }

    /** Waits until [count] jobs have arrived (a job is kept once the app has closed its connection). */
    fun awaitJobs(count: Int, timeoutMillis: Long = 5_000): List<ByteArray> {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (jobs.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return jobs
    }

    /** A job's text as the printer reads it (GBK), control bytes included. */
    fun text(job: ByteArray): String = String(job, Charset.forName("GBK"))

    fun start(port: Int = 0): StubPrinter {
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        thread(isDaemon = true, name = "stub-printer") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
        return this
    }

    fun shutdown() = server.close()

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val job = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = runCatching { input.read(buffer) }.getOrDefault(-1)
            if (n < 0) break
            job.write(buffer, 0, n)
            if (job.size() == IDENTITY_QUERY.size && job.toByteArray().contentEquals(IDENTITY_QUERY)) {
                socket.getOutputStream().apply { write("_$modelName".toByteArray(Charsets.US_ASCII) + 0); flush() }
                job.reset()
            }
        }
        if (job.size() > 0) synchronized(received) { received += job.toByteArray() }
    }

    private companion object {
        val IDENTITY_QUERY = byteArrayOf(0x1d, 0x49, 0x43)
    }
}
