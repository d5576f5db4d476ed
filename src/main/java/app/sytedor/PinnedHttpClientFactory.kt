/*
 * Builds the HTTP client object that ApiClient reads lazily, with timeouts, in seconds, of
 * 15, 20 and 40.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.sytedor

import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

class PinnedHttpClientFactory : () -> Any {

    override fun invoke(): Any {

        return OkHttpClient.Builder().apply {
            connectTimeout(15L, TimeUnit.SECONDS)
            readTimeout(20L, TimeUnit.SECONDS)
            callTimeout(40L, TimeUnit.SECONDS)


            followRedirects(false)


            // Pins are added only when pinning is enabled and at least one hash exists, with one
            // "sha256/" entry per hash for AppInfo.pinnedHost.
            if (AppInfo.pinningEnabled && AppInfo.pinHashes.isNotEmpty()) {
                val pines = AppInfo.pinHashes.map { hash ->
                    CertificatePinner.Pin(AppInfo.pinnedHost, "sha256/$hash")
                }
                val pinner = CertificatePinner(pines.toSet(), null)
                certificatePinner(pinner)
            }

        }.build()
    }
}
