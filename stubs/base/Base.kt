// Engine stand-in: the engine clock (advanced by the host's frames), directions and the Env flags.
package base

import rs.core.event.Signal
import kotlin.random.Random

object Clock {
    var time = 1_800_000_000_000L

    fun now() = time
}

/** Direction 1 faces right (+x), 2 faces left. */
object Direction {
    fun sign(direction: Int) = if (direction == 2) -1f else 1f

    fun opposite(direction: Int) = if (direction == 2) 1 else 2

    fun random() = if (Random.nextBoolean()) 1 else 2
}

object Env {
    var isRecordingMode = false
    var isScreenshotMode = false
    var isDebug = false
    private val actorsPaused = Signal(false)

    fun actorsPaused() = actorsPaused
}
