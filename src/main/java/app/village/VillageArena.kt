package app.village

import task.Task
import rs.core.event.DeltaEvent

class VillageArena {

    /**
     * Each of these wraps the arena as a function object that forwards one kind of change to its
     * handler.
     */
    private class IgnoreActorsRelay(private val receiver: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            receiver.onIgnoreActorsChange(value)
        }
    }

    private class SkyChangeRelay(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onSkyChange(event)
        }
    }

    private class WeatherChangeListener(private val receiver: VillageArena) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            receiver.onWeatherChange(value)
        }
    }

    private class IgnoreActorsListener(private val receiver: VillageArena) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            receiver.onIgnoreActorsChange(value)
        }
    }

    private class SkyChangeListener(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onSkyChange(event)
        }
    }

    private class LandscapeContextRelay(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onLandscapeContextChange(event)
        }
    }

    private class LandscapeContextListener(private val receiver: VillageArena) : (DeltaEvent) -> Unit {
        override fun invoke(event: DeltaEvent) {
            receiver.onLandscapeContextChange(event)
        }
    }

    // Finishes as soon as grandpa is no longer running the given key.
    private class ConditionTask(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        /**
         * Polls every update; finishing is left to the base Task.
         */
        override fun doUpdate() {
            val grandpa = arena.getGrandpa()
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        /**
         * Releases the fence actor when the task finishes.
         */
        override fun doFinish() {
            getFenceActor().release()
        }
    }

    /**
     * Same behaviour as ConditionTask; only the type differs.
     */
    private class ConditionTaskB(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        override fun doUpdate() {
            val grandpa = arena.getGrandpa()
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        override fun doFinish() {
            getFenceActor().release()
        }
    }

    /**
     * Same behaviour as ConditionTask; only the type differs.
     */
    private class ConditionTaskC(
        index: Int,
        private val arena: VillageArena,
        private val key: String
    ) : Task() {
        init {
            setIndex(index)
        }

        override fun doUpdate() {
            val grandpa = arena.getGrandpa()
            if (!grandpa.isRunning(key)) {
                finish()
            }
        }

        override fun doFinish() {
            getFenceActor().release()
        }
    }
}
