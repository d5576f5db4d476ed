/*
 * Stand-in for androidx.credentials.exceptions.publickeycredential.DomExceptionUtils.Companion's
 * generateException(domError, msg, t) (private in androidx.credentials 1.3.0): builds an exception
 * of the same kind as t carrying domError and msg. Only that member is used (DeviceUtils.
 * mapDomExceptionType).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package p4

import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import androidx.credentials.internal.FrameworkClassParsingException

object l_2 {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> b(domError: DomError, msg: String?, t: T): T {
        return when (t) {
            is CreatePublicKeyCredentialDomException -> CreatePublicKeyCredentialDomException(domError, msg) as T
            is GetPublicKeyCredentialDomException -> GetPublicKeyCredentialDomException(domError, msg) as T
            else -> throw FrameworkClassParsingException()
        }
    }
}
