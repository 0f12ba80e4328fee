// Stands in for the device's Android keystore, which Robolectric lacks: a provider named
// "AndroidKeyStore" whose keys are real software P-256 pairs made by the JDK and kept in memory.
package device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /**
     * Pairs are kept only in this process's memory and shared by every Store and Generator, while
     * the device keystore keeps keys across app restarts.
     */
    companion object {
        /** The device's stored pairs by alias. */
        val pairs = HashMap<String, KeyPair>()
    }

    /** The certificate that a stored pair's entry gives; it carries the public key. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = TODO()
        override fun verify(key: PublicKey, sigProvider: String) = TODO()
        override fun toString() = "certificate of $key"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) = pairs[alias]?.let {
            KeyStore.PrivateKeyEntry(it.private, arrayOf(PublicKeyCertificate(it.public)))
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String) = TODO()
        override fun engineGetCertificate(alias: String) = TODO()
        override fun engineGetCreationDate(alias: String) = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineAliases() = TODO()
        override fun engineContainsAlias(alias: String) = TODO()
        override fun engineSize() = TODO()
        override fun engineIsKeyEntry(alias: String) = TODO()
        override fun engineIsCertificateEntry(alias: String) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineStore(stream: OutputStream, password: CharArray?) = TODO()
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = TODO()

        /**
         * Only the spec's alias and curve are used, and its authentication and purpose settings
         * are ignored. So the private key signs with no prompt, whereas the device keystore
         * enforces those settings.
         */
        override fun generateKeyPair(): KeyPair {
            // Android names P-256 "p-256", which the JDK doesn't know.
            val curve = (spec.algorithmParameterSpec as ECGenParameterSpec).name
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec(if (curve.equals("p-256", true)) "secp256r1" else curve))
            return generator.generateKeyPair().also { pairs[spec.keystoreAlias] = it }
        }
    }
}
