/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. SessionManager
 * (data/local/SessionManager.kt) encrypts the session token with an AES key it keeps there: it calls
 * KeyStore.getInstance("AndroidKeyStore").load(null), getKey(alias, null), and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore").init(KeyGenParameterSpec).generateKey(), then
 * uses the key with Cipher "AES/GCM/NoPadding", which the JDK's own provider serves for the plain
 * SecretKeySpec kept here. Keys live in memory for the life of the JVM, shared by every KeyStore
 * instance, as the real store is shared by the whole app.
 */
package stubserver

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class SoftwareAndroidKeyStore : Provider(NAME, "1.0", "In-memory stand-in for Android's keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    private class Entry(val key: SecretKey, val created: Date)

    /** The KeyStore: secret-key entries only, no certificates, nothing written out. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$NAME loads only with a null stream" }
        }

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME cannot be stored")

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        /** Like the real store, a secret key is handed out without a protection parameter. */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.SecretKeyEntry(it.key) }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "$NAME keeps secret keys only" }
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("$NAME does not import encoded keys")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("$NAME keeps secret keys only")

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created?.let { Date(it.time) }
    }

    /**
     * KeyGenerator "AES": needs an android.security.keystore.KeyGenParameterSpec, as on Android, and
     * stores the new key under its keystoreAlias (replacing any key there) with its keySize, 256 bits
     * when unset. The spec is read through its getters by name, not by type: the provider is JVM-wide,
     * while Robolectric loads the Android classes anew in each sandbox's class loader.
     */
    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null || params.javaClass.name != SPEC_CLASS) {
                throw InvalidAlgorithmParameterException("$NAME needs a KeyGenParameterSpec")
            }
            val alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw InvalidAlgorithmParameterException("Unsupported AES key size: $size")
            }
            this.alias = alias
            bits = if (size == -1) 256 else size
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("$NAME needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("Not initialized")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[alias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val SPEC_CLASS = "android.security.keystore.KeyGenParameterSpec"

        private val entries = ConcurrentHashMap<String, Entry>()

        /** Adds the provider unless one named "AndroidKeyStore" is already installed. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(SoftwareAndroidKeyStore())
        }
    }
}
