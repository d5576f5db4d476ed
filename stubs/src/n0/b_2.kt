/*
 * Stand-in for androidx.emoji2.text.flatbuffer.MetadataList (emoji2 1.4.0), the flatbuffers table
 * that app.payments.util.readMetadata positions by hand. Its position, vtable start, vtable size
 * and buffer are Table's protected or private fields (and the class ships in the AAR's
 * libs/repackaged.jar, which is not on the class path). Only those members.
 */
package n0

import java.nio.ByteBuffer

class b_2 {

    /** Table.bb_pos: where the table starts. */
    @JvmField
    var c: Int = 0

    /** Table.vtable_start. */
    @JvmField
    var d: Int = 0

    /** Table.vtable_size. */
    @JvmField
    var e: Int = 0

    /** Table.bb: the little-endian buffer the table is read from. */
    @JvmField
    var f: ByteBuffer? = null
}
