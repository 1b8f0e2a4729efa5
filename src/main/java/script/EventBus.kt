package script

import actor.FinishScript

/** A scene's messages: flags that are set and cleared, and events for the subscribers of a type. */
class EventBus {
    interface Listener<T> {
        fun onEvent(event: T)
    }

    class Event(val type: String, val sender: Any?, val data: Int = 0)

    private val flags = mutableSetOf<String>()
    private val listeners = mutableListOf<Pair<String, Listener<Event>>>()

    fun subscribe(type: String, listener: Listener<Event>) {
        listeners.add(type to listener)
    }

    fun unsubscribe(listener: Listener<Event>) {
        listeners.removeAll { it.second === listener }
    }

    fun post(message: Any) {
        if (message is SceneAction.SetFlag) flags.add(message.name)
        if (message is Event) listeners.filter { it.first == message.type }.forEach { it.second.onEvent(message) }
    }

    fun hasFlag(flag: String) = flag in flags

    fun removeFlag(flag: String) {
        flags.remove(flag)
    }
}

object SceneAction {
    class SetFlag(val name: String)
}

/** Puts the actor back in its standing pose and ends the scene. */
class ResetAction : FinishScript() {
    override fun onStart() {
        actor.resetPose()
        super.onStart()
    }
}
