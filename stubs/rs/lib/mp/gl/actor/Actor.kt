// Engine stand-in: an actor of the engine's scene graph, the arena's container and its depth sorting.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

open class Actor : DisplayObject() {
    var content: DisplayObject = DisplayObject()
        set(value) {
            removeChild(field)
            field = value
            addChild(value)
        }

    init {
        addChild(content)
    }
}

/** Prints each child that joins or leaves the arena. */
class ActorContainer : DisplayObject() {
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        println("+ ${child.name}")
    }

    override fun removeChild(child: DisplayObject) {
        if (child.parent == this) println("- ${child.name}")
        super.removeChild(child)
    }
}

/** The engine sorts the container's actors by depth when it draws; nothing is drawn here. */
object ActorSorting {
    fun install(container: DisplayObject) {}
}
