/*
 * The pig has no activities, so its idle never leads into a routine.
 */
package swine

import app.village.VillageArena
import spineactor.SpineActor

class Pig(arena: VillageArena) : SpineActor(arena) {
    init {
        name = "pig"
    }
}
