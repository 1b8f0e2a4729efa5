/*
 * A cow actor with three activities, and the script for its walks. With enter set, that script
 * plays an "enter" animation before its queued steps.
 */
package cattle

import actor.ActorScript
import app.village.VillageArena
import arena.ActionScript
import motion.WalkToScript
import script.AnimationScript
import spineactor.SpineActor
import util.RandomUtil

class Cow(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf(
        { CowScript().also { it.add(WalkToScript(RandomUtil.inRange(walkRange()))) } },
        { ActionScript(-1, "graze/start", "graze/loop", "graze/finish") },
        { ActionScript(-1, "moo") }
    )
    override val width = 150f

    init {
        name = "cow"
    }

    fun startGrazing() = startRoutine()

    fun runCowTest() = runTest()
}

/** The cow's script; entering, the cow first comes into view where it stands. */
class CowScript : ActorScript() {
    private var enter = false

    fun setEnter(value: Boolean) {
        enter = value
    }

    override fun onStart() {
        // addFirst puts the entrance ahead of the walk the activity factory already queued, so the
        // cow shows up before it moves.
        if (enter) addFirst(AnimationScript("enter"))
        super.onStart()
    }
}
