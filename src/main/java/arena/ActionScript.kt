package arena

import actor.ActorScript
import motion.WalkToScript
import script.AnimationScript

/**
 * An actor's activity: it goes to its spot, then plays its animations in order. With flag 1 the
 * actor is put on the spot at once instead of walking there.
 */
open class ActionScript(private val spot: Int = -1, vararg animations: String) : ActorScript() {
    init {
        animations.forEach { add(AnimationScript(it)) }
    }

    override fun onStart() {
        if (spot >= 0) {
            val position = actor.getArena().getSpots().getSpot(spot).getPosition()
            if (hasFlag(1)) actor.setWorldPositionXZ(position) else addFirst(WalkToScript(position.x))
        }
        super.onStart()
    }
}
