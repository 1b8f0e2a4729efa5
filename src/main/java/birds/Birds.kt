/*
 * A bird actor, and a script that flies it in, pecks and flies away, all in place.
 */
package birds

import arena.ActionScript
import arena.Arena
import spineactor.SpineActor

class BirdPool : Arena.Part()

class Bird(pool: BirdPool) : SpineActor(pool.arena, true) {
    init {
        name = "bird"
    }
}

class BirdScript : ActionScript(-1, "fly_in", "peck", "fly_away")
