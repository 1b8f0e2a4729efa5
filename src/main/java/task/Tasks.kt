package task

import app.village.grandpa.BaseVillageScene
import rs.lib.mp.spine.FPS
import script.Script

/** Waits the given number of frames, idling where the scene allows its base animation. */
open class WaitTask(private val frames: Int) : Script() {
    private var left = 0f

    override fun onStart() {
        left = frames / FPS
        if ((actor.script as? BaseVillageScene)?.isBaseAnimAllowed("idle") != false) actor.playAnimation(0, "idle", true)
    }

    override fun onUpdate(et: Float) {
        left -= et
        if (left <= 0f) finish()
    }
}

/** The fishing is done: the scene's first phase is over, so its intro is not played again. */
class FishingTask : Script() {
    override fun onStart() {
        (actor.script as BaseVillageScene).setPhase(1)
        finish()
    }
}
