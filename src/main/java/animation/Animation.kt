package animation

import app.village.grandpa.BaseVillageScene
import rs.lib.mp.spine.SpineTrackEntry
import script.Script

/** A scene action that is activated once and then updated each frame. */
abstract class Animation : Script() {
    open val label: String = ""

    override fun onStart() = onActivate()

    override fun onUpdate(et: Float) = updateFrame(et)

    open fun onActivate() {}

    open fun updateFrame(dt: Float) {}
}

/** Plays one animation through the scene and ends with it. */
open class TimedAnimation(private val animationName: String) : Animation() {
    private var entry: SpineTrackEntry? = null

    override fun onActivate() {
        entry = (actor.script as BaseVillageScene).script.setAnimation(0, animationName, false)
    }

    override fun updateFrame(dt: Float) = doStep(0, dt) {}

    fun findTrackEntry() = entry
}
