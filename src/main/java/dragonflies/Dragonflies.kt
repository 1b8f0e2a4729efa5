/*
 * A dragonfly actor, and a script that flies it in, hovers and flies away without first walking to
 * a spot.
 */
package dragonflies

import arena.ActionScript
import arena.Arena
import spineactor.SpineActor

class DragonflyPool : Arena.Part()

class Dragonfly(pool: DragonflyPool) : SpineActor(pool.arena, true) {
    init {
        name = "dragonfly"
    }
}

class DragonflyScript : ActionScript(-1, "fly_in", "hover", "fly_away")
