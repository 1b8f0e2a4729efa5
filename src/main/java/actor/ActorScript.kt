package actor

import app.village.grandpa.BaseVillageScene
import rs.lib.mp.spine.SpineTrackEntry
import script.Script
import skeleton.AnimationData

/**
 * Runs its steps one after another on its actor. When the queue runs dry, [decideNext] may queue
 * more; otherwise the script finishes. Started empty, it waits one frame for steps to be added.
 */
open class ActorScript : Script() {
    private val queue = ArrayDeque<Script>()
    private var current: Script? = null

    fun add(step: Script) {
        queue.addLast(step)
    }

    fun addLast(step: Script) = add(step)

    fun addFirst(step: Script) = queue.addFirst(step)

    fun addThen(step: Script, then: () -> Unit) {
        step.onFinish(then)
        add(step)
    }

    override fun onStart() {
        if (queue.isNotEmpty()) next()
    }

    override fun onUpdate(et: Float) {
        val step = current ?: return next()
        step.update(et)
        if (step.isFinished) next()
    }

    override fun onCancel() {
        current?.cancel()
    }

    protected open fun decideNext() {}

    /** Called before each step starts. */
    protected open fun onStep(step: Script) {}

    private fun next() {
        while (isRunning) {
            if (queue.isEmpty()) decideNext()
            val step = queue.removeFirstOrNull() ?: return finish()
            current = step
            onStep(step)
            step.start(actor)
            if (step is FinishScript) return finish()
            if (!step.isFinished) return
        }
    }
}

/** Ends the script that runs it, whatever is still queued there. */
open class FinishScript : Script() {
    override fun onStart() = finish()
}

/** Moves or places a script's actor when the script starts. */
open class ActorController {
    open fun apply() {}
}

/** Plays a script's animations on its actor, with the scene's transition time as their mix. */
open class AnimationController(private val script: ActorScript) {
    private var loop = false

    open fun playAnimation(trackNumber: Int, animation: AnimationData): SpineTrackEntry? {
        val state = script.actor.getSpineObject().state
        val current = state.getCurrent(trackNumber)?.animationName ?: ""
        val name = animation.getAnimation() as String
        val entry = state.setAnimation(trackNumber, name, loop)
        (script as? BaseVillageScene)?.let { entry.mixDuration = it.getTransitionTime(current, name) }
        return entry
    }

    fun setAnimation(trackNumber: Int, animation: String, loop: Boolean): SpineTrackEntry? {
        this.loop = loop
        return playAnimation(trackNumber, AnimationData(animation))
    }
}
