/*
 * A bug actor, and a script that crawls and then flies away, in place.
 */
package bugs

import arena.ActionScript
import arena.Arena
import spineactor.SpineActor

class BugPool : Arena.Part()

class Bug(pool: BugPool) : SpineActor(pool.arena, true) {
    init {
        name = "bug"
    }
}

class BugScript : ActionScript(-1, "crawl", "fly_away")
