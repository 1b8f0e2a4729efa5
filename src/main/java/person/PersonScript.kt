/*
 * DirectionScript turns its actor to a fixed direction and finishes at once.
 */
package person

import script.Script

object PersonScript {
    class DirectionScript(private val direction: Int) : Script() {
        override fun onStart() {
            actor.direction = direction
            finish()
        }
    }
}
