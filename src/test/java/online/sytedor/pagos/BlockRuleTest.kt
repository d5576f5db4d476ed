/*
 * The block rule: which replies mean the server blocked this phone.
 */
package online.sytedor.pagos

import app.notification.BlockReasons.isBlocked
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockRuleTest {

    @Test
    fun aBlockedMotivoOrA401WithoutOneBlocks() {
        // A dispositivo_inactivo motivo blocks even with a 403. A 401 blocks unless the body names
        // another motivo. Code 0, meaning no reply, and 500 never block.
        assertTrue(isBlocked("{\"motivo\":\"dispositivo_inactivo\"}", 403))
        assertTrue(isBlocked("{\"error\":\"x\"}", 401))
        assertTrue(isBlocked(null, 401))
        assertFalse(isBlocked("{\"motivo\":\"otro\"}", 401))
        assertFalse(isBlocked(null, 0))
        assertFalse(isBlocked("{\"error\":\"x\"}", 500))
    }
}
