/*
 * Shared helpers for text and values: two Palette instances, text cleanup, hash and version
 * parsing, company filtering, and hand-built JSON output. toDisplayString recurses through maps,
 * iterables and arrays and hands every string to toJsonString, so the two always escape text the
 * same way.
 */
package app.notification

import java.util.Base64

object Formatting {
    /**
     * Light and dark Palette instances, each built from ten fixed Int values in the same argument
     * order.
     */
    @JvmField
    val lightPalette = Palette(
        -1,
        -14737633,
        -10526881,
        -16028857,
        -5748206,
        -4968406,
        -3132,
        -10730752,
        -2099741,
        -13753767,
    )

    val darkPalette = Palette(
        -15592942,
        -1513240,
        -5723992,
        -11746422,
        -23701,
        -30080,
        -12766720,
        -8054,
        -15321046,
        -3555329,
    )

    fun isOemBrandListed(manufacturer: String, brand: String): Boolean {
        val oemBrands = EstadoGuia.oemBrands
        // Both inputs are lowercased because oemBrands holds lowercase names, so "Xiaomi" matches.
        // A match on either field is enough.
        return manufacturer.lowercase() in oemBrands || brand.lowercase() in oemBrands
    }

    // Strips control chars, collapses whitespace, trims, and caps the text at 2000 chars.
    fun cleanText(value: String?): String {
        val asString = value ?: ""
        return asString
            .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(2000)
    }

    // Accepts a 32-byte hash as hex (with or without ':'/' ') or as base64,
    // returns the lowercase hex string or null if it is neither.
    fun normalizeHash(raw: String): String? {
        val trimmed = raw.trim()
        // Separators are removed only for the hex test, so "AB:CD:…" with 32 byte pairs becomes 64
        // lowercase hex chars.
        val stripped = trimmed.replace(":", "").replace(" ", "").lowercase()
        if (stripped.length == 64 && stripped.all { it in "0123456789abcdef" }) return stripped

        return try {
            // The trimmed but otherwise unchanged text is decoded, so separators or inner spaces
            // make the decoder throw and the result is null. Only exactly 32 decoded bytes are
            // accepted, each printed as two hex digits.
            val bytes = Base64.getDecoder().decode(trimmed)
            if (bytes.size != 32) null else bytes.joinToString("") { "%02x".format(it) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // Numeric version-segment parser shared by isVersionBelow. Strips
    // the leading 'v', splits major.minor.patch, and tolerates suffixes like
    // "1.2.3-beta" or "1.2.3+build".
    fun parseVersionParts(version: String): List<Int> =
        version.trim()
            .removePrefix("v")
            .substringBefore('-')
            .substringBefore('+')
            .split('.')
            .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    // Returns true when `actual` is a numeric version strictly less than `minima`.
    // Treats empty/blank `minima` as "no requirement" and returns false.
    fun isVersionBelow(actual: String, minima: String): Boolean {
        if (minima.isBlank()) return false
        // "v1.10-beta" parses to [1, 10] and "1.2rc3" to [1, 2], because non-digit tails are cut
        // off and empty segments become 0.
        val a = parseVersionParts(actual)
        val m = parseVersionParts(minima)
        val length = maxOf(a.size, m.size)
        // Missing segments count as 0. "1.2" against "1.2.1" stops at index 2 with 0 < 1 and
        // returns true, while "1.2.0" against "1.2" compares equal throughout and returns false.
        for (i in 0 until length) {
            val av = if (i < a.size) a[i] else 0
            val mv = if (i < m.size) m[i] else 0
            if (av != mv) return av.compareTo(mv) < 0
        }
        return false
    }

    // Keeps the entries of `manuallyUnmatched` that no company in `companies` lists in `unmatchedByCompany`.
    fun filterUncovered(companies: List<Empresa>, manuallyUnmatched: Set<String>, unmatchedByCompany: LinkedHashMap<String, Set<String>>): ArrayList<String> {
        val uncovered = ArrayList<String>()
        for (ref in manuallyUnmatched) {
            // A reference is dropped as soon as any company's set contains it, and company ids
            // missing from the map count as empty sets. With no companies, every reference is
            // kept, in the set's iteration order.
            if (companies.isNotEmpty() && companies.any { c -> (unmatchedByCompany[c.id] ?: emptySet()).contains(ref) }) continue
            uncovered.add(ref)
        }
        return uncovered
    }

    // Quotes and escapes a string as a JSON string literal.
    fun toJsonString(value: String): String {
        // The initial capacity assumes nothing needs escaping: the raw length plus two quotes.
        val sb = StringBuilder(value.length + 2)
        sb.append('"')
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c.code < 0x20 || c.code == 0x2028 || c.code == 0x2029) {
                    // Other control characters and U+2028/U+2029 become four-digit lowercase
                    // escapes, so char 1 is written as backslash u0001.
                    sb.append("\\u").append("%04x".format(c.code))
                } else sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    // With at most one company (or no map): the principal company's name. Otherwise the names of
    // the companies that have entries in the map, joined "A · B", or null when there are none.
    fun joinMessages(covering: List<Empresa>, unmatchedByCompany: LinkedHashMap<String, Set<String>>?): String? {
        // With zero or one company, or no map, the result is the nombre of the first principal
        // company, or null when none is principal.
        if (covering.size <= 1 || unmatchedByCompany == null) return covering.firstOrNull { it.principal }.let { it?.nombre }
        val names = covering
            .filter { company -> (unmatchedByCompany[company.id] ?: emptySet<String>()).isNotEmpty() }
            .map { it.nombre }
        // Names keep the order of covering, and an empty join becomes null.
        return names.joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    // Serializes a value as compact JSON; non-finite doubles become null.
    fun toDisplayString(value: Any?): String {
        if (value == null) return "null"
        // Map is tested before Iterable, and nested values are serialized recursively. Any other
        // type, such as Float or Short, is written as a quoted string of its toString().
        return when (value) {
            is String -> toJsonString(value)
            is Boolean -> value.toString()
            is Int, is Long -> value.toString()
            is Double -> if (value.isFinite()) value.toString() else "null"
            is Map<*, *> -> value
                .entries
                .joinToString(separator = ",", prefix = "{", postfix = "}") { entry -> toJsonString(entry.key.toString()) + ":" + toDisplayString(entry.value) }
            is Iterable<*> -> value
                .joinToString(separator = ",", prefix = "[", postfix = "]") { element -> toDisplayString(element).toString() }
            is Array<*> -> value
                .joinToString(separator = ",", prefix = "[", postfix = "]") { element -> toDisplayString(element).toString() }
            else -> toJsonString(value.toString())
        }
    }
}
