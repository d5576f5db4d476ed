/*
 * Builds the HTTP client object that ApiClient reads lazily, setting three values from b_2.b on
 * 15, 20 and 40.
 */
package app.sytedor

import f3.k_2
import h4.d_2
import h4.f
import h4.r
import h4.s_2
import i4.b_2

class PinnedHttpClientFactory : () -> Any {

    override fun invoke(): Any {

        return s_2(r().apply {
            s = b_2.b(15L)
            t = b_2.b(20L)
            r = b_2.b(40L)


            h = false


            // Pins are added only when pinning is enabled and at least one hash exists, with one
            // "sha256/" entry per hash for AppInfo.pinnedHost.
            if (AppInfo.pinningEnabled && AppInfo.pinHashes.isNotEmpty()) {
                val pines = AppInfo.pinHashes.map { hash ->
                    d_2(AppInfo.pinnedHost, "sha256/$hash")
                }
                val pinner = f(k_2.Z(pines), null)
                pinner.equals(q)
                q = pinner
            }

        })
    }
}
