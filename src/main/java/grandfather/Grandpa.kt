/*
 * Grandpa's actor and the scripts he plays. Grandpa owns his VillageState and, on load, adds sound
 * events to his animations; startAction stops him and runs a script inside loadThen. GrandpaScript
 * queues helper steps such as going home or watching the UFO. Most other classes are ActionScripts
 * that walk him to a numbered spot and play their animations in order; the tree, snowman and pig
 * chase scripts also drive other actors or landscape settings.
 */
package grandfather

import actor.ActorScript
import aliens.UfoFlightScript
import animal.RunScript
import app.village.BenchNames
import app.village.HumanKind
import app.village.VillageArena
import app.village.grandpa.VillageState
import arena.ActionScript
import human.HumanInteractionStep
import motion.WalkToScript
import script.AnimationScript
import script.Script
import spineactor.SpineActor
import util.RandomUtil

class Grandpa(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf(
        { ScytheScript() }, { SpadeScript() }, { BucketScript() }, { BenchSitScript(3) }, { KiteScript() },
        { DuckScript() }, { SunbatheScript() }, { FishingScript() }, { MushroomScript() }
    )

    /**
     * One state per grandpa; scenes reach it through their villageState property, so phases and
     * the active scene live here.
     */
    val villageState = VillageState()

    init {
        name = "grandpa"
    }

    override fun onLoad() {
        // Each entry adds an event at a frame to an animation; for example,
        // "woodcutter/choop_wood" gets "snd" at frame 24.
        SOUND_EVENTS.forEach { (animation, events) -> events.forEach { getSpineObject().stateData.addEvent(animation, it.first, it.second) } }
    }

    /** Stops what grandpa is doing and runs [script]; after it he goes back to his routine. */
    fun startAction(script: Script) = loadThen {
        stop()
        runScript(script)
    }

    fun startDailyRoutine() = startRoutine()

    fun runGrandpaTest() = runTest()

    /**
     * Scenes name themselves by their key, so this compares the running script against a scene
     * key; with no script it is false.
     */
    fun isRunning(key: String) = script?.name == key

    companion object {
        /** The frames of the sound events in grandpa's scene animations. */
        val SOUND_EVENTS = mapOf(
            "schaman/dance" to listOf(66 to "snd", 78 to "snd", 84 to "snd"),
            "woodcutter/choop_wood" to listOf(24 to "snd"),
            "woodcutter/choop_wood_fail" to listOf(24 to "snd"),
            "woodcutter/choop_wood_fail_2" to listOf(24 to "snd"),
            "winter_fishing/success" to listOf(20 to "snd", 45 to "water_catch", 80 to "bucket"),
            "winter_fishing/fail" to listOf(40 to "water_catch", 70 to "throw"),
            "winter_fishing/fail_cola" to listOf(30 to "water_catch", 55 to "drinking_cola", 80 to "throw")
        )
    }
}

class GrandpaScript : ActorScript() {
    fun addHumanStep(step: HumanInteractionStep) = add(step)

    /** Grandpa walks home and opens the door. */
    fun returnHome() {
        add(WalkToScript(HOME_X))
        // This step opens the door and finishes in its own start, so the queue moves on in the
        // same frame.
        add(object : Script() {
            override fun onStart() {
                actor.village.doorController.open()
                finish()
            }
        })
    }

    /** Grandpa looks up at the sky while the UFO flies over. */
    fun setWatchSky() = add(object : Script() {
        // Built once with the step, so the check below watches the same flight the UFO was given.
        private val flight = UfoFlightScript()

        override fun onStart() {
            actor.village.ufo.runScript(flight)
            actor.playAnimation(0, "watch_sky", true)
        }

        override fun onUpdate(et: Float) {
            // Grandpa keeps looping "watch_sky" until the flight no longer runs; then this step
            // ends and the queue moves on.
            if (!flight.isRunning) finish()
        }
    })

    companion object {
        const val HOME_X = -360f
    }
}

class SkiScript : ActionScript(2, "ski/start", "ski/ride", "ski/finish")

/**
 * The number picks the middle animation: ExerciseScript(2) plays exercise/start, exercise/2,
 * exercise/finish after walking to spot 5.
 */
class ExerciseScript(number: Int) : ActionScript(5, "exercise/start", "exercise/$number", "exercise/finish")

class BucketScript : ActionScript(14, "bucket/fill", "bucket/carry", "bucket/pour")

class PaintScript(picture: Int) : ActionScript(6, "paint/start", "paint/$picture", "paint/finish")

class SleighScript : ActionScript(2, "sleigh/start", "sleigh/ride", "sleigh/finish")

class TurnsScript : ActionScript(-1, "turns/left", "turns/right")

class SwimScript : ActionScript(17, "swim/undress", "swim/swim", "swim/dress")

