/*
 * The flock builds its COUNT chickens only once, adds them to the arena container and loads them
 * all as one compound task. Loading also scatters them across their home range. Starting loads
 * first if needed, then starts each chicken's routine. A context change only scatters them again.
 */
package poultry

import app.village.VillageArena
import arena.ActionScript
import motion.WalkToScript
import rs.core.log
import rs.core.task.CompoundTask
import rs.core.task.Task
import spineactor.SpineActor
import util.RandomUtil
import util.Range

/** The yard's chickens. They peck and wander about the yard. */
class ChickenFlock(private val arena: VillageArena) {
    private val chickens = mutableListOf<Chicken>()

    fun load(): Task? {
        // It returns null once the chickens exist, so repeated load or start calls never duplicate
        // them.
        if (chickens.isNotEmpty()) return null
        val result = CompoundTask()
        repeat(COUNT) {
            val chicken = Chicken(arena)
            // This gives chicken1, chicken2 and chicken3.
            chicken.name = "chicken${it + 1}"
            chickens.add(chicken)
            arena.container().addChild(chicken)
            result.addOrNot(chicken.load())
        }
        scatter()
        result.start()
        return result
    }

    fun start() {
        load()
        chickens.forEach { it.start() }
    }

    fun reset() = chickens.forEach { it.stop() }

    /**
     * Clearing the list lets the next load build a new flock.
     */
    fun disposeChickens() {
        chickens.forEach { it.dispose() }
        chickens.clear()
    }

    /** A new place or a whole new context puts the flock back in the yard anew. */
    fun onContextChange() {
        scatter()
        log("ChickenFlock.onContextChange()")
    }

    /**
     * This puts each chicken at a random x in -550..-250.
     */
    private fun scatter() = chickens.forEach { it.worldX = RandomUtil.inRange(it.homeRange()) }

    class Chicken(arena: VillageArena) : SpineActor(arena) {
        /**
         * The walk's factory draws a new yard target each time the routine picks it.
         */
        override val activities = listOf(
            { ActionScript(-1, "peck") },
            { WalkToScript(RandomUtil.inRange(homeRange())) }
        )

        override fun homeRange() = Range(-550f, -250f)

        fun start() = startRoutine()
    }

    companion object {
        const val COUNT = 3
    }
}
