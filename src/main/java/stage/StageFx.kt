package stage

import rs.core.log
import rs.lib.mp.spine.FPS
import task.WaitTask

object StageFx {
    /** A stage effect of one second; the renderer draws it. */
    class Action(private val kind: Int) : WaitTask(FPS.toInt()) {
        override fun onStart() {
            log("stage fx $kind")
            super.onStart()
        }
    }
}
