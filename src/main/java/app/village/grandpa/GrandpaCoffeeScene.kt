package app.village.grandpa

class GrandpaCoffeeScene : BaseIdleScene("grandpa_coffee") {
    override fun getIdleAnimations(): Array<Pair<Float, String>> {
        // Each pair's Float is 0.5, except coffee/idle_sniff at 0.1.
        val audio: Float = 0.5f
        return arrayOf(
            audio to "coffee/idle",
            audio to "coffee/idle2",
            0.1f to "coffee/idle_sniff",
            audio to "coffee/idle_eat_snack"
        )
    }

    companion object
}
