/*
 * Whether a biometric prompt is showing; BiometricAuthCallback clears it when the prompt ends.
 */
package p1

object BiometricPromptState {
    @JvmField
    @Volatile
    var inProgress = false
}
