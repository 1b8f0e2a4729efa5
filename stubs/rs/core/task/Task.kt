// Engine stand-in: the engine's tasks. A task is started, may be updated, and finishes once.
package rs.core.task

open class Task {
    var isStarted = false
        private set
    var isFinished = false
        private set
    private var index = 0
    private val finishListeners = mutableListOf<() -> Unit>()

    fun setIndex(i: Int) {
        index = i
    }

    fun onFinish(listener: () -> Unit) {
        if (isFinished) listener() else finishListeners.add(listener)
    }

    fun start() {
        isStarted = true
        doStart()
    }

    fun update() {
        if (isStarted && !isFinished) doUpdate()
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        doFinish()
        finishListeners.toList().forEach { it() }
    }

    protected open fun doStart() {}
    protected open fun doUpdate() {}
    protected open fun doFinish() {}

    companion object {
        fun done(): Task = Task().also { it.start(); it.finish() }
    }
}

class CompoundTask : Task() {
    private val children = mutableListOf<Task>()

    fun add(task: Task) {
        children.add(task)
        task.onFinish(::finishWhenAllDone)
    }

    fun addOrNot(task: Task?) {
        if (task != null) add(task)
    }

    override fun doStart() {
        children.filter { !it.isStarted }.forEach { it.start() }
        finishWhenAllDone()
    }

    private fun finishWhenAllDone() {
        if (isStarted && children.all { it.isFinished }) finish()
    }
}
