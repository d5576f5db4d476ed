/*
 * The state of one setup step: done (OK), still to do (FALTA, the steps EstadoGuia.missingSteps
 * lists), or not needed on this phone (NO_APLICA).
 */
package app.notification

enum class CheckResult {
    OK,
    FALTA,
    NO_APLICA,
}
