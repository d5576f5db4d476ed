/*
 * What linking with Google needs from the server (nonce and clientId), with the integrity verdict
 * already computed so linking does not run the check twice.
 */
package app.pagos.ui

import app.pagos.security.CheckResult

class GoogleNonce(
    @JvmField val nonce: String,
    @JvmField val clientId: String,
    @JvmField val aptitud: CheckResult,
)
