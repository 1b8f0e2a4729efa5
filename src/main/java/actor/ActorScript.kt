package actor

import script.Script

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

    private fun next() {
        while (isRunning) {
            if (queue.isEmpty()) decideNext()
            val step = queue.removeFirstOrNull() ?: return finish()
            current = step
            step.start(actor)
            if (!step.isFinished) return
        }
    }
}
