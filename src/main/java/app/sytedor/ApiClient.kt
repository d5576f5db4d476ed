/*
 * Sends one HTTP request to AppInfo.baseUrl and returns it as an ApiResponse. sendRequest builds
 * the URL and headers, encodes the body for methods other than GET, runs the call on the shared
 * client, records any minimum app version the server sends, and reads the body as text.
 */
package app.sytedor

import android.content.Context
import android.os.Build
import g2.a_2
import h4.n_2
import h4.q_2
import h4.s_2
import h4.u_2
import h4.w_2
import i4.b_2
import j2.LatidoScheduler
import java.io.IOException
import java.nio.charset.Charset
import l4.h_2

object ApiClient {

    val JSON_MEDIA_TYPE = LatidoScheduler.parseMediaType("application/json; charset=utf-8")

    /**
     * The client factory runs on the first read of value, and every later request reuses that same
     * client.
     */
    val HTTP_CLIENT = lazy(PinnedHttpClientFactory())

    val USER_AGENT = "TiendaApp/${AppInfo.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"


    fun sendRequest(ctx: Context, metodo: String, ruta: String, cuerpo: String?, encabezados: Map<String, String>
    ): ApiResponse {

        val peticion = u_2()


        // The slash is added when missing, so "pedidos" and "/pedidos" both become baseUrl +
        // "/pedidos".
        val rutaCompleta = AppInfo.baseUrl + if (ruta.startsWith("/")) ruta else "/$ruta"


        val rutaNormalizada = when {
            rutaCompleta.startsWith("ws:",  ignoreCase = true) -> "http:"  + rutaCompleta.substring(3)
            rutaCompleta.startsWith("wss:", ignoreCase = true) -> "https:" + rutaCompleta.substring(4)
            else                                    -> rutaCompleta
        }

        peticion.a_3 = n_2().c(null, rutaNormalizada).a()

        // These fixed headers go on before the caller's headers, in the order written.
        peticion.b("User-Agent", USER_AGENT)
        peticion.b("Accept", "application/json")
        peticion.b("x-sytedor", "1")
        peticion.b("x-version-app", AppInfo.versionName)

        for ((clave, valor) in encabezados) {
            peticion.b(clave, valor)
        }

        // The comparison is exact and case-sensitive; any other method string goes down the body
        // branch.
        if (metodo.equals("GET")) {
            peticion.c("GET", null)
        } else {
            // Encode with the media type's charset; when it names none, utf-8 is added to it.
            var charset: Charset = Charsets.UTF_8
            var tipo: q_2? = JSON_MEDIA_TYPE
            if (tipo != null) {
                val charsetDeclarado = tipo.a(null)
                if (charsetDeclarado == null) {
                    tipo = try {
                        LatidoScheduler.parseMediaType("$tipo; charset=utf-8")
                    } catch (e: IllegalArgumentException) {
                        // If the media type with utf-8 added cannot be parsed, tipo becomes null
                        // and the body is sent with a null type.
                        null
                    }
                } else {
                    charset = charsetDeclarado
                }
            }
            // A null body becomes zero bytes, so POST-style calls always carry a body.
            val bytes = (cuerpo ?: "").toByteArray(charset)
            val longitud = bytes.size
            b_2.c(bytes.size, 0, longitud)
            peticion.c(metodo, a_2(tipo, longitud, bytes))
        }


        return try {
            h_2(HTTP_CLIENT.value as s_2, peticion.a()).c().use { respuesta ->

                val versionMinima = w_2.a(respuesta, "x-version-minima")
                // The stored minimum version is written only when it differs from the saved one,
                // which avoids extra writes on every reply.
                if (versionMinima != null) {
                    val prefs = ctx.applicationContext
                        .getSharedPreferences("sytedor_version", Context.MODE_PRIVATE)
                    if (prefs.getString("minima", null) != versionMinima) {
                        prefs.edit().putString("minima", versionMinima).apply()
                    }
                }

                val codigo = respuesta.f
                // Read the body as text in the charset its content type declares.
                val texto = respuesta.i?.let { cuerpoHttp ->
                    cuerpoHttp.i().use { fuente ->
                        val charsetRespuesta = cuerpoHttp.c()?.a(Charsets.UTF_8) ?: Charsets.UTF_8
                        fuente.y(b_2.r(fuente, charsetRespuesta))
                    }
                }

                ApiResponse(
                    body = texto,
                    code = codigo,
                    minVersion = versionMinima,
                    cookies = respuesta.h.e()
                )
            }
        } catch (e: IOException) {

            // Code 0 marks a network failure, and isSuccessful is false for it, as for any code
            // outside 200..299.
            ApiResponse(null, 0)
        }
    }
}
