/*
 * The pure helpers: each gives the result its comments document (plain JUnit).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package online.sytedor.pagos

import app.collections.*
import app.notification.*
import app.pagos.device.DeviceUtils
import app.payments.util.*
import app.regex.*
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.domerrors.AbortError
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import okhttp3.*
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.Options
import ordering.OrderComparator
import org.junit.Assert.*
import org.junit.Test
import v4.readUtf8LineStrict as readLineBefore
import v4.selectPrefix
import java.io.*
import java.lang.reflect.Proxy
import java.util.Base64
import java.util.regex.Pattern
import javax.net.ssl.*

class HelpersTest {

    // Compiles the pattern, runs one find on the matcher and wraps the match state, so the groups
    // can be read as a list.
    private fun groups(regex: String, text: String) = MatchGroups(MatchState(Pattern.compile(regex).matcher(text).also { it.find() }, text))

    @Test
    fun formattingCleansParsesAndWritesJson() {
        val f = Formatting
        // cleanText turns null into "", drops control characters, collapses runs of whitespace to
        // one space, trims the ends and cuts the length to 2000.
        assertEquals(listOf("", "ab c", 2000), listOf(f.cleanText(null), f.cleanText(" a\u0001b \n\t c "), f.cleanText("x".repeat(3000)).length))

        // Thirty-two bytes counting up from 0xa0, written as lowercase hex, are the expected
        // normal form.
        val bytes = ByteArray(32) { (it + 0xa0).toByte() }
        val hex = bytes.joinToString("") { "%02x".format(it) }
        val b64 = Base64.getEncoder()
        // Colon-separated uppercase hex and Base64 with a leading space both normalise to
        // lowercase hex; 31 bytes or a non-hash give null.
        assertEquals(
            listOf(hex, hex, null, null),
            listOf(hex.uppercase().chunked(2).joinToString(":"), " " + b64.encodeToString(bytes), b64.encodeToString(bytes.copyOf(31)), "no es")
                .map { f.normalizeHash(it) },
        )

        // Each dot part keeps only its leading digits: "v1.10-beta" gives 1,10, "2rc3" gives 2,
        // and "x" in "1.2.x+b" becomes 0.
        assertEquals(listOf(listOf(1, 10), listOf(1, 2), listOf(1, 2, 0)), listOf("v1.10-beta", "1.2rc3", "1.2.x+b").map { f.parseVersionParts(it) })
        // Versions compare numerically part by part: 1.9 is below 1.10, 1.2.0 is not below 1.2,
        // and nothing is below a blank minimum.
        assertEquals(
            listOf(true, true, false, false),
            listOf("1.2" to "1.2.1", "1.9" to "1.10", "1.2.0" to "1.2", "1.0" to " ").map { f.isVersionBelow(it.first, it.second) },
        )

        // The third argument of Empresa is true only for B, and only A has an entry in the map.
        val a = Empresa("A", "Tienda A", false, true, null)
        val b = Empresa("B", "Tienda B", true, true, null)
        val map = linkedMapOf<String, Set<String>>("A" to setOf("x"), "Z" to setOf("y"))
        // x is covered by A's set, so y and z remain; Z's set does not count because no company Z
        // is passed, so with no companies nothing is removed.
        assertEquals(listOf("y", "z"), f.filterUncovered(listOf(a, b), linkedSetOf("x", "y", "z"), map))
        assertEquals(listOf("x", "y"), f.filterUncovered(emptyList(), linkedSetOf("x", "y"), map))

        // Without a map, only B's name comes back. With the map, one company gives null, and two
        // give A, the one that has a set.
        val names = mutableListOf(f.joinMessages(listOf(a, b), null), f.joinMessages(listOf(a), map), f.joinMessages(listOf(a, b), map))
        map["B"] = setOf("z")
        names += listOf(f.joinMessages(listOf(a, b), map), f.joinMessages(listOf(a, b), linkedMapOf("A" to emptySet())))
        // After B gets {z}, both names are joined with " · "; an empty set for A gives null.
        assertEquals(listOf("Tienda B", null, "Tienda A", "Tienda A · Tienda B", null), names)

        // Quote, backslash, \b, \f, \n, \r, \t, U+0001 and U+2028 are escaped, while é and / pass
        // through unchanged.
        assertEquals("\"q\\\"s\\\\b\\bf\\fn\\nr\\rt\\t\\u0001\\u2028é/\"", f.toJsonString("q\"s\\b\bf\u000Cn\nr\rt\t\u0001\u2028é/"))
        // Keys keep their insertion order, NaN becomes null, a Float is written as a quoted string
        // and an array is written like a list.
        assertEquals(
            "{\"a\":[1,null,true],\"d\":2.5,\"nan\":null,\"f\":\"1.5\",\"r\":[\"s\",7]}",
            f.toDisplayString(mapOf("a" to listOf(1, null, true), "d" to 2.5, "nan" to Double.NaN, "f" to 1.5f, "r" to arrayOf("s", 7L))),
        )
    }

    @Test
    fun extractorsBlockReasonsAndAccountDigits() {
        val banco = Banco("com.banco", emptyList(), "Banco")
        // Indices 0 and 1 give the bank's package; 2, 10 and 99 give its name.
        assertEquals(listOf("com.banco", "com.banco", "Banco", "Banco", "Banco"), listOf(0, 1, 2, 10, 99).map { ExtractorFunction(it)(banco) })
        // Other indices: 3 takes group 1 of a match, 4 and 5 write a pair or a map entry as a JSON
        // member, 6 quotes a string, 8 gives Unit, 9 adds a bullet and 11 gives the enum's
        // lowercase id.
        assertEquals(
            listOf("12", "\"a\":[1]", "\"7\":null", "\"s\"", Unit, "• línea", "bateria"),
            listOf(3 to Regex("x(\\d+)").find("ax12"), 4 to ("a" to listOf(1)), 5 to mapOf(7 to null).entries.first(), 6 to "s", 8 to true,
                9 to "línea", 11 to SetupPermission.BATERIA).map { ExtractorFunction(it.first)(it.second) },
        )

        val r = BlockReasons
        // The motivo is lowercased and spaces around the colon are allowed; a null body and
        // "codigo-2" both give null.
        assertEquals(
            listOf(null, "dispositivo_inactivo", null),
            listOf(null, "{\"motivo\" : \"Dispositivo_Inactivo\"}", "{\"motivo\":\"codigo-2\"}").map { r.parseBlockReason(it) },
        )
        // A phone is blocked when the motivo says the device is unknown, whatever the status, or
        // on a 401 with no body; a 401 with another motivo, or a 500, is not.
        assertEquals(
            listOf(true, true, false, false),
            listOf("{\"motivo\":\"dispositivo_desconocido\"}" to 200, null to 401, "{\"motivo\":\"otro\"}" to 401, "{}" to 500)
                .map { r.isBlocked(it.first, it.second) },
        )
        val labels = mapOf(
            null to "recibido", "nuevo" to "recibido", "pagado" to "pago confirmado", "repetido" to "ya lo teníamos",
            "sin_pedido" to "sin venta que coincida", "duda" to "por revisar", "descartado" to null, "salida_sugerida" to null,
        )
        // null and "nuevo" both read as received; discarded and suggested-exit statuses have no
        // label.
        assertEquals(labels, labels.mapValues { r.statusLabel(it.key) })

        // Non-digits are dropped and the last four digits kept; three digits still pass, two give
        // null.
        assertEquals(listOf("2345", "123", null), listOf("12-345", "1 2 3", "1-2").map { AccountNumbers.lastFourDigits(it) })
        // Runs every account pattern on the text and keeps group 1 of each hit.
        fun found(text: String) = AccountNumbers.accountPatterns.mapNotNull { it.find(text) }.map { ExtractorFunction(3)(it) }
        // The starred form is matched by two patterns, and a bare six-digit number after "cuenta"
        // by none.
        assertEquals(
            listOf(listOf("1234", "1234"), listOf("987"), listOf("5678"), emptyList()),
            listOf("cuenta de ahorros ***1234", "Pago a la terminada en 987.", "Pago a •5678", "cuenta 123456").map { found(it) },
        )
    }

    @Test
    fun sequencesIteratorsComparatorsAndGroups() {
        var steps = 0
        // Starts from 1; the step function counts its calls and returns null after 3, which ends
        // the sequence.
        val gen = GeneratorIterator({ 1 }, { n: Int -> steps++; if (n < 3) n + 1 else null })
        // Calling hasNext twice does not advance the iterator.
        assertTrue(gen.hasNext() && gen.hasNext())
        assertEquals(listOf(1, 2, 3), gen.asSequence().toList())
        // Three calls: two produce 2 and 3, and the third returns null and ends the sequence.
        assertEquals(3, steps)
        assertThrows(NoSuchElementException::class.java) { gen.next() }
        // A null seed gives an empty sequence.
        assertEquals(emptyList<Int>(), GeneratorIterator<Int>({ null }, { it }).asSequence().toList())
        val once = listOf("x").iterator().asSequence()
        assertEquals(listOf("x"), once.toList())
        // A sequence made from an iterator can be used once; asking for a second iterator throws.
        assertThrows(IllegalStateException::class.java) { once.iterator() }

        // Over a sequence, each item goes through the function, here one that adds a bullet.
        assertEquals(listOf("• a", "• b"), SwitchableSequence(sequenceOf("a", "b"), ExtractorFunction(9)).toList())
        val text = "a,b,,c"
        // Over text, the finder returns each separator's index and length, and the sequence yields
        // the ranges between separators, including the empty range between the two commas.
        val ranges = SwitchableSequence(text) { cs, from -> cs.indexOf(',', from).takeIf { it >= 0 }?.let { it to 1 } }.toList()
        assertEquals(text.split(","), ranges.map { text.substring(it as IntRange) })

        val asc = OrderComparator.ASCENDING
        val desc = OrderComparator.DESCENDING
        @Suppress("UNCHECKED_CAST")
        fun cmp(c: OrderComparator) = Integer.signum(c.compare(3 as Comparable<Any?>, 5 as Comparable<Any?>))
        assertEquals(listOf(-1, 1), listOf(asc, desc).map { cmp(it) })
        // reversed returns the other constant rather than a new comparator.
        assertSame(desc, asc.reversed())
        assertSame(asc, desc.reversed())

        val g = groups("(a)(b)?(c)", "xac")
        // The whole match comes first, and the unmatched group 2 reads as "".
        assertEquals(listOf("ac", "a", "", "c"), g.toList())
        val any = g as List<Any?>
        // Seen as List<Any?>: 1 is not contained, null is not found, and the last "" is group 2 at
        // index 2.
        assertEquals(listOf(true, false, 3, -1, 2), listOf(g.contains("c"), any.contains(1), g.indexOf("c"), any.indexOf(null), g.lastIndexOf("")))
    }

    @Test
    fun bufferLinesAndPrefixTrie() {
        // Imported under another name, since okio's own member of the same name would win.
        val lines = Buffer().writeUtf8("ab\r\ncd\n\nx")
        val nl = '\n'.code.toByte()
        // Each call reads up to the given newline index, drops the "\r" before it and consumes the
        // newline; index 0 reads the empty line.
        assertEquals(listOf("ab", "cd", "", "x"), listOf(lines.readLineBefore(lines.indexOf(nl)), lines.readLineBefore(lines.indexOf(nl)),
            lines.readLineBefore(0), lines.readUtf8()))

        // writeTrie builds the same table as okio's Options, which hands it the strings sorted.
        val strings = listOf("abc", "abd", "ab", "b", "ca").map { it.encodeUtf8() }
        val options = Options.of(*strings.toTypedArray())
        val sorted = strings.sorted()
        val trie = Buffer()
        // Given the sorted strings, their full range and each sorted string's index in the
        // original list.
        DeviceUtils.writeTrie(0L, trie, 0, ArrayList(sorted), 0, sorted.size, ArrayList(sorted.map { strings.indexOf(it) }))
        // Both tables are compared as lists of Ints, four bytes per entry.
        assertEquals(options.trie.toList(), List(trie.size.toInt() / 4) { trie.readInt() })

        // Untruncated: "abcz" picks abc (0), "abz" the longest option prefix ab (2), "b" 3 and
        // "ca" 4, while "zz", "c" and "" match nothing (-1).
        val cases = listOf("abcz", "abz", "b", "ca", "zz", "c", "").map { Buffer().writeUtf8(it).selectPrefix(options, false) } +
            listOf("c", "ab", "").map { Buffer().writeUtf8(it).selectPrefix(options, true) }
        assertEquals(listOf(0, 2, 3, 4, -1, -1, -1, -2, -2, -2), cases)
        // "abd" across two segments.
        val split = Buffer().writeUtf8("-".repeat(8191) + "abd")
        // okio segments hold 8192 bytes, so "a" ends the first segment and "bd" starts the next.
        split.skip(8191)
        assertEquals(1, split.selectPrefix(options, false))
    }

    @Test
    fun deviceUtilsSmallHelpers() {
        val d = DeviceUtils
        // Of the three methods, only POST permits a body.
        assertEquals(listOf(false, false, true), listOf("GET", "HEAD", "POST").map { d.permitsRequestBody(it) })

        val arr = arrayOf<Any?>(1, 2, 3, 4)
        // Indices 1 and 2 are cleared; the end index is exclusive.
        d.nullOutRange(arr, 1, 3)
        assertEquals(listOf(1, null, null, 4), arr.toList())

        val boom = IOException("boom")
        // A wrapped failure rethrows the very same exception object; null and plain values pass
        // through.
        assertSame(boom, assertThrows(IOException::class.java) { d.throwOnFailure(d.wrapFailure(boom)) })
        d.throwOnFailure(null)
        d.throwOnFailure("x")

        val g = groups("(a)", "a")
        // Prints two items starting at offset 1; an item that is the collection itself is printed
        // as "(this Collection)".
        assertEquals("[1, a]", d.arrayToString(arrayOf("x", 1, "a"), 1, 2, g))
        assertEquals("[x, (this Collection)]", d.arrayToString(arrayOf("x", g), 0, 2, g))

        val sb = StringBuilder()
        val anon = object {}
        // null appends "null"; any other object appends its simple class name, "{" and its
        // identity hash in hex, with no closing brace.
        listOf(null, g, anon).forEach { d.appendIdentity(it, sb) }
        fun hash(o: Any) = Integer.toHexString(System.identityHashCode(o))
        assertEquals("nullMatchGroups{" + hash(g) + anon.javaClass.name.substringAfterLast('.') + "{" + hash(anon), sb.toString())

        var closed = 0
        // The closeable counts its calls and always throws.
        val bad = Closeable { closed++; throw IOException("close") }
        d.closeSafely(null, null)
        // Without a cause, the close error propagates; with a cause, the error is added to it as
        // suppressed, so close ran twice in all.
        assertEquals("close", assertThrows(IOException::class.java) { d.closeSafely(bad, null) }.message)
        val cause = IllegalStateException()
        d.closeSafely(bad, cause)
        assertEquals(listOf(2, "close"), listOf(closed, cause.suppressed.single().message))
    }

    @Test
    fun credentialTlsAndDurations() {
        val type = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR"
        val abort = DeviceUtils.mapDomExceptionType(type, "m") as GetPublicKeyCredentialDomException
        // The prefix and suffix of the type select a public-key DOM exception carrying an abort
        // error, and the type and message are kept.
        assertEquals(listOf(true, type, "m"), listOf(abort.domError is AbortError, abort.type, abort.errorMessage))
        // An unknown type becomes a custom exception with the same type and message.
        val other = DeviceUtils.mapDomExceptionType("otro", "n")
        assertEquals(listOf(true, "otro", "n"), listOf(other is GetCredentialCustomException, other.type, other.errorMessage))

        // Parses the same way as okhttp's TlsVersion.forJavaName; "TLSv1.0" is not a Java name, so
        // it throws.
        listOf("TLSv1.3", "TLSv1", "SSLv3").forEach { assertEquals(TlsVersion.forJavaName(it), parseTlsVersion(it)) }
        assertThrows(IllegalArgumentException::class.java) { parseTlsVersion("TLSv1.0") }

        // A proxy session that answers only the cipher suite and protocol; asking for peer
        // certificates throws as if the peer were unverified, and every other method returns null.
        fun session(suite: String?, protocol: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, m, _ ->
            when (m.name) {
                "getCipherSuite" -> suite
                "getProtocol" -> protocol
                "getPeerCertificates" -> throw SSLPeerUnverifiedException("no")
                else -> null
            }
        } as SSLSession
        val h = DeviceUtils.parseHandshake(session("TLS_AES_128_GCM_SHA256", "TLSv1.3"))
        assertEquals(listOf(TlsVersion.TLS_1_3, CipherSuite.TLS_AES_128_GCM_SHA256), listOf(h.tlsVersion, h.cipherSuite))
        // The unverified peer and the null local certificates both come back as empty lists.
        assertEquals(emptyList<Any>(), h.peerCertificates + h.localCertificates)
        // The null cipher suite fails with IOException, and a missing suite fails with
        // IllegalStateException.
        assertThrows(IOException::class.java) { DeviceUtils.parseHandshake(session("SSL_NULL_WITH_NULL_NULL", "TLSv1.3")) }
        assertThrows(IllegalStateException::class.java) { DeviceUtils.parseHandshake(session(null, "TLSv1.3")) }

        // Nanoseconds are rounded half away from zero to µs, ms or s and padded to six characters:
        // 999_499 stays 999 µs, 999_500 becomes 1 ms, -1_500 becomes -2 µs and -1_999_500_000
        // becomes -2 s.
        assertEquals(
            listOf("  1 ms", "999 µs", "  1 ms", " -2 µs", "  0 µs", "  1 s ", " -2 ms", " -2 s "),
            listOf(1_234_567L, 999_499L, 999_500L, -1_500L, 0L, 999_500_000L, -2_000_000L, -1_999_500_000L).map { formatDuration(it) },
        )
        // A toIndex equal to the size passes; one past it throws with this message.
        checkRangeToIndex(5, 5)
        assertEquals("toIndex (6) is greater than size (5).", assertThrows(IndexOutOfBoundsException::class.java) { checkRangeToIndex(6, 5) }.message)
    }
}
