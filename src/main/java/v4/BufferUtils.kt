/*
 * Holds two helpers on okio's Buffer: a line reader that drops a trailing "\r\n" or "\n", and
 * a prefix matcher that checks buffered bytes against a trie flattened into an int array.
 * selectPrefix follows the buffer's linked segments, starting at the head, until the trie gives a
 * final index, a byte misses or the bytes run out.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package v4

import java.io.EOFException
import okio.Buffer
import okio.Options
import okio.Segment

internal val HEX_DIGITS = "0123456789abcdef".toByteArray(Charsets.UTF_8)

@Throws(EOFException::class)
internal fun Buffer.readUtf8LineStrict(limit: Long) = when {
  // The limit > 0 check keeps limit - 1 from reaching -1. Example: limit 5 with '\r' at 4 passes 4
  // to readString and skips 2; limit 0 takes the else branch, passing 0 and skipping 1.
  limit > 0 && get(limit - 1) == '\r'.code.toByte() -> {
    // Read everything until '\r\n', then skip the '\r\n'.
    readString(limit - 1, Charsets.UTF_8)
        .also { skip(2) }
  }

  else -> {
    // Read everything until '\n', which might be the last byte of the buffer.
    readString(limit, Charsets.UTF_8)
        .also { skip(1) }
  }
}

internal fun Buffer.selectPrefix(
    options: Options,
    selectTruncated: Boolean,
): Int {
  val head = this.head
  return when {
    head != null -> {
      // Take as much as we can from the head buffer.
      var data = head.data
      var pos = head.pos
      var limit = head.limit
      val trie = options.trie
      var segment: Segment? = head
      var triePos = 0
      var result = -1

      // Each trie node begins with two ints: a negative count of bytes to scan or a positive count
      // of choices, then the prefix index matched at that node, or -1.
      traverseTrie@ while (true) {
        val scanOrSelect = trie[triePos++]
        val prefixIndex = trie[triePos++]
        if (prefixIndex != -1) {
          result = prefixIndex
        }

        if (segment == null) break

        val nextStep: Int
        if (scanOrSelect < 0) {
          // Scan: the following bytes must match the trie one after another.
          val branchCount = -1 * scanOrSelect
          val scanLimit = triePos + branchCount
          while (true) {
            val byteValue = data[pos++].toInt() and 0xff
            if (byteValue != trie[triePos++]) return result
            val scanComplete = triePos == scanLimit
            if (pos == limit) {
              segment = segment!!.next!!
              pos = segment.pos
              data = segment.data
              limit = segment.limit
              // Coming back round to head means no bytes remain, so an unfinished scan counts as
              // truncated.
              if (segment === head) {
                if (!scanComplete) break@traverseTrie
                segment = null
              }
            }
            if (scanComplete) {
              nextStep = trie[triePos]
              break
            }
          }
        } else {
          // Select: linear search of the row for the matching byte.
          val choiceCount = scanOrSelect
          val byteValue = data[pos++].toInt() and 0xff
          val selectLimit = triePos + choiceCount
          while (true) {
            if (triePos == selectLimit) return result
            if (byteValue == trie[triePos]) {
              // A select row lists choiceCount bytes followed by choiceCount next steps. With
              // choiceCount 2, bytes [0x61, 0x62] and input 0x62, nextStep is read from
              // trie[triePos + 2].
              nextStep = trie[triePos + choiceCount]
              break
            }
            triePos++
          }
          if (pos == limit) {
            segment = segment.next!!
            pos = segment.pos
            data = segment.data
            limit = segment.limit
            if (segment === head) {
              segment = null
            }
          }
        }

        // A non-negative step is a final prefix index, while a negative one is the negated trie
        // position of the next node.
        if (nextStep >= 0) return nextStep
        triePos = -nextStep
      }

      // When input runs out before a final index and selectTruncated is set, the result is -2,
      // even if a shorter prefix already matched.
      if (selectTruncated) return -2
      result
    }

    selectTruncated -> -2
    else -> -1
  }
}
