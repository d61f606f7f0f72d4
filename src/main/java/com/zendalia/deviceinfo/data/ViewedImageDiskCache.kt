/*
 * Caches fetched image bytes on disk, one file per scope and identity, with both hashed into the
 * path. load returns a valid stored file or calls fetch and stores the result, while the other
 * readers only look. A 32-way striped lock makes concurrent loads of one file run fetch once. A
 * read-write lock lets single-file reads and writes overlap but gives remove and clear exclusive
 * access. A generation counter bumped by clear stops writes from fetches that began before it.
 */
package com.zendalia.deviceinfo.data

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

class ViewedImageDiskCache(
    private val root: File,
    private val now: () -> Long = System::currentTimeMillis,
    private val onWriteFailure: (Throwable) -> Unit = {},
) {
    // The stripe is chosen from the target file name, so unrelated keys seldom wait on each other.
    private val locks = Array(32) { ReentrantLock() }
    private val filesLock = ReentrantReadWriteLock()
    private val generation = AtomicLong()

    fun load(
        scope: String,
        identity: String,
        expectedGeneration: Long? = null,
        fetch: () -> ByteArray?,
    ): ByteArray? {
        val target = target(scope, identity)
        // Masking the sign bit keeps the index in 0..31 even for negative hash codes.
        locks[(target.name.hashCode() and Int.MAX_VALUE) % locks.size].withLock {
            // A caller that waited on the stripe finds the first caller's file here and skips
            // fetch.
            filesLock.read { read(target) }?.let { return it }
            // A token taken earlier from generationToken also covers a clear that happens before
            // this load starts.
            val loadGeneration = expectedGeneration ?: generation.get()
            val bytes = fetch() ?: return null
            // Empty results and results over 15 MiB are returned as null and never stored.
            if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return null
            // Example: generation is 3 when fetch starts and clear makes it 4, so nothing is
            // written but the bytes are still returned; a failed write is reported and never lost
            // to the caller.
            runCatching {
                filesLock.read {
                    // Skip the write if the cache was cleared while fetching.
                    if (generation.get() == loadGeneration) write(target, bytes)
                }
            }.onFailure {
                System.err.println("Image cache write failed: ${it.javaClass.simpleName}")
                onWriteFailure(it)
            }
            return bytes
        }
    }

    fun generationToken(): Long = generation.get()

    fun contains(scope: String, identity: String): Boolean = filesLock.read {
        read(target(scope, identity)) != null
    }

    fun cached(scope: String, identity: String): ByteArray? = filesLock.read {
        read(target(scope, identity))
    }

    fun matchingContent(
        scope: String,
        bodySize: Long,
        matches: (ByteArray) -> Boolean,
    ): ByteArray? = filesLock.read {
        val directory = target(scope, "").parentFile ?: return@read null
        val directoryPath = directory.canonicalPath + File.separator
        (directory.listFiles() ?: emptyArray())
            .asSequence()
            .filter {
                // A 1000-byte body gives a 1040-byte file, so the size test avoids reading other
                // files, and the path test keeps only files that resolve inside this directory.
                it.isFile && it.extension == "image" &&
                    it.length() == bodySize + HEADER_BYTES &&
                    it.canonicalPath.startsWith(directoryPath)
            }
            .mapNotNull(::read)
            .firstOrNull(matches)
    }

    fun remove(scope: String, identity: String) = filesLock.write {
        val target = target(scope, identity)
        if (target.exists() && !target.delete()) error("损坏收款码缓存无法清理")
    }

    fun sizeBytes(): Long = filesLock.read {
        imageFiles().sumOf { it.length() }
    }

    fun clear() = filesLock.write {
        // It is bumped before deleting, so an in-flight load sees the change once it gets the read
        // lock.
        generation.incrementAndGet()
        imageFiles().forEach { file ->
            if (!file.delete() && file.exists()) error("图片缓存清理失败")
        }
    }

    private fun imageFiles(): List<File> = root.canonicalPath
        .let { rootPath -> rootPath + File.separator }
        .let { rootPath ->
            (root.listFiles() ?: emptyArray())
                .filter { it.isDirectory && it.canonicalPath.startsWith(rootPath) }
                .flatMap {
                    (it.listFiles() ?: emptyArray()).filter { file ->
                        file.isFile && file.extension == "image" && file.canonicalPath.startsWith(rootPath)
                    }
                }
        }

    // Each part becomes 64 hex characters, so any string yields a fixed-length name without
    // separators.
    private fun target(scope: String, identity: String): File {
        val scopeHash = scope.toByteArray().hash().hex()
        val identityHash = identity.toByteArray().hash().hex()
        return File(root, "$scopeHash/$identityHash.image")
    }

    // File layout: magic, body length, SHA-256 of the body, body.
    private fun read(target: File): ByteArray? {
        if (!target.isFile) return null
        // Any mismatch or I/O error becomes null, so load treats a damaged file as a miss and
        // overwrites it.
        return runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(target))).use { input ->
                require(input.readInt() == MAGIC)
                val length = input.readInt()
                require(length in 1..MAX_IMAGE_BYTES)
                require(target.length() == HEADER_BYTES + length.toLong())
                val expected = ByteArray(32).also(input::readFully)
                val bytes = ByteArray(length).also(input::readFully)
                require(MessageDigest.isEqual(expected, bytes.hash()))
                target.setLastModified(now())
                bytes
            }
        }.getOrNull()
    }

    private fun write(target: File, bytes: ByteArray) {
        val temp = File(target.parentFile, ".${target.name}.${UUID.randomUUID()}.part")
        try {
            check(target.parentFile?.let { it.isDirectory || it.mkdirs() } == true)
            FileOutputStream(temp).use { output ->
                DataOutputStream(output).also { data ->
                    data.writeInt(MAGIC)
                    data.writeInt(bytes.size)
                    data.write(bytes.hash())
                    data.write(bytes)
                    data.flush()
                    // Syncing before the atomic move leaves the target holding either the old file
                    // or a complete new one.
                    output.fd.sync()
                }
            }
            Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            target.setLastModified(now())
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // file.
            temp.delete()
        }
    }

    private fun ByteArray.hash(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private companion object {
        const val MAX_IMAGE_BYTES = 15 * 1024 * 1024
        const val MAGIC = 0x45474931
        /**
         * Magic (4), length (4) and digest (32).
         */
        const val HEADER_BYTES = 40
    }
}
