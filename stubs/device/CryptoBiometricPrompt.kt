// Stands in for the device's biometric sensor: Robolectric's BiometricPrompt shadow, which drops
// the CryptoObject, made to hand it back in the AuthenticationResult when the session succeeds.
package device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 28, isInAndroidSdk = false)
class CryptoBiometricPrompt : ShadowBiometricPrompt() {
    @Filter(order = Filter.Order.AFTER)
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // Help and failed-attempt callbacks, which a device prompt delivers, never reach the
        // caller's callback, since only success and error are forwarded.
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                callback.onAuthenticationSucceeded(
                    ReflectionHelpers.callConstructor(
                        BiometricPrompt.AuthenticationResult::class.java,
                        ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                        ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType),
                    )
                )
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback.onAuthenticationError(errorCode, errString)
        })
    }
}
