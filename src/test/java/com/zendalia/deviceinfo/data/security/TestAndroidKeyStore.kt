/*
 * Registers a JCA provider named AndroidKeyStore that serves a KeyStore and an AES KeyGenerator
 * backed by one shared map of alias to SecretKey. Generator takes the alias and key size from a
 * KeyGenParameterSpec, creates the key with SunJCE, and files it under that alias. Store answers
 * lookups, deletes and enumeration from that same map. install must run before code asks for these
 * services. Keys outlive individual KeyStore objects, so a second token store built later in the
 * same test finds the key the first one made.
 */
package com.zendalia.deviceinfo.data.security

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test helper: Robolectric has no Android Keystore, so this provider stands in for
 * "AndroidKeyStore" with software AES keys kept for the life of the test JVM, as the device keeps
 * them across app starts.
 */
object TestAndroidKeyStore {
    /**
     * Nothing is written to disk; engineLoad and engineStore do nothing, and the map lives only as
     * long as this class.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /** Each Robolectric sandbox loads its own copy of this class: the provider of the last one wins. */
    fun install() {
        // If the registered provider was loaded by this class's own loader, this sandbox already
        // installed it; otherwise any other provider under that name is removed and this one is
        // put first.
        if (Security.getProvider("AndroidKeyStore")?.javaClass?.classLoader == javaClass.classLoader) return
        Security.removeProvider("AndroidKeyStore")
        Security.insertProviderAt(KeystoreProvider(), 1)
    }

    private class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "test keystore") {
        init {
            // JCA creates these classes by name through reflection, which is why Store and
            // Generator are public with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Only secret keys are stored; any other key type fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        /**
         * 256 bits applies when init supplies neither a spec nor a size.
         */
        private var size = 256
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter type fails the cast.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            size = spec.keySize
        }
        /**
         * A size-only init sets no alias, so the key it generates is not stored.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        /**
         * SunJCE is named because this provider sits first and also serves AES, so an unnamed
         * lookup would return this Generator again.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
                .also { key -> alias?.let { keys[it] = key } }
    }
}
