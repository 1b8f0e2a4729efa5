package animal

import actor.ActorScript
import motion.WalkToScript
import script.Script
import spineactor.SpineActor

enum class Pose(val animation: String) { STAND("idle"), SIT("sit") }

/** Runs the steps that its plan lays out for the actor. */
class BehaviourStep(private val plan: Plan) : ActorScript() {
    abstract class Plan {
        abstract fun steps(actor: SpineActor): List<Script>
    }

    override fun onStart() {
        plan.steps(actor).forEach(::add)
        super.onStart()
    }
}

/** Runs in the way the actor faces, in the given gait, until it is off screen. */
class RunScript(private val gait: String) : WalkToScript(0f) {
    init {
        setFast(true)
    }

    override val animation get() = gait

    override fun target() = actor.offscreenX(actor.direction)
}
