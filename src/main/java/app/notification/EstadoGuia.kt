/*
 * Pairs each SetupPermission with its CheckResult and answers lookups over that list.
 */
package app.notification

data class EstadoGuia(val pasos: List<Pair<SetupPermission, CheckResult>>) {
    /**
     * Takes the first matching pair, so later duplicates are ignored. Throws
     * NoSuchElementException when p is absent.
     */
    fun stepFor(p: SetupPermission): CheckResult = pasos.first { it.first == p }.second

    /**
     * Recomputed on every read, keeping the order of pasos.
     */
    val missingSteps: List<SetupPermission>
        get() = pasos
            .filter { it.second == CheckResult.FALTA }
            .map { it.first }

    companion object {
        // Brands checked by Formatting.isOemBrandListed.
        val oemBrands: Set<String> = setOf("xiaomi", "redmi", "poco")
    }
}
