/*
 * Wraps one Clock in a public field that Java callers can read directly.
 */
package app.core

import androidx.work.Clock

class ClockHolder(@JvmField val clock: Clock) {
}
