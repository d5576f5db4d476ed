/*
 * parseBlockReason feeds isBlocked, which checks the extracted code against blockedReasons and
 * only falls back on the HTTP status when no code is present. statusLabel stands alone and maps
 * status strings to fixed Spanish labels.
 */
package app.notification

// Block decisions from the backend's `motivo` code, and labels for message statuses.

object BlockReasons {
    // Codes that mean this device is blocked.
    val blockedReasons = setOf("dispositivo_desconocido", "dispositivo_inactivo")

    // Pulls the `motivo` code out of a JSON body, lowercased; null when there is none.
    fun parseBlockReason(data: String?): String? {
        // Null data is searched as an empty string. Only the first motivo whose value is letters
        // and underscores matches, so a code containing digits or hyphens yields null.
        val m = Regex("\"motivo\"\\s*:\\s*\"([A-Za-z_]+)\"").find(data ?: "")
        return m?.groupValues?.get(1)?.lowercase()
    }

    // Blocked = a blocked `motivo` code, or HTTP 401 without any `motivo`.
    fun isBlocked(data: String?, status: Int): Boolean {
        val reason = parseBlockReason(data)
        // A 401 carrying an unrecognized motivo such as "otro" is not blocked. Because the code is
        // lowercased first, "Dispositivo_Inactivo" is blocked.
        return blockedReasons.contains(reason) || (status == 401 && reason == null)
    }

    // Human-readable label for a message status; null for statuses that get no label.
    fun statusLabel(status: String?): String? =
        when (status) {
            // Null, empty, "ok" and any unlisted status all read as "recibido". Only "descartado"
            // and "salida_sugerida" give null.
            null -> "recibido"
            "confirmado" -> "pago confirmado"
            "pagado" -> "pago confirmado"
            "posible_duplicado" -> "ya lo teníamos"
            "repetido" -> "ya lo teníamos"
            "" -> "recibido"
            "ok" -> "recibido"
            "recibido" -> "recibido"
            "sin_pedido" -> "sin venta que coincida"
            "duda" -> "por revisar"
            "descartado" -> null
            "salida_sugerida" -> null
            else -> "recibido"
        }
}
