/*
 * Sends one HTTP request to AppInfo.baseUrl and returns it as an ApiResponse. sendRequest builds
 * the URL and headers, encodes the body for methods other than GET, runs the call on the shared
 * client, records any minimum app version the server sends, and reads the body as text.
 */
package app.sytedor

import android.content.Context
import android.os.Build
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.checkOffsetAndCount
import okhttp3.internal.readBomAsCharset
import java.io.IOException
import java.nio.charset.Charset

object ApiClient {

    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * The client factory runs on the first read of value, and every later request reuses that same
     * client.
     */
    val HTTP_CLIENT = lazy(PinnedHttpClientFactory())

    val USER_AGENT = "TiendaApp/${AppInfo.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"


    fun sendRequest(ctx: Context, metodo: String, ruta: String, cuerpo: String?, encabezados: Map<String, String>
    ): ApiResponse {

        val peticion = Request.Builder()


        // The slash is added when missing, so "pedidos" and "/pedidos" both become baseUrl +
        // "/pedidos".
        val rutaCompleta = AppInfo.baseUrl + if (ruta.startsWith("/")) ruta else "/$ruta"


        val rutaNormalizada = when {
            rutaCompleta.startsWith("ws:",  ignoreCase = true) -> "http:"  + rutaCompleta.substring(3)
            rutaCompleta.startsWith("wss:", ignoreCase = true) -> "https:" + rutaCompleta.substring(4)
            else                                    -> rutaCompleta
        }

        peticion.url(rutaNormalizada.toHttpUrl())

        // These fixed headers go on before the caller's headers, in the order written.
        peticion.header("User-Agent", USER_AGENT)
        peticion.header("Accept", "application/json")
        peticion.header("x-sytedor", "1")
        peticion.header("x-version-app", AppInfo.versionName)

        for ((clave, valor) in encabezados) {
            peticion.header(clave, valor)
        }

        // The comparison is exact and case-sensitive; any other method string goes down the body
        // branch.
        if (metodo.equals("GET")) {
            peticion.method("GET", null)
        } else {
            // Encode with the media type's charset; when it names none, utf-8 is added to it.
            var charset: Charset = Charsets.UTF_8
            var tipo: MediaType? = JSON_MEDIA_TYPE
            if (tipo != null) {
                val charsetDeclarado = tipo.charset(null)
                if (charsetDeclarado == null) {
                    tipo = try {
                        "$tipo; charset=utf-8".toMediaType()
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
            checkOffsetAndCount(bytes.size.toLong(), 0, longitud.toLong())
            peticion.method(metodo, bytes.toRequestBody(tipo, 0, longitud))
        }


        return try {
            (HTTP_CLIENT.value as OkHttpClient).newCall(peticion.build()).execute().use { respuesta ->

                val versionMinima = respuesta.header("x-version-minima")
                // The stored minimum version is written only when it differs from the saved one,
                // which avoids extra writes on every reply.
                if (versionMinima != null) {
                    val prefs = ctx.applicationContext
                        .getSharedPreferences("sytedor_version", Context.MODE_PRIVATE)
                    if (prefs.getString("minima", null) != versionMinima) {
                        prefs.edit().putString("minima", versionMinima).apply()
                    }
                }

                val codigo = respuesta.code
                // Read the body as text in the charset its content type declares.
                val texto = respuesta.body?.let { cuerpoHttp ->
                    cuerpoHttp.source().use { fuente ->
                        val charsetRespuesta = cuerpoHttp.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                        fuente.readString(fuente.readBomAsCharset(charsetRespuesta))
                    }
                }

                ApiResponse(
                    body = texto,
                    code = codigo,
                    minVersion = versionMinima,
                    cookies = respuesta.headers.values("Set-Cookie")
                )
            }
        } catch (e: IOException) {

            // Code 0 marks a network failure, and isSuccessful is false for it, as for any code
            // outside 200..299.
            ApiResponse(null, 0)
        }
    }
}
