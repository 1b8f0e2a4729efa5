package storks

import actor.ActorScript
import arena.ActionScript
import arena.Arena
import rs.core.task.CompoundTask
import rs.core.task.Task
import spineactor.SpineActor

/** The storks' nest on the roof, the stork and its mate. */
class StorkController : Arena.Part() {
    private lateinit var nest: Nest
    private lateinit var stork: SpineActor
    private lateinit var mate: SpineActor

    fun nest() = nest

    fun stork() = stork

    fun mate() = mate

    /** Each attach loads new actors: detach disposes the last ones with the container's children. */
    fun load(): Task? {
        nest = add(Nest(arena), "stork_nest")
        stork = add(SpineActor(arena), "stork")
        mate = add(SpineActor(arena), "stork_mate")
        val result = CompoundTask()
        listOf(nest, stork, mate).forEach { result.addOrNot(it.load()) }
        result.start()
        return result
    }

    private fun <T : SpineActor> add(actor: T, name: String) = actor.also {
        it.name = name
        arena.container().addChild(it)
    }

    class Nest(arena: Arena) : SpineActor(arena) {
        fun start() {
            appear()
            setWorldPositionXZ(getArena().getSpots().getSpot(NEST_SPOT).getPosition())
            playAnimation(0, "idle", true)
        }
    }

    companion object {
        const val NEST_SPOT = 2
    }
}

/** A stork flies in to its nest, lands and clatters. */
open class StorkScript(private val controller: StorkController) : ActionScript(-1, "fly_in", "land", "clatter") {
    override fun onStart() {
        actor.appear()
        actor.worldX = controller.nest().worldX
        super.onStart()
    }
}

class MateScript(controller: StorkController) : StorkScript(controller)

/** The stork flies across with a bundle (a baby in it, or empty), drops it and flies away. */
class BabyDeliveryScript(private val withBaby: Boolean) : ActorScript() {
    override fun onStart() {
        actor.appear()
        actor.getSpineObject().setAttachment("bundle", if (withBaby) "baby" else "bundle")
        add(ActionScript(-1, "fly_bundle", "drop", "fly_away"))
        onFinish { actor.getSpineObject().setAttachment("bundle", "") }
        super.onStart()
    }
}
