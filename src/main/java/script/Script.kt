package script

import rs.lib.mp.spine.SpineTrackEntry
import spineactor.SpineActor

/**
 * A step of an actor's behaviour. It starts on its actor, is updated each frame while it runs and
 * finishes once; a cancelled script never finishes.
 */
open class Script {
    open val name: String = ""
    @set:JvmName("assignActor")
    lateinit var actor: SpineActor
    private var flags = 0u
    private val finishListeners = mutableListOf<() -> Unit>()
    var isRunning = false
        private set
    var isFinished = false
        private set

    fun setFlags(value: UInt) {
        flags = value
    }

    fun hasFlag(flag: Int) = (flags and flag.toUInt()) != 0u

    fun setActor(value: SpineActor) {
        actor = value
    }

    fun onFinish(listener: () -> Unit) {
        finishListeners.add(listener)
    }

    fun start(actor: SpineActor) {
        this.actor = actor
        isRunning = true
        onStart()
    }

    fun update(dt: Float) {
        if (isRunning) onUpdate(dt)
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        finishListeners.toList().forEach { it() }
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        onCancel()
    }

    protected open fun onStart() {}

    protected open fun onUpdate(et: Float) {}

    protected open fun onCancel() {}

    /** Once the animation on [track] has ended, runs [then] and finishes this script. */
    protected fun doStep(track: Int, et: Float, then: () -> Unit) {
        if (actor.getSpineObject().state.getCurrent(track)?.isComplete != false) {
            then()
            finish()
        }
    }
}

/** Plays one animation on track 0 of its actor and finishes when the animation ends. */
open class AnimationScript(private val animationName: String) : Script() {
    private var startListener: ((SpineTrackEntry) -> Unit)? = null
    private var eventListener: ((String) -> Unit)? = null

    fun setOnStart(listener: (SpineTrackEntry) -> Unit) {
        startListener = listener
    }

    fun setOnEvent(listener: (String) -> Unit) {
        eventListener = listener
    }

    override fun onStart() {
        val entry = actor.playAnimation(0, animationName, false)
        startListener?.invoke(entry)
        eventListener?.let { listener -> entry.setListener { _, type, _, event -> if (type == 5) listener(event) } }
    }

    override fun onUpdate(et: Float) = doStep(0, et) {}
}
