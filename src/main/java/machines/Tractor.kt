package machines

import app.village.VillageArena
import base.Direction
import motion.WalkToScript
import spineactor.SpineActor

class Tractor(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf({ TractorScript().also { it.setFromEdge(); it.setPassThrough(true) } })
    override val width = 200f

    init {
        name = "tractor"
    }

    fun startDriving() = startRoutine()
}

/**
 * The tractor drives along the road: from the edge behind it when set so, and on through to the
 * far edge when passing through, else to the middle of the road.
 */
class TractorScript : WalkToScript(0f) {
    private var passThrough = false
    private var fromEdge = false
    override val animation get() = "drive"

    fun setPassThrough(value: Boolean) {
        passThrough = value
    }

    fun setFromEdge() {
        fromEdge = true
    }

    override fun target() = if (passThrough) actor.offscreenX(actor.direction) else actor.visibleRange().center()

    override fun onStart() {
        actor.appear()
        if (fromEdge) actor.worldX = actor.offscreenX(Direction.opposite(actor.direction))
        super.onStart()
    }
}
