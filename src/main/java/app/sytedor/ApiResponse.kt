/*
 * Holds the result of one ApiClient request, either parsed from the server reply or built for a
 * failed call.
 */
package app.sytedor

data class ApiResponse(
    val code: Int,
    val body: String?,
    val minVersion: String?,
    val cookies: List<*>
) {

    /**
     * Used for failed calls, with no minimum version and no cookies.
     */
    constructor(body: String?, code: Int) : this(code, body, null, emptyList<Any>())

    val isSuccessful: Boolean get() = code in 200..299

    override fun toString(): String =
        "Respuesta(codigo=$code, cuerpo=$body, versionMinima=$minVersion, cookies=$cookies)"
}
