// Engine stand-in: display objects of the engine's renderer, and the trace path drawn behind an actor.
package rs.lib.mp.pixi

open class DisplayObject {
    var name: String = ""
    var parent: DisplayObject? = null
    val children = mutableListOf<DisplayObject>()
    var isDisposed = false
        private set

    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    open fun removeChild(child: DisplayObject) {
        if (children.remove(child)) child.parent = null
    }

    fun getChildByName(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? =
        children.firstNotNullOfOrNull { if (it.name == name) it else it.getChildByNameOrNullRecursive(name) }

    fun disposeChildren() {
        children.toList().forEach { it.dispose() }
    }

    open fun update(dt: Float) {
        children.toList().forEach { it.update(dt) }
    }

    /** A disposed object leaves its parent. */
    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {}
}

class TracePath(val projector: Any?, val target: DisplayObject) : DisplayObject() {
    var color = 0
    var alpha = 1f
    private var lineWidth = 1f

    fun setLineWidth(width: Float) {
        lineWidth = width
    }
}
