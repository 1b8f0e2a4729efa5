// Engine stand-in: the landscape the engine hosts, its context and the spots of its layout.
package yo.lib.mp.gl.landscape.context

import arena.Arena
import geom.Point
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.lib.mp.model.landscape.LandscapeModel

class LandscapeContextDelta(val all: Boolean = false, val locationChanged: Boolean = false)

/** One context: its season, state and model all read the model's one season. */
class LandscapeContext(val model: LandscapeModel) {
    val onChange = Signal<DeltaEvent?>(null)
    val state get() = model

    fun windSpeed() = model.wind().speed

    fun season() = model.season
}

abstract class Landscape(private val landscapeModel: LandscapeModel) {
    val context = LandscapeContext(landscapeModel)
    val projector = Any()
    val spots = Spots()
    var pauseTime = 0L
    abstract val arena: Arena

    fun model() = landscapeModel

    fun settings() = landscapeModel.settings

    fun lastPauseTime() = pauseTime

    open fun attach() = arena.attach()
}

/** The stand-in layout: spot i lies at x = 60 * (i % 20) - 600, z = -300 - 40 * (i / 20). */
class Spots {
    fun getSpot(id: Int) = Spot(Point(60f * (id % 20) - 600f, -300f - 40f * (id / 20)))
}

class Spot(private val position: Point) {
    fun getPosition() = position
}
