/*
 * Finds and normalizes the short digit tail that identifies an account in message text.
 */
package app.notification

object AccountNumbers {
    /**
     * Every pattern captures the 3–4 digits in group 1, the group ExtractorFunction kind 3 reads.
     * The trailing \b stops a run of five or more digits from matching.
     */
    val accountPatterns = listOf(
        // Keyword (cuenta, cta, ahorros, corriente, producto, tarjeta), up to 25 chars that are not
        // digits, masks or newlines, any run of mask chars/spaces, then 3–4 digits.
        Regex("(?i)(?:cuenta|cta\\.?|ahorros?|corriente|producto|tarjeta)[^0-9*•\\n]{0,25}[*xX•·.\\s]*(\\d{3,4})\\b"),
        // "terminada en 1234" / "terminado en 123".
        Regex("(?i)terminad[ao]s?\\s+en\\s*(\\d{3,4})\\b"),
        // One or more mask chars (* or •) right before the digits.
        Regex("[*•]{1,}\\s?(\\d{3,4})\\b"),
    )

    // Last four digits of an account number, or null when it has fewer than three digits.
    fun lastFourDigits(cuenta: String): String? {
        // Non-digits are dropped first, so "12-345" gives "2345", while "1-2" keeps only "12" and
        // returns null.
        val digits = cuenta.filter { it.isDigit() }
        return digits.takeLast(4).takeIf { it.length >= 3 }
    }
}
