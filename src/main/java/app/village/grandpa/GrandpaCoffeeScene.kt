/*
 * Supplies the idle scene "grandpa_coffee" with four weighted coffee idle animations for the base
 * idle scene to choose among.
 */
package app.village.grandpa

class GrandpaCoffeeScene : BaseIdleScene("grandpa_coffee") {
    override fun getIdleAnimations(): Array<Pair<Float, String>> {
        // Each idle's weight is 0.5, except coffee/idle_sniff at 0.1.
        val weight = 0.5f
        return arrayOf(
            weight to "coffee/idle",
            weight to "coffee/idle2",
            0.1f to "coffee/idle_sniff",
            weight to "coffee/idle_eat_snack"
        )
    }
}
