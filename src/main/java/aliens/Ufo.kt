/*
 * A UFO actor with two activities. Each is an animation script played in place: a fly-over, and an
 * alien landing, walking about, returning and taking off.
 */
package aliens

import app.village.VillageArena
import arena.ActionScript
import spineactor.SpineActor

class Ufo(arena: VillageArena) : SpineActor(arena) {
    override val activities = listOf({ UfoFlightScript() }, { UfoAlienScript() })

    init {
        name = "ufo"
    }

    fun startVisits() = startRoutine()
}

class UfoFlightScript : ActionScript(-1, "flight/arrive", "flight/hover", "flight/leave")

class UfoAlienScript : ActionScript(-1, "alien/land", "alien/walk", "alien/return", "alien/take_off")
