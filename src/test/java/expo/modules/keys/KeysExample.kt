/*
 * Runs KeysModule through a full key lifecycle in Robolectric, as a host app would. It registers
 * the in-memory keystore provider and gives the module a FragmentActivity. It then calls
 * generateKeyPair, getPublicKey, sign, removeKey and getPublicKey again by name through the
 * module's definition, printing each call and how its promise settled.
 */
package expo.modules.keys

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import device.AndroidKeyStore
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.Security

/**
 * The start: does the Expo host's part for KeysModule on a device as the app's JavaScript and its
 * user would. Run on demand: mvn -q test -Dtest=KeysExample -Dmessage="text to sign"
 */
@RunWith(RobolectricTestRunner::class)
class KeysExample {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStore())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val module = KeysModule().apply { appContext = AppContext(activity, activity) }
        val definition = module.definition()

        fun call(name: String, vararg args: Any?) {
            val promise = Promise()
            definition.call(name, args.toList(), promise)
            // Draining the main looper runs what the call posted there, so functions that need no
            // prompt have settled by the check below.
            shadowOf(Looper.getMainLooper()).idle()
            if (!promise.settled) {
                // The biometric prompt is showing: the user authenticates.
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("${definition.name}.$name(${args.joinToString { "\"$it\"" }}) $promise")
        }

        call("generateKeyPair")
        call("getPublicKey")
        // Without -Dmessage, the text signed is hello.
        call("sign", System.getProperty("message", "hello"))
        call("removeKey")
        call("getPublicKey")
    }
}
