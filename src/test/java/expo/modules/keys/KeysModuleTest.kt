/*
 * Tests KeysModule's functions one at a time against the in-memory keystore provider and
 * Robolectric's biometric prompt shadow. setUp gives every test a fresh activity, a fresh module
 * and an empty key map. call invokes a function by name and drains the main looper, so anything
 * that needs no prompt has settled when it returns. Signing tests then settle the prompt
 * themselves, with success or an error, and drain the looper again before reading the promise.
 */
package expo.modules.keys

import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
import android.os.Looper
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import device.AndroidKeyStore
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class KeysModuleTest {
    private lateinit var activity: FragmentActivity
    private lateinit var module: KeysModule

    @Before
    fun setUp() {
        // Registering again in every test is harmless, since Security.addProvider does nothing and
        // returns -1 when a provider of that name is already installed.
        Security.addProvider(AndroidKeyStore())
        // The key map is static and shared, so without clearing it a key from an earlier test
        // would carry into the next.
        AndroidKeyStore.pairs.clear()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        module = KeysModule().apply { appContext = AppContext(activity, activity) }
    }

    private fun call(name: String, vararg args: Any?) = Promise().also {
        module.definition().call(name, args.toList(), it)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Parses the Base64 X.509 string the module resolves with into an EC public key.
     */
    private fun decode(key: Any?) = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(Base64.decode(key as String, Base64.NO_WRAP))) as ECPublicKey

    @Test
    fun generateKeyPairResolvesP256PublicKey() {
        assertEquals(256, decode(call("generateKeyPair").value).params.curve.field.fieldSize)
    }

    @Test
    fun getPublicKeyResolvesTheGeneratedKey() {
        val generated = call("generateKeyPair").value
        assertEquals(generated, call("getPublicKey").value)
    }

    @Test
    fun signResolvesSignatureThatVerifies() {
        val publicKey = decode(call("generateKeyPair").value)
        // Non-ASCII text makes the check hold only if the module signs the message's UTF-8 bytes,
        // the same bytes the verifier gets below.
        val promise = call("sign", "héllo ✓")
        assertFalse(promise.settled)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()

        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey) }
        verifier.update("héllo ✓".toByteArray(Charsets.UTF_8))
        assertTrue(verifier.verify(Base64.decode(promise.value as String, Base64.NO_WRAP)))
    }

    @Test
    fun removeKeyLeavesNoPublicKey() {
        call("generateKeyPair")
        assertTrue(call("removeKey").settled)
        val promise = call("getPublicKey")
        assertTrue(promise.settled)
        assertNull(promise.value)
    }

    @Test
    fun signRejects() {
        assertEquals("SIGNING_ERROR", call("sign", "no key").code)

        call("generateKeyPair")
        val prompted = call("sign", "locked out")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        shadowOf(Looper.getMainLooper()).idle()
        // The prompt's error code and text must come through unchanged as the rejection's code and
        // message.
        assertEquals("$BIOMETRIC_ERROR_LOCKOUT: Too many attempts", "${prompted.code}: ${prompted.message}")

        module.appContext = AppContext(activity, null)
        assertEquals("SIGNING_ERROR: Activity is null", call("sign", "no activity").let { "${it.code}: ${it.message}" })
    }
}