class ScytheScript : ActionScript(18, "scythe/start", "scythe/mow", "scythe/finish")

class DuckScript : ActionScript(17, "duck/feed")

class SkatingScript : ActionScript(17, "skating/start", "skating/skate", "skating/finish")

class FishingScript : ActionScript(16, "fishing/start", "fishing/wait", "fishing/catch", "fishing/finish")

class MushroomScript : ActionScript(19, "mushroom/search", "mushroom/pick")

class PullUpsScript : ActionScript(8, "pullups/start", "pullups/pull", "pullups/finish")

class SpadeScript : ActionScript(4, "spade/dig")

class KiteScript : ActionScript(10, "kite/launch", "kite/fly", "kite/land")

class SunbatheScript : ActionScript(11, "sunbathe/lie_down", "sunbathe/lie", "sunbathe/get_up")

/** Grandpa sits on his bench, whose name BenchNames gives, and sits, plays or reads there. */
class BenchSitScript(activity: Int) : ActionScript(
    12,
    *BenchNames.getBenchName(HumanKind.GRANDPA).let { arrayOf("$it/sit_down", "$it/${ACTIVITIES[activity]}", "$it/stand_up") }
) {
    companion object {
        /**
         * The constructor argument indexes this array, so 0 to 3 are valid; with bench name B,
         * BenchSitScript(3) plays B/sit_down, B/book, B/stand_up.
         */
        val ACTIVITIES = arrayOf("sit", "guitar", "balalayka", "book")
    }
}

/** Grandpa builds a snowman; its build time goes to the landscape setting, and it shows. */
class BuildSnowmanScript : ActionScript(9, "snowman/roll", "snowman/build") {
    init {
        // Records the build moment under "snowman_build_timestamp", then creates the snowman only
        // if no child named "snowman" exists yet, so repeated builds add no second one.
        onFinish {
            val arena = actor.village
            arena.landscape().settings().setTimestamp("snowman_build_timestamp", arena.landscapeModel().momentModel().moment.time())
            if (arena.container().getChildByName("snowman") == null) arena.worldModel.createSnowman(arena.snowmanSpine)
        }
    }
}

/** Grandpa kicks the apple tree, then shakes it; the tree plays along. */
class TreeScript : ActionScript(AppleTreeSpot) {
    init {
        add(TreeStep("tree/kick", "kick_tree"))
        add(TreeStep("tree/shake", "shake_apple_tree"))
        // The mega shake picks one of its two tree animations when the script is built, not when
        // the step starts.
        add(TreeStep("tree/shake_mega", RandomUtil.pick(arrayOf("shake_apple_tree_mega", "shake_apple_tree_mega2"))))
    }

    /** Ends when both grandpa's and the tree's animation have ended; the tree's "snd" events sound. */
    private class TreeStep(animation: String, private val treeAnimation: String) : AnimationScript(animation) {
        override fun onStart() {
            // Grandpa's own animation starts first, then the tree's, so both begin in the same
            // frame.
            super.onStart()
            val tree = actor.village.tree
            // Only callbacks of type 5 whose event is "snd" play a sound, and the file is named
            // after the tree animation.
            tree.playAnimation(0, treeAnimation, false).setListener { _, type, _, event ->
                if (type == 5 && event == "snd") actor.getArena().getSoundManager().createSound("village/$treeAnimation.ogg").play()
            }
        }

        override fun onUpdate(et: Float) {
            val tree = actor.village.tree
            // The test passes when the tree's track 0 is empty or complete, since null is not
            // false; only then is doStep called, with a block that puts the tree back on a looping
            // idle.
            if (tree.getSpineObject().state.getCurrent(0)?.isComplete != false) doStep(0, et) { tree.playAnimation(0, "idle", true) }
        }
    }

    companion object {
        const val AppleTreeSpot = 8
    }
}

/** Grandpa chases the pig, which runs off ahead of him, and gets his breath back. */
class PigChaseScript : ActionScript(-1, "pig_chase/tired") {
    override fun onStart() {
        val pig = actor.village.pig
        pig.loadThen {
            pig.appear()
            pig.direction = actor.direction
            // The pig starts 80 units ahead in grandpa's facing direction: +80 when he faces 1,
            // -80 otherwise.
            pig.worldX = actor.worldX + if (actor.direction == 1) 80f else -80f
            pig.runScript(RunScript("run"))
        }
        // Grandpa runs fast to 200 units short of the off-screen edge he faces; addFirst puts this
        // ahead of "pig_chase/tired", so he chases first and catches his breath at the end.
        addFirst(WalkToScript(actor.offscreenX(actor.direction) - if (actor.direction == 1) 200f else -200f).also { it.setFast(true) })
        super.onStart()
    }
}
