/*
 * The app's fixed facts: the backend's base URL (the setting `sytedor.baseUrl`, read on every
 * use), the version sent to the server, and the certificate pins PinnedHttpClientFactory applies.
 */
package app.sytedor

object AppInfo {

    val baseUrl: String
        get() = System.getProperty("sytedor.baseUrl") ?: "https://pagos.example"

    val versionName = "1.0.0"

    val pinningEnabled = false

    val pinHashes: List<String> = emptyList()

    val pinnedHost = "pagos.example"
}
