/*
 * Handles biometric prompt outcomes by clearing BiometricPromptState.inProgress and then passing
 * the error text to onError, or invoking onSuccess.
 */
package app.sytedor

import android.os.SystemClock
import androidx.biometric.BiometricPrompt
import p1.BiometricPromptState
import app.payments.util.BiometricListener
import app.pagos.ui.ActivityAction

class BiometricAuthCallback(
    val onSuccess: ActivityAction,
    val onError: (String) -> Unit
) : BiometricListener() {

    override fun onAuthenticationError(errString: CharSequence?) {

        // The flag is cleared before the callback, so the callback can start another prompt.
        BiometricPromptState.inProgress = false
        onError(errString.toString())
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {

        BiometricPromptState.inProgress = false
        SystemClock.elapsedRealtime()
        onSuccess.invoke()
    }
}
