/*
 * Adds one line of the diagnostics report: the probe's name and its answer. A probe that throws
 * does not stop the report; its failure becomes its answer.
 */
package app.log

fun MutableList<String>.addProbe(name: String, probe: () -> Any?) {
    val answer = try {
        probe().toString()
    } catch (t: Throwable) {
        // For example "installer: error SecurityException: not allowed".
        "error " + t.javaClass.simpleName + ": " + t.message
    }
    add("$name: $answer")
}
