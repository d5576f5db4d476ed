/*
 * Stand-in for androidx.work.Clock, which work-runtime 2.8.1 lacks (it came with 2.9).
 */
package work

interface Clock
