package app.village.grandpa

import actor.ActorController
import actor.ActorScript
import actor.AnimationController
import actor.FinishScript
import animation.Animation
import animation.TimedAnimation
import audio.SoundPlayer
import behavior.WalkScript
import display.Entity
import geom.Point
import grandfather.Grandpa
import grandfather.GrandpaScript
import graphics.Camera
import rs.core.log
import script.EventBus
import script.Script
import stage.StageFx
import util.WeightedChoice
import kotlin.random.Random

/**
 * A scene is a script that grandpa runs. Started, it is created and loaded, queues its steps and
 * plays them in order; when the queue runs dry it decides its next step, and it ends when none
 * comes or a finishing step is reached. Ended or cancelled, it releases its props, sounds and
 * listeners, and grandpa goes back to his routine.
 */
abstract class BaseVillageScene(private val key: String) : ActorScript(), Entity {
    override val name get() = key
    open val motionController = ActorController()
    open val script = AnimationController(this)
    val eventBus = EventBus()
    val soundPlayer = SoundPlayer()
    private var elapsed = 0f
    val spine get() = actor.getSpineObject()
    val spineState get() = spine.state
    val world get() = actor.village.getWorld()
    val camera get() = Camera(actor)
    val villageState get() = (actor as Grandpa).villageState
    val seasonId get() = actor.landscape.context.season().id()

    fun getStage() = actor.getArena()

    fun getSpineContext() = actor.getArena()

    fun getEnvironment() = actor.landscape.context

    /** The season decides how the day is played. */
    fun getPlayType() = seasonId

    fun getRandom(): Random = Random

    fun getCondition() = Condition(seasonId)

    fun getSpineData() = spine.skeletonData

    fun getElapsedSeconds() = elapsed

    override fun getLocation() = actor.getArena().getSpots()

    override fun placeAt(position: Point) = actor.setWorldPositionXZ(position)

    fun setDirection(direction: Int) {
        actor.direction = direction
    }

    fun enter() = actor.appear()

    fun runScript(step: Script) = add(step)

    fun addAction(step: Script) = add(step)

    /** Once the steps queued so far are done, hands the scene to [listener]. */
    fun whenReady(listener: (Entity) -> Unit) = add(object : Script() {
        override fun onStart() {
            listener(this@BaseVillageScene)
            finish()
        }
    })

    /** Grandpa walks back home. */
    fun createLeaveScript() = WalkScript(Point(GrandpaScript.HOME_X, actor.worldZ))

    fun createFx(): Script = StageFx.Action(2)

    fun playAnimation(animation: String) = add(TimedAnimation(animation))

    fun isPhaseDone(phase: Int) = villageState.phase(key) >= phase

    fun setPhase(phase: Int) = villageState.setPhase(key, phase)

    fun moveCamera(distance: Int) = log("camera $distance")

    fun prepareStage() = log("stage prepared for $key")

    protected open fun onCreate() = initBucket()

    protected open fun initBucket() {}

    protected open fun onLoad() {}

    protected open fun subscribeEvents() {}

    protected open fun unsubscribeEvents() {}

    protected open fun startScene() {}

    protected open fun addScripts() {}

    protected open fun disposeScene() {}

    protected open fun releaseSounds() {}

    protected open fun decideNextAction() {}

    protected open fun resetAttachments(animation: Animation) {}

    open fun isAvailable() = true

    open fun isBaseAnimAllowed(baseAnim: String) = true

    open fun canWalk() = true

    open fun getWalkAnimation(walkAnim: String, isFaceless: Boolean): String? = if (isFaceless) "rotation/0" else "walk"

    open fun getTransitionTime(cur: String, next: String) = 0.25f

    override fun onStart() {
        if (!isAvailable()) {
            log("$key is not available")
            return finish()
        }
        villageState.activeScene = key
        onCreate()
        subscribeEvents()
        onLoad()
        startScene()
        addScripts()
        motionController.apply()
        onFinish(::end)
        super.onStart()
    }

    override fun onUpdate(et: Float) {
        elapsed += et
        super.onUpdate(et)
    }

    override fun onCancel() {
        super.onCancel()
        end()
    }

    override fun decideNext() = decideNextAction()

    override fun onStep(step: Script) {
        if (step is Animation) resetAttachments(step)
    }

    private fun end() {
        disposeScene()
        releaseSounds()
        unsubscribeEvents()
        villageState.activeScene = null
    }

    companion object {
        fun getColorSlotNames() = listOf("skin", "shirt", "trousers")
    }
}

/** Plays idles drawn by their weights until the scene has run [DURATION] seconds. */
abstract class BaseIdleScene(key: String) : BaseVillageScene(key) {
    abstract fun getIdleAnimations(): Array<Pair<Float, String>>

    override fun decideNextAction() {
        if (getElapsedSeconds() < DURATION) playAnimation(WeightedChoice(getIdleAnimations()).pick())
    }

    companion object {
        const val DURATION = 30f
    }
}

/** Grandpa's condition for hard work: the colder the season, the fitter he is. */
class Condition(season: String) {
    private val fraction = when (season) {
        "winter" -> 1f
        "summer" -> 0f
        else -> 0.5f
    }

    fun getLevel() = 1 + (fraction * 2).toInt()

    fun getFraction() = fraction
}

/** The phases each scene has done, and the scene now playing. */
class VillageState {
    private val phases = mutableMapOf<String, Int>()
    var activeScene: String? = null

    fun isActive() = activeScene != null

    fun phase(key: String) = phases[key] ?: 0

    fun setPhase(key: String, phase: Int) {
        phases[key] = phase
    }
}

object FishPool {
    fun fishes() = listOf("perch", "roach", "pike", "bream", "gold_fish")

    fun garbage() = listOf("boot", "banka", "bottle", "tire")
}
