/*
 * Keeps one P-256 signing key in the Android Keystore and exposes it to JavaScript as the Expo
 * module "Keys", with async calls to create, read, delete and sign with it. Every call reaches the
 * key through one alias, so generateKeyPair must run before getPublicKey returns a value or sign
 * can succeed. The key needs user authentication for each use. sign therefore binds a Signature to
 * the private key, shows a BiometricPrompt on the UI thread, and finishes signing in the success
 * callback, which settles the JavaScript promise. Public keys and signatures are returned as
 * single-line Base64.
 */
package expo.modules.keys

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class KeysModule : Module() {
    /**
     * Generation, lookup, deletion and signing all use this alias, so the module manages at most
     * one key pair.
     */
    private val KEY_ALIAS = "WELROTEC_PRIVATE_KEY"

    override fun definition() = ModuleDefinition {
        Name("Keys")

        AsyncFunction("getPublicKey") {
            return@AsyncFunction getPublicKey()
        }

        AsyncFunction("removeKey") {
            return@AsyncFunction removeKey()
        }

        AsyncFunction("generateKeyPair") {
            return@AsyncFunction generateKeyPair()
        }

        // Takes the Promise explicitly because the result arrives later from a biometric callback.
        // The other functions resolve with their return value.
        AsyncFunction("sign") { message: String, promise: Promise ->
            sign(message, promise)
        }

    }

    private fun getContext(): Context {
        // requireNotNull throws IllegalArgumentException when no React context is attached.
        return requireNotNull(appContext.reactContext)
    }

    private fun encodePublicKey(publicKey: PublicKey): String {
        // NO_WRAP keeps the Base64 on one line, and the filter removes any whitespace that
        // remains.
        val keyBase64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        return keyBase64.filterNot { it.isWhitespace() }
    }

    private fun getPublicKey(): String? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The safe cast gives null when the alias is missing or holds another entry type, so the
        // call resolves null instead of throwing.
        val privateKeyEntry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
        // Reading the public key from the certificate needs no user authentication.
        val publicKey = privateKeyEntry?.certificate?.publicKey
        return publicKey?.let { encodePublicKey(it) }
    }
    private fun removeKey() {
       val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
       // Afterwards getPublicKey returns null and sign rejects until a new pair is generated.
       keyStore.deleteEntry(KEY_ALIAS)
    }

    private fun generateKeyPair(): String {
        val context = getContext()
        // StrongBox backing is requested only when the device declares the feature.
        val isStrongBoxAvailable = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);

        // A timeout of 0 means each signing needs a fresh authentication tied to a CryptoObject.
        // New biometric enrollment does not invalidate the key.
        val keyGenParameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(256)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(ECGenParameterSpec("p-256"))
            .setUserAuthenticationRequired(true)
            .setIsStrongBoxBacked(isStrongBoxAvailable)
            .setInvalidatedByBiometricEnrollment(false)
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
            .build()

        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        keyPairGenerator.initialize(keyGenParameterSpec)

        // The private half stays in the keystore under the alias, and only the public key leaves
        // this method.
        val keyPair = keyPairGenerator.generateKeyPair()
        val publicKey = keyPair.public
        return encodePublicKey(publicKey)
    }

    private fun getPrivateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        // getKey returns null when no key exists, so this non-null cast throws and sign's catch
        // rejects.
        return keyStore.getKey(KEY_ALIAS, null) as PrivateKey
    }

    private fun sign(message: String, promise: Promise) {
        try {
            val privateKey = getPrivateKey()
            // SHA256withECDSA matches the SHA-256 digest the key was restricted to. initSign
            // succeeds before authentication, but sign() works only after the prompt unlocks it.
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            val cryptoObject = BiometricPrompt.CryptoObject(signature)
            

            val activity = appContext.currentActivity

            // BiometricPrompt must be built and shown on the main thread.
            if (activity != null) {                    activity.runOnUiThread {
                 val executor = ContextCompat.getMainExecutor(getContext())
                 val fragmentActivity = activity as FragmentActivity

                 val callback = object : BiometricPrompt.AuthenticationCallback() {
                     override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                         super.onAuthenticationError(errorCode, errString)
                         Log.e("onAuthenticationError", "errorCode:" + errorCode + " - errString:" + errString);
                         // Cancellation also arrives here, and the numeric error code becomes the
                         // rejection code.
                         promise.reject(errorCode.toString(), errString.toString(), null)
                     }

                     override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        val unlockedSignature = result.cryptoObject?.signature
                        // Kotlin's toByteArray encodes as UTF-8.
                        val data = message.toByteArray()
                        try {
                            unlockedSignature?.update(data)
                            val signedData = unlockedSignature?.sign()
                            // The signature is the DER-encoded ECDSA value produced by the Java
                            // Signature API.
                            var signedBase64 = Base64.encodeToString(signedData, Base64.NO_WRAP)
                            signedBase64 = signedBase64.filterNot { it.isWhitespace() }
                            promise.resolve(signedBase64)
                        } catch (e: Exception) {
                            promise.reject("SIGNING_ERROR", e.message, null)
                        }
                    }
                 }

                
                 val biometricPrompt = BiometricPrompt(fragmentActivity, executor, callback)
                 val promptInfo = BiometricPrompt.PromptInfo.Builder()
                     .setTitle("Authentication")
                     .setSubtitle("Authenticate in order to sign the payload")
                     .setConfirmationRequired(true)
                     .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                     .build()

                 // authenticate returns at once, and the promise is settled later by the callback.
                 biometricPrompt.authenticate(promptInfo, cryptoObject)
                }
            } else {
               promise.reject("SIGNING_ERROR", "Activity is null", null)
            }
        } catch (e: Exception) {
            // Covers failures before the prompt, such as a missing key or keystore errors.
            promise.reject("SIGNING_ERROR", e.message, null)
        }
    }

}
