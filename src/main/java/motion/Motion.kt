package motion

import actor.ActorController
import actor.ActorScript
import display.Entity
import geom.Point
import interactions.Interaction
import script.AnimationScript
import script.Script
import kotlin.math.abs
import kotlin.math.sign

/** Walks (or, fast, runs) its actor along x to the given point. */
open class WalkToScript(private val x: Float) : Script() {
    private var fast = false
    protected open val animation: String? get() = if (fast) "run" else "walk"
    private var to = x

    protected open fun target() = x

    fun setFast(value: Boolean) {
        fast = value
    }

    override fun onStart() {
        to = target()
        actor.direction = if (to >= actor.worldX) 1 else 2
        animation?.let { actor.playAnimation(0, it, true) }
    }

    override fun onUpdate(et: Float) {
        val step = (if (fast) 240f else 80f) * et
        val distance = to - actor.worldX
        if (abs(distance) <= step) {
            actor.worldX = to
            finish()
        } else {
            actor.worldX += sign(distance) * step
        }
    }
}

/**
 * One actor's side of an interaction: it walks to its place at the meeting point (with flag 1 it is
 * put there at once), waits there for the other side when synchronised, then plays its part.
 */
open class InteractionStep(private val side: Interaction.Side) : ActorScript() {
    protected var sync = false

    override fun onStart() {
        if (hasFlag(1)) actor.worldX = side.x() else add(WalkToScript(side.x()))
        if (sync) add(side.meet())
        add(AnimationScript(side.animation()))
        super.onStart()
    }
}

/** With mode 1, puts its target on the spot (shifted by the offset) when the target's scene starts. */
abstract class TargetMotion : ActorController() {
    private var spotId = 0
    private var offset = 0f
    private var mode = 0
    private var enabled = false

    fun setSpotId(value: Int) {
        spotId = value
    }

    fun setOffset(value: Float) {
        offset = value
    }

    fun setMode(value: Int) {
        mode = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    abstract fun getTarget(): Entity

    override fun apply() {
        if (!enabled || mode != 1) return
        val target = getTarget()
        val position = target.getLocation().getSpot(spotId).getPosition()
        target.placeAt(Point(position.x + offset, position.y))
    }
}
