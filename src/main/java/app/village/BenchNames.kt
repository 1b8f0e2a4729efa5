/*
 * Maps each HumanKind to the name of that person's bench.
 */
package app.village

object BenchNames {
    fun getBenchName(human: HumanKind): String {
        return when (human) {
            HumanKind.GRANDPA -> "grandpa_bench"
            HumanKind.GRANDMA -> "grandma_bench"
        }
    }
}
