/*
 * Insects are transient actors, disposed as soon as their script ends. InsectPool reads the
 * landscape moment as epoch milliseconds in UTC, so hour 21 counts as night and hour 6 as day.
 */
package insects

import arena.ActionScript
import arena.Arena
import spineactor.SpineActor
import util.RandomUtil
import java.time.Instant
import java.time.ZoneOffset

class InsectPool : Arena.Part() {
    /** Night lasts from 21:00 to 6:00 of the landscape moment. */
    fun isNight(): Boolean {
        val time = arena.landscapeModel().momentModel().moment.time()
        val hour = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).hour
        return hour < 6 || hour >= 21
    }
}

class Insect(pool: InsectPool, type: Type) : SpineActor(pool.arena, true) {
    enum class Type { FIREFLY, MOTH, BUTTERFLY }

    init {
        name = type.name.lowercase()
    }

    fun placeRandomly() {
        // This puts x anywhere in -600..600 and z in -450..-250.
        worldX = RandomUtil.inRange(visibleRange())
        worldZ = RandomUtil.range(-450f, -250f)
    }
}

class InsectScript : ActionScript(-1, "fly", "rest", "fly_away")
