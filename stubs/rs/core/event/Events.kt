// Engine stand-in: the engine's change event and the signal that hands values to its listeners.
package rs.core.event

class DeltaEvent(val delta: Any?)

class Signal<T>(private var current: T) {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun addListener(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun value(): Any? = current

    fun dispatch(value: T) {
        current = value
        listeners.toList().forEach { it(value) }
    }
}
