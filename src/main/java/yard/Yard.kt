package yard

import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.landscape.LandscapeModel

/** The house door: humans open it on their way home; it plays its open and close animations. */
class DoorController(private val spine: SpineObject, private val model: LandscapeModel) {
    private var open = false

    fun isOpen() = open

    fun open() {
        if (open) return
        open = true
        spine.state.setAnimation(0, "open", false)
    }

    fun close() {
        open = false
        spine.state.setAnimation(0, "close", false)
    }

    fun detach() {
        open = false
    }
}

class BenchController(private val model: LandscapeModel)
