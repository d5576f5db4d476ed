/*
 * What asking the owner for a disconnect code gave: the tramite and the owner's address the code
 * went to, or the error to show.
 */
package app.pagos.ui

class DisconnectCode(
    @JvmField val tramite: String?,
    @JvmField val error: String?,
    @JvmField val correo: String?,
)
