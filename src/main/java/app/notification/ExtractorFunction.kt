/*
 * Implements many small extractors as one function class, with the body chosen by the kind given
 * at construction. Each invoke casts its argument to the type its kind expects and returns either
 * a field or a JSON fragment built by Formatting.
 */
package app.notification

// Merged single-argument functions; `kind` selects which body runs.

class ExtractorFunction(private val kind: Int) : (Any?) -> Any?
{
    override fun invoke(receiverP0: Any?): Any?
    {
        // An argument of the wrong type for the kind throws ClassCastException. Kinds 0 and 1 both
        // give paquete, while 2, 10 and any unknown kind give nombre.
        return when (kind)
        {
            0 -> (receiverP0 as Banco).paquete
            1 -> (receiverP0 as Banco).paquete
            2 -> (receiverP0 as Banco).nombre
            // First capture group of a regex match.
            3 -> (receiverP0 as MatchResult).groupValues[1]
            // Key/value pair as a JSON object member.
            4 -> {
                val (key, value) = receiverP0 as Pair<*, *>
                // Builds one JSON object member, so Pair("a", 1) gives "a":1. The key must be a
                // String, whereas kind 5 accepts any key through toString.
                Formatting.toJsonString(key as String) + ":" + Formatting.toDisplayString(value)
            }
            // Map entry as a JSON object member.
            5 -> Formatting.toJsonString((receiverP0 as Map.Entry<*, *>).key.toString()) + ":" +
                Formatting.toDisplayString(receiverP0.value)
            6 -> Formatting.toDisplayString(receiverP0)
            7 -> Formatting.toDisplayString(receiverP0)
            // Only checks that the argument is a Boolean and returns Unit.
            8 -> {
                receiverP0 as Boolean
                Unit
            }
            // Bullet-prefixed line.
            9 -> "• " + (receiverP0 as String)
            10 -> (receiverP0 as Banco).nombre
            11 -> (receiverP0 as SetupPermission).key
            else -> (receiverP0 as Banco).nombre
        }
    }
}
