/*
 * The two outcomes of a linking step: an error text to show on the link form, or a success text.
 */
package app.pagos.ui

import app.payments.util.LoginState

class ErrorOutcome(message: String) : LoginState(message)

class CredentialOk(message: String) : LoginState(message)
