package spineactor

import actor.ActorScript
import animal.Pose
import app.village.VillageArena
import arena.Arena
import geom.Point
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.TracePath
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import util.Range
import world.VillageTrack

/**
 * A village actor drawn by one Spine object. It runs one script at a time; between scripts it
 * idles and, once a routine is started, takes the routine's next activity after [IDLE_SECONDS].
 * A transient actor (a passing creature) leaves the arena when its script ends.
 */
open class SpineActor(private val arena: Arena, private val transient: Boolean = false) : Actor() {
    var direction = 1
    var worldX = 0f
    var worldZ = 0f
    var trace: TracePath? = null
    var script: Script? = null
        private set
    open val width = 60f
    var visible = false
        private set
    private var spineName = ""
    private var spineDir = ""
    private var atlasName = ""
    private var skeletonNames = emptyArray<String>()
    private var idleAnimation = "idle"
    private var scale = 1f
    private val loadListeners = mutableListOf<(SpineActor) -> Unit>()
    protected open val activities = emptyList<() -> Script>()
    private var routine = false
    private var idleLeft = -1f
    private var lane = VillageTrack.Line.ROAD
    private var resting = false
    private var interaction: String? = null
    private val props = mutableMapOf<String, Int>()
    private var pseudoZ = Float.NaN
    var attachedInteraction: Any? = null
        private set

    val landscape get() = arena.landscape()
    val village get() = arena as VillageArena

    fun getArena() = arena

    fun setSpineName(value: String) {
        spineName = value
    }

    fun setSpineDir(value: String) {
        spineDir = value
    }

    fun setAtlasName(value: String) {
        atlasName = value
    }

    fun setSkeletonNames(value: Array<String>) {
        skeletonNames = value
    }

    fun setIdleAnimation(value: String) {
        idleAnimation = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun setWorldPositionXZ(position: Point) {
        worldX = position.x
        worldZ = position.y
    }

    /** Creates the actor's Spine object; null when it is there already. */
    fun load(): Task? {
        if (content is SpineObject) return null
        content = SpineObject(spineName.ifEmpty { name })
        onLoad()
        loadListeners.toList().forEach { it(this) }
        loadListeners.clear()
        return Task.done()
    }

    protected open fun onLoad() {}

    fun loadThen(then: () -> Unit): Task? = load().also { then() }

    /** Runs [listener] once loaded; an actor not loaded yet loads on the engine thread. */
    fun onLoaded(listener: (SpineActor) -> Unit) {
        if (content is SpineObject) return listener(this)
        loadListeners.add(listener)
        arena.engine().threadController.post { if (!isDisposed) load() }
    }

    fun getSpineObject(): SpineObject {
        load()
        return content as SpineObject
    }

    fun playAnimation(track: Int, animation: String, loop: Boolean): SpineTrackEntry =
        getSpineObject().state.setAnimation(track, animation, loop)

    fun runScript(script: Script, then: (() -> Unit)? = null) {
        stop()
        this.script = script
        script.onFinish {
            if (this.script === script) {
                this.script = null
                if (transient) dispose() else if (then != null) then() else resumeIdle()
            }
        }
        script.start(this)
    }

    fun playScript(script: Script) = runScript(script)

    /** Cancels the running script and holds the routine until the actor idles again. */
    fun stop() {
        val running = script
        script = null
        running?.cancel()
        idleLeft = -1f
    }

    /** Leaves any interaction and idles; a started routine goes on after [IDLE_SECONDS]. */
    fun resumeIdle() {
        interaction = null
        attachedInteraction = null
        playAnimation(0, idleAnimation, true)
        if (routine) idleLeft = IDLE_SECONDS
    }

    protected fun startRoutine() {
        routine = true
        stop()
        resumeIdle()
    }

    /** Runs every activity of the actor, one after another. */
    protected fun runTest() {
        val test = ActorScript()
        activities.forEach { test.add(it()) }
        runScript(test)
    }

    fun appear() {
        visible = true
    }

    fun setLane(value: VillageTrack.Line) {
        lane = value
        worldZ = value.z
    }

    fun placeOnLane() {
        worldZ = lane.z
        appear()
    }

    fun visibleRange() = Range(-600f, 600f)

    open fun homeRange() = Range(-200f, 200f)

    fun walkRange() = Range(-900f, 900f)

    fun offscreenX(side: Int) = if (side == 1) visibleRange().end + width else visibleRange().start - width

    fun setPose(value: Pose) {
        playAnimation(0, value.animation, true)
    }

    fun resetPose() = setPose(Pose.STAND)

    fun setResting(value: Boolean) {
        if (resting && !value) playAnimation(0, "rest/stand_up", false)
        resting = value
    }

    /** Shows the named prop in one of the actor's attach slots; the engine places it. */
    fun attach(slot: Int, mode: Int, name: String, bone: String?, rotation: Float, scale: Float, offset: Point, pivot: Point? = null, weight: Float = 1f) {
        props[name] = slot
        getSpineObject().setAttachment("slot$slot", name)
    }

    fun detach(name: String) {
        props.remove(name)?.let { getSpineObject().setAttachment("slot$it", "") }
    }

    fun detachAll() = props.keys.toList().forEach(::detach)

    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    fun setInteraction(name: String?) {
        interaction = name
    }

    fun isInInteraction(name: String) = interaction == name

    fun attachInteraction(value: Any?) {
        attachedInteraction = value
    }

    override fun update(dt: Float) {
        super.update(dt)
        script?.update(dt)
        if (script == null && idleLeft >= 0f && activities.isNotEmpty()) {
            idleLeft -= dt
            if (idleLeft < 0f) runScript(activities.random()())
        }
    }

    override fun doDispose() {
        stop()
        content.dispose()
    }

    companion object {
        const val IDLE_SECONDS = 5f
    }
}
