/*
 * Lanes carry fixed depths, and setLane copies them into an actor's worldZ. An Area draws one of
 * its lanes at random. The world keeps the nav graph and light model, plus a landscape that stays
 * null until attached.
 */
package world

import app.village.VillageLandscape
import graphics.LightModel
import nav.NavGraph

class VillageTrack {
    /** The lanes actors walk on, each at its depth. */
    enum class Line(val z: Float) {
        /**
         * The depths fall from -250 above the road to -460 on the far meadow.
         */
        ABOVE_ROAD(-250f), ROAD(-280f), BENCH(-320f), YARD(-340f), TREE(-360f), MEADOW(-420f), MEADOW_FAR(-460f)
    }
}

class Area(private val lines: List<VillageTrack.Line>) {
    /**
     * This throws on an empty lane list.
     */
    fun randomLine() = lines.random()
}

class VillageWorld(val navGraph: NavGraph) {
    private val meadow = Area(listOf(VillageTrack.Line.MEADOW, VillageTrack.Line.MEADOW_FAR))
    private val yard = Area(listOf(VillageTrack.Line.YARD, VillageTrack.Line.ABOVE_ROAD))
    val lightModel = LightModel()
    var landscape: VillageLandscape? = null
        private set

    fun meadow() = meadow

    fun yard() = yard

    fun attachLandscape(value: VillageLandscape) {
        landscape = value
    }
}
