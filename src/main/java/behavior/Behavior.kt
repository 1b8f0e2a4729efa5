package behavior

import app.village.grandpa.BaseVillageScene
import base.Direction
import geom.Point
import motion.WalkToScript
import rs.lib.mp.spine.FPS
import script.AnimationScript
import task.WaitTask

/** A short pause of one second. */
class PauseScript : WaitTask(FPS.toInt())

/** Turns the actor to face the direction, unless it faces it already. */
class TurnScript(private val direction: Int) : AnimationScript("turn") {
    init {
        onFinish { actor.direction = direction }
    }

    override fun onStart() = if (actor.direction == direction) finish() else super.onStart()
}

/**
 * Walks to a point, or a few steps in a direction, with the walk animation the scene gives. Where
 * the scene can't walk, the actor is put there at once.
 */
class WalkScript private constructor(private val point: Point?, private val way: Int) : WalkToScript(0f) {
    constructor(point: Point) : this(point, 0)
    constructor(direction: Int) : this(null, direction)

    private var walkAnimation: String? = "walk"
    override val animation get() = walkAnimation

    override fun target() = point?.x ?: (actor.worldX + Direction.sign(way) * STEPS)

    override fun onStart() {
        val scene = actor.script as? BaseVillageScene ?: return super.onStart()
        val walking = scene.canWalk()
        walkAnimation = scene.getWalkAnimation(actor.getSpineObject().state.getCurrent(0)?.animationName ?: "", !walking)
        if (walking) return super.onStart()
        walkAnimation?.let { actor.playAnimation(0, it, false) }
        actor.worldX = target()
        finish()
    }

    companion object {
        const val STEPS = 150f
    }
}
