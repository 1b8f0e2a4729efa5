/*
 * Grandma's routine picks a random chore from her activity list after each idle spell, and her
 * other methods start one script at once. Both startChore and milkCow load the Spine object before
 * cancelling what runs. The small script classes at the end fix her yoga and portrait animation
 * triples.
 */
package granny

import actor.ActorScript
import app.village.BenchNames
import app.village.HumanKind
import app.village.VillageArena
import arena.ActionScript
import felines.CatScript
import motion.WalkToScript
import script.AnimationScript
import script.Script
import spineactor.SpineActor

class Grandma(arena: VillageArena) : SpineActor(arena) {
    /**
     * These are factories, not scripts: the routine calls one at random each time, so every run
     * gets a fresh script that can finish again.
     */
    override val activities = listOf(
        { ActionScript(3, "sweep/start", "sweep/loop", "sweep/finish") },
        { ActionScript(7, "flowers/water") },
        { ActionScript(15, "laundry/hang") },
        { ActionScript(4, "chickens/feed") }
    )

    init {
        // This also serves as her Spine name, since load falls back to name when no Spine name is
        // set.
        name = "grandma"
    }

    fun startChore(script: Script) = loadThen {
        stop()
        runScript(script)
    }

    fun runHumanScript(script: Script) = runScript(script)

    fun startHousework() = startRoutine()

    fun runGrandmaTest() = runTest()

    /** Grandma goes to the cow with her pail and milks it; the cow stands still meanwhile. */
    fun milkCow() {
        val cow = village.cow
        cow.loadThen {
            cow.stop()
            val script = GrandmaScript()
            // With the cow at x 300 she walks to 240, just to its left.
            script.add(WalkToScript(cow.worldX - 60f))
            script.addThen(object : AnimationScript("milk/milk") {
                override fun onStart() {
                    super.onStart()
                    // The cow's pose starts with the milking animation, not while she is still
                    // walking.
                    cow.playAnimation(0, "milk/stand", false)
                }
            }) { cow.resumeIdle() }
            startChore(script)
        }
    }

    /** Grandma sits down on her bench, whose name BenchNames gives, beside the cat. */
    fun joinCatOnBench(flags: UInt) {
        // For GRANDMA this gives "grandma_bench", so she plays "grandma_bench/sit_down" and so on.
        val bench = BenchNames.getBenchName(HumanKind.GRANDMA)
        val script = ActionScript(CatScript.BENCH_SPOT, "$bench/sit_down", "$bench/stroke_cat", "$bench/stand_up")
        script.setFlags(flags)
        startChore(script)
    }
}

class GrandmaScript : ActorScript()

class GrandmaYogaScript : ActionScript(5, "yoga/start", "yoga/pose", "yoga/finish")

class PortraitPoseScript : ActionScript(7, "portrait/sit_down", "portrait/pose", "portrait/stand_up")
