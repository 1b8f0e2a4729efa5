package felines

import actor.ActorScript
import animal.BehaviourStep
import app.village.VillageArena
import arena.ActionScript
import base.Direction
import interactions.Approach
import motion.WalkToScript
import script.AnimationScript
import script.Script
import spineactor.SpineActor
import util.RandomUtil
import util.Range

class Cat(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf(
        { CatScript().also { it.add(WalkToScript(RandomUtil.inRange(homeRange()))) } },
        { ActionScript(-1, "wash") },
        { ActionScript(-1, "sleep/start", "sleep/loop", "sleep/finish") }
    )

    init {
        name = "cat"
    }

    override fun homeRange() = Range(-100f, 300f)

    private var secondary = false

    /** The second cat wears its own skin. */
    fun setSecondary(value: Boolean) {
        secondary = value
    }

    override fun onLoad() {
        if (secondary) getSpineObject().skeleton.setSkin("cat2")
    }

    fun startRoaming() = startRoutine()

    fun runCatTest() = runTest()
}

class CatScript(cat: Cat? = null) : ActorScript() {
    private var interactionName: String? = null
    private var fight = false
    private var bench = false

    init {
        cat?.let(::setActor)
    }

    fun setInteractionName(name: String) {
        interactionName = name
    }

    fun approach() = add(Approach())

    /** The cat fights the second cat, which comes up in front of it. */
    fun setFight() {
        fight = true
    }

    /** The cat goes to grandma's bench and lies down on it. */
    fun setBench() {
        bench = true
    }

    override fun onStart() {
        interactionName?.let(actor::setInteraction)
        if (fight) {
            val other = actor.village.cat2
            other.appear()
            other.worldZ = actor.worldZ
            other.worldX = actor.worldX + Direction.sign(actor.direction) * 50f
            other.direction = Direction.opposite(actor.direction)
            other.runScript(AnimationScript("fight"))
            add(AnimationScript("fight"))
        }
        if (bench) {
            add(WalkToScript(actor.getArena().getSpots().getSpot(BENCH_SPOT).getPosition().x))
            add(ActionScript(-1, "bench/lie_down", "bench/sleep", "bench/get_up"))
        }
        super.onStart()
    }

    companion object {
        const val BENCH_SPOT = 13
    }
}

/** The cat walks across the yard to the far side. */
class CatWalkPlan(script: CatScript) : BehaviourStep.Plan() {
    override fun steps(actor: SpineActor): List<Script> = listOf(WalkToScript(actor.offscreenX(actor.direction)))
}

object CatRoof {
    /** Up on the roof the cat stalks a bird, catches it and jumps down again. */
    class Plan : BehaviourStep.Plan() {
        override fun steps(actor: SpineActor): List<Script> =
            listOf(ActionScript(ROOF_SPOT, "roof/jump_up", "roof/stalk", "roof/catch_bird", "roof/jump_down"))
    }

    private const val ROOF_SPOT = 1
}
